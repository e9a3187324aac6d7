/*
 * Robolectric test of the font entries on the wallet appearance screen. It installs a font pack,
 * scans for it, opens the font picker from each font preference, saves a folder font and checks
 * that the folder list uses it. installFontPack writes a zip holding one font into a temporary
 * folder and registers a package named PACK with the shadow package manager. It then maps that
 * package to Resources built over the zip, which is where the scan finds the font. The picker's
 * choice is checked in WalletPrefsHelper, in the preference summary and in a row of the folder
 * list opened before the change.
 */
package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontPreference_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The font entries of the wallet appearance screen, the font picker and the font scan. */
@RunWith(RobolectricTestRunner.class)
public class FontsTest {

    /**
     * Package name of the font pack; it is also the prefix of the stored folder font value.
     */
    static final String PACK = "com.example.fontpack";

    /**
     * JUnit deletes the folder and the zip written into it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() throws Exception {
        PassRun.reset();
    }

    /**
     * Installs a font pack: a package whose assets hold fonts/DejaVuSans.ttf (a font of this
     * machine). The scan looks in the asset folders named "*font*" of each installed package; the
     * folder has its own zip entry, as Robolectric lists the top-level names only from such entries.
     */
    void installFontPack() throws Exception {
        File apk = tmp.newFile("fontpack.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/fonts/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("assets/fonts/DejaVuSans.ttf"));
            // Files.readAllBytes throws if that font file is missing, so the test fails here
            // before any assertion.
            zip.write(Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
            zip.closeEntry();
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACK;
        // A PackageInfo with only a package name is enough for the package to be listed as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        AssetManager am = AssetManager.class.newInstance();
        // addAssetPath is hidden platform API, so it is called by reflection on an AssetManager
        // made through its no-argument constructor.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // The shadow package manager looks up a package's resources in this static map. The
        // display metrics and configuration are borrowed from the app.
        ShadowPackageManager.resources.put(PACK, new Resources(am, app.getDisplayMetrics(), app.getConfiguration()));
    }

    @Test
    public void fontEntriesOpenPickerAndListsUseChosenFont() throws Exception {
        Activity folders = SettingsTest.folders();
        // The pack is installed after login but before the appearance screen opens, so the scan
        // below can find it.
        installFontPack();
        Activity appearance = PassRun.header(PassRun.menu(folders, SettingsTest.PREFERENCES), R.string.WalletAppearanceSettings);
        PreferenceFragment f = PassRun.fragment(appearance);

        PassRun.tapPreference(f, "prefScanFont");
        // The FontPacks format string is filled with the number of packs found, 1 here.
        assertEquals(String.format(appearance.getString(R.string.FontPacks), 1), f.findPreference("prefScanFont").getSummary());

        String[] keys = {"prefFieldContentsFont", "prefFieldTitleFont", "prefCardFont", "prefGroupHeaderFont", "prefFolderFont"};
        // The two arrays run in parallel: keys[i] must open the picker with targets[i] as its
        // TargetType.
        String[] targets = {"field", "title", "card", "groupheader", "folder"};
        Intent open = null;
        for (int i = 0; i < keys.length; i++) {
            PassRun.tapPreference(f, keys[i]);
            // Each tap's intent is taken off the queue in turn. After the loop, open holds the
            // folder font intent, since the folder key comes last.
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(FontPreference_.class.getName(), open.getComponent().getClassName());
            assertEquals(targets[i], open.getStringExtra("TargetType"));
        }

        // The folder font: the scanned font (page 4, after the three system fonts), size 14, bold.
        Activity picker = AppRun.launch(open);
        ViewPager vp = (ViewPager) picker.findViewById(R.id.vp);
        assertEquals(4, vp.getAdapter().getCount());
        vp.setCurrentItem(3);
        ((SeekBar) picker.findViewById(R.id.sbSize)).setProgress(2);
        ((SeekBar) picker.findViewById(R.id.sbStyle)).setProgress(1);
        // Lets work posted by the seek bar changes run before OK is pressed.
        AppRun.idle();
        picker.findViewById(R.id.btnOK).performClick();
        assertTrue(picker.isFinishing());
        WalletPrefsHelper wp = WalletPrefsHelper.Current(picker);
        // The font is stored as the package name, "@@", then the asset path inside the package.
        assertEquals(PACK + "@@fonts/DejaVuSans.ttf", wp.getFolderFont());
        // Size progress 2 was stored as 14 and style progress 1 as style 1.
        assertEquals(14, wp.getFolderFontSize());
        assertEquals(1, wp.getFolderFontStyle());

        // A cancelled result with no data still updates the summary, so the summary is rebuilt
        // from the saved settings, not from the result.
        shadowOf(appearance).receiveResult(open, Activity.RESULT_CANCELED, null);
        // The summary is the font file name without its extension, a slash, then the size.
        assertEquals("DejaVuSans / 14", f.findPreference("prefFolderFont").getSummary());

        // A folder row of the list shows the font and size.
        ListView lv = (ListView) folders.findViewById(android.R.id.list);
        // A null convertView makes the adapter inflate a fresh row, which picks up the newly saved
        // font. Row 2 is the Credit Cards folder of the new wallet.
        TextView name = (TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.ItemName);
        assertEquals("Credit Cards", name.getText().toString());
        assertEquals(14f, name.getTextSize(), 0.01f);
        // The folder font held in FontHelper must equal the typeface built from the same package
        // and asset path.
        assertEquals(FontHelper.getTypeFace(PACK, "fonts/DejaVuSans.ttf", folders), FontHelper._FolderFont);
    }
}
