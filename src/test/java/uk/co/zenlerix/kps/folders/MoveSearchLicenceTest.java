/*
 * Robolectric tests of moving a card by cut and paste, of name and deep search, and of the card
 * limit for an unlicensed wallet. Each test starts from a new logged-in wallet with sample data.
 * Moves are checked through the card's stored parent ID, not only through the rows shown.
 */
package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.CardItemCarousel_;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.kps.folders.FolderRun.*;

/** Jobs 4, 6 and 12: cut and paste, search, the licence limits. */
@RunWith(RobolectricTestRunner.class)
public class MoveSearchLicenceTest {
    Activity a;

    @Before
    public void setUp() {
        a = login();
    }

    @Test
    public void cutCardAndPasteInAnotherFolderButNotInIce() {
        click(a, "Credit Cards");
        int visa = item(a, "Visa").getID();
        // The folder ID before any cut, compared after the first cut is left unpasted.
        Integer cards = SafeItem.GetItem(visa).getParent();
        context(a, "Visa", R.string.CutCard);
        back(a);
        click(a, "ICE");
        // ICE is a filtered list and offers no paste panel.
        assertFalse("no paste in ICE", a.findViewById(R.id.pastePanel).isShown());
        back(a);
        click(a, "Credit Cards");
        assertTrue(rows(a).contains("Visa"));
        // Without a paste the card keeps its folder: it is listed again and its stored parent is
        // unchanged.
        assertEquals(cards, SafeItem.GetItem(visa).getParent());

        context(a, "Visa", R.string.CutCard);
        // Cutting hides the card from its folder at once.
        assertFalse(rows(a).contains("Visa"));
        back(a);
        click(a, "Web Sites");
        assertTrue(a.findViewById(R.id.pastePanel).isShown());
        a.findViewById(R.id.btnMove).performClick();
        AppRun.idle();
        assertTrue(rows(a).contains("Visa"));
        // After the move the card has the same parent ID as a card already in Web Sites.
        assertEquals(item(a, "Google").getParent(), SafeItem.GetItem(visa).getParent());
    }

    @Test
    public void searchByNameAndDeepOpensTheCard() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pDS", true).commit();
        menu(a, R.string.Search);
        ((EditText) a.findViewById(R.id.SearchBox)).setText("card");
        AppRun.idle();
        // Name search ignores case: the lower-case text matches a folder and a card whose names
        // contain Card, and leaves out a card whose name lacks it.
        assertTrue(rows(a).containsAll(java.util.Arrays.asList("Credit Cards", "MasterCard")));
        assertFalse(rows(a).contains("Visa"));

        ((ToggleButton) a.findViewById(R.id.btnDeepSearch)).setChecked(true);
        ((EditText) a.findViewById(R.id.SearchBox)).setText("myotherbank");
        AppRun.idle();
        click(a, "Web Site");
        Activity c = AppRun.follow(a);
        assertTrue(c instanceof CardItemCarousel_);
        assertEquals("MasterCard", ((TextView) c.findViewById(R.id.txtSwitcher)).getText().toString());
    }

    @Test
    public void unpaidShowsUpgradeAndStopsAtTheCardLimit() {
        assertNotNull(menuItem(a, R.string.Upgrade));
        click(a, "Web Sites");
        for (int i = 0; i < 6; i++) { // 4 sample cards + 6 = the limit of 10
            menu(a, R.string.NewCard);
            answer("Card " + i, "");
        }
        Dialog last = dialog();
        menu(a, R.string.NewCard);
        // At the limit the new-card menu opens no dialog, so the latest dialog is still the last
        // one used.
        assertSame(last, dialog());
        assertEquals(a.getString(R.string.Max10), ShadowToast.getTextOfLatestToast());
        assertFalse(rows(a).contains("Card 6"));

        // Marking the app licensed and rebuilding the menu removes the upgrade entry and lifts the
        // limit, so an eleventh card is added.
        Utils.setIsLicensed(true);
        a.invalidateOptionsMenu();
        AppRun.idle();
        assertNull(menuItem(a, R.string.Upgrade));
        menu(a, R.string.NewCard);
        answer("Card 6", "");
        assertTrue(rows(a).contains("Card 6"));
    }
}
