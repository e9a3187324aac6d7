/*
 * Robolectric tests of the Custom Icons screen opened from the folder list menu. They add an icon
 * from a picked image file, delete it with a long press and confirm, assign it to a folder and a
 * card, cancel a pick, and take a bitmap returned in the result's data extra. addIcon plays the
 * gallery's part by delivering a result for the pick request. The first icon added in each test
 * gets id -100, and the tests read it back from the wallet through db().
 */
package uk.co.zenlerix.kps.templates;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.imaging.CustomIconsActivity_;
import uk.co.zenlerix.kps.helpers.imaging.CustomImage;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.kps.templates.TemplatesRun.*;

/** The Custom Icons screen, from the folder list's menu (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class CustomIconsTest {

    /** Custom Icons, Add icon, and the gallery answers with a 100x80 PNG file. */
    private static Activity addIcon(Activity list) throws Exception {
        Activity icons = menu(list, R.string.CustomIcons);
        assertTrue(icons instanceof CustomIconsActivity_);
        options(icons, R.string.AddIcon);
        // Robolectric records a started-for-result activity in both queues, so this takes the
        // request for its request code and the next line checks the same intent's action.
        ShadowActivity.IntentForResult pick = shadowOf(icons).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(icons).getNextStartedActivity().getAction());
        // A 100x80 red bitmap is written as a PNG to the cache directory, so the result can hand
        // back a file Uri the screen can read.
        Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(App.Current.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's Uri is delivered against the original request intent, as the gallery
        // would return it.
        shadowOf(icons).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        AppRun.idle();
        return icons;
    }

    @Test
    public void addIconFromPickedImageThenLongPressDeletes() throws Exception {
        Activity icons = addIcon(login());
        GridView grid = (GridView) icons.findViewById(R.id.iconGrid);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid's item is the icon's id, and the first custom icon saved gets -100.
        assertEquals(-100, grid.getAdapter().getItem(0));
        Bitmap saved = CustomImage.getImage(db(), -100);
        // The saved icon is 64x64 whatever the picked size, so the 100x80 image is scaled to a
        // square.
        assertEquals(64, saved.getWidth());
        assertEquals(64, saved.getHeight());
        // The long-click listener is called directly with row 0's view, and yes() then confirms
        // the delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        yes();
        assertEquals(0, grid.getAdapter().getCount());
        assertNull(CustomImage.getImage(db(), -100));
    }

    @Test
    public void customIconForFolderAndCard() throws Exception {
        Activity list = login();
        // Finishing the icons screen leaves the folder list in front for the icon dialog.
        addIcon(list).finish();
        ListView lv = list(list);
        context(list, lv, row(lv, "Web Sites"), R.string.ChangeIcon);
        chooseFirstIcon();
        // Web Sites is a top-level item, so it is looked up under parent 0 and must now carry
        // image id -100.
        assertEquals(-100, (int) safeItem(0, "Web Sites").getImageId());
        assertShowsCustom(lv, row(lv, "Web Sites"));
        tap(lv, row(lv, "Web Sites"));
        // Tapping into the folder replaces the list, so it is fetched again before looking for
        // Google.
        lv = list(list);
        context(list, lv, row(lv, "Google"), R.string.ChangeIcon);
        chooseFirstIcon();
        // Google sits inside Web Sites, so its parent is the folder's own ID.
        assertEquals(-100, (int) safeItem(safeItem(0, "Web Sites").getID(), "Google").getImageId());
        assertShowsCustom(lv, row(lv, "Google"));
    }

    /** The icon dialog lists custom icons first: tap the first. */
    private static void chooseFirstIcon() {
        // The icon dialog is the latest dialog, and its grid shows custom icons before the
        // built-in ones.
        GridView grid = (GridView) dialog().findViewById(R.id.iconGrid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppRun.idle();
    }

    private static void assertShowsCustom(ListView lv, int pos) {
        ImageView iv = (ImageView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.ItemImage);
        // The row must draw the same pixels as the icon stored in the wallet.
        assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(CustomImage.getImage(db(), -100)));
    }

    /** A cancelled pick adds nothing and ends the long timeout; a cropping gallery's bitmap is kept. */
    @Test
    public void pickerCancelledOrReturningCroppedBitmap() throws Exception {
        Activity list = login();
        Activity icons = menu(list, R.string.CustomIcons);
        options(icons, R.string.AddIcon);
        // While the picker is open, the timeout is raised to 300000 ms.
        assertEquals(300000, App.TimeOut);
        Intent pick = shadowOf(icons).getNextStartedActivity();
        // A cancelled result carries no intent, so nothing is saved.
        shadowOf(icons).receiveResult(pick, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        GridView grid = (GridView) icons.findViewById(R.id.iconGrid);
        assertEquals(0, grid.getAdapter().getCount());
        // After the cancel, the timeout goes back to the grace period from the preferences.
        assertEquals(PrefsHelper.Current(App.Current).getGracePeriod(), App.TimeOut);
        options(icons, R.string.AddIcon);
        Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // This result carries a 64x64 bitmap in the data extra rather than a Uri, and it must be
        // stored with the same pixels.
        shadowOf(icons).receiveResult(shadowOf(icons).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        AppRun.idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(CustomImage.getImage(db(), -100).sameAs(cropped));
    }
}
