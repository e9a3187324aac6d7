/*
 * Robolectric tests of the folder list screen. Each test starts from a freshly created wallet with
 * sample data, logged in through FolderRun.login(), and works the root list and folders by row
 * name. rows() shows group headers in brackets, so the expected lists check both order and
 * grouping. Results are checked on screen and, where it matters, in storage through
 * SafeItem.GetItem, which returns null once an item is deleted.
 */
package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.GridView;

import org.androidannotations.api.BackgroundExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.kps.folders.FolderRun.*;

/** Jobs 1-3 of the folder list: folders, favourites, ICE, cards and groups. */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
    /**
     * Folders open inside this same activity, and rows(a) reads the list of its current fragment.
     */
    Activity a;

    @Before
    public void setUp() {
        a = login();
    }

    @Test
    public void openFolderAndBackFavouritesAndIceList() throws InterruptedException {
        // The root shows the two built-in lists first, then the sample folders in their stored
        // order.
        assertEquals(Arrays.asList("Favourites", "ICE", "Credit Cards", "Web Sites", "Online Banking"), rows(a));
        // the folder's first refresh runs on another thread, once the screen is laid out
        List<Runnable> background = new ArrayList<>();
        // This executor only collects tasks, so the folder's first refresh waits until the test
        // runs it.
        BackgroundExecutor.setExecutor(background::add);
        click(a, "Credit Cards");
        AppRun.runBackgroundInline();
        // The captured refresh runs on its own thread, and join() waits for it before idle()
        // handles what it posted to the main thread.
        Thread t = new Thread(background.get(0));
        t.start();
        t.join();
        AppRun.idle();
        // Cards appear under bracketed group headers, each header placed before the cards of its
        // group.
        assertEquals(Arrays.asList("[My Bank]", "Visa", "[Other Cards]", "MasterCard"), rows(a));
        assertEquals("Credit Cards", ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle());
        // One card is flagged as favourite and ICE and the other as ICE only, so the checks below
        // show that each list filters on its own flag.
        context(a, "Visa", R.string.FavAdd);
        context(a, "Visa", R.string.IceAdd);
        context(a, "MasterCard", R.string.IceAdd);
        back(a);
        // Back returns to the root with the folder order unchanged.
        assertEquals("Credit Cards", rows(a).get(2));
        click(a, "Favourites");
        assertTrue(rows(a).contains("Visa"));
        assertFalse(rows(a).contains("MasterCard"));
        back(a);
        click(a, "ICE");
        assertTrue(rows(a).containsAll(Arrays.asList("Visa", "MasterCard")));
    }

    @Test
    public void folderNewRenameIconFavouriteDelete() {
        menu(a, R.string.NewFolder);
        answer("Shops", null);
        assertTrue(rows(a).contains("Shops"));
        context(a, "Shops", R.string.RenameFolder);
        answer("Stores", null);
        assertTrue(rows(a).contains("Stores"));
        int id = item(a, "Stores").getID();

        context(a, "Stores", R.string.ChangeIcon);
        GridView grid = ((ZenlerixIconDialog) dialog()).Grid();
        // Clicking grid position 12 stores 12 as the folder's image ID, so the position maps
        // straight to the icon ID.
        grid.performItemClick(grid.getAdapter().getView(12, null, grid), 12, 12);
        assertEquals(12, (int) SafeItem.GetItem(id).getImageId());

        context(a, "Stores", R.string.FavAdd);
        click(a, "Favourites");
        assertTrue(rows(a).contains("Stores"));
        back(a);
        context(a, "Stores", R.string.FavRemove);
        click(a, "Favourites");
        assertFalse(rows(a).contains("Stores"));
        back(a);

        click(a, "Stores");
        menu(a, R.string.NewCard);
        // A card created in the folder gives it a child, so the delete below must remove more than
        // the folder row.
        answer("Shoe Shop", "");
        int card = item(a, "Shoe Shop").getID();
        back(a);
        // an item in the trash stays there when another is deleted
        int trashed = item(a, "Online Banking").getID();
        // Marks another folder as trashed directly in the database, bypassing the UI, with its ID
        // bound as a parameter.
        DataHelper.Current.db().execSQL("UPDATE Items SET Trashed=1 WHERE ID=?", new Object[]{trashed});
        context(a, "Stores", R.string.DeleteFolder);
        yes();
        assertFalse(rows(a).contains("Stores"));
        assertNull(SafeItem.GetItem(id));
        // The card inside the deleted folder is removed from storage along with it.
        assertNull(SafeItem.GetItem(card));
        assertNotNull(SafeItem.GetItem(trashed));
    }

    @Test
    public void cardNewRenameDuplicateFavIceDeleteAndGroups() {
        click(a, "Web Sites");
        menu(a, R.string.NewCard);
        answer("Bookshop", "Shops");
        // A new group name adds a header for it after the existing group.
        assertEquals(Arrays.asList("[Other Cards]", "Google", "[Shops]", "Bookshop"), rows(a));
        context(a, "Bookshop", R.string.RenameCard);
        answer("Books", "Other Cards");
        // Moving the card into the existing group drops the Shops header, which no longer has
        // cards.
        assertEquals(Arrays.asList("[Other Cards]", "Google", "Books"), rows(a));

        context(a, "Google", R.string.DuplicateCard);
        String copy = "Google" + a.getString(R.string.Copy);
        assertTrue(rows(a).contains(copy));
        // The copy must have as many child items as the original.
        assertEquals(SafeItem.GetItems(item(a, "Google").getID(), false).size(),
                SafeItem.GetItems(item(a, copy).getID(), false).size());

        context(a, "Books", R.string.FavAdd);
        context(a, "Books", R.string.IceAdd);
        // Both flags are kept in the card's value, which reads FaveIce when both are set and is
        // empty once both are removed.
        assertEquals("FaveIce", item(a, "Books").getValue());
        context(a, "Books", R.string.FavRemove);
        context(a, "Books", R.string.IceRemove);
        assertEquals("", item(a, "Books").getValue());

        context(a, "Books", R.string.DeleteCard);
        yes();
        assertFalse(rows(a).contains("Books"));

        // collapse the group: it stays collapsed when the folder is opened again
        click(a, "[Other Cards]");
        assertFalse(item(a, "Google").getGroupExpanded());
        // volume down skips the collapsed rows and stops at the last one
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(rows(a).size() - 1, list(a).getSelectedItemPosition());
        back(a);
        click(a, "Web Sites");
        assertFalse(item(a, "Google").getGroupExpanded());
        // with groups off no header leads the cards, and they show as expanded
        SharedPreferences groups = a.getSharedPreferences("mineprefs", Context.MODE_PRIVATE);
        groups.edit().putBoolean("pShowGroups", false).commit();
        // Pausing and resuming makes the list read the changed preference.
        AppRun.controller(a).pause().resume();
        AppRun.idle();
        // With groups off, the card reports itself expanded even though its group was collapsed.
        assertTrue(item(a, "Google").getGroupExpanded());
        groups.edit().putBoolean("pShowGroups", true).commit();
        AppRun.controller(a).pause().resume();
        AppRun.idle();
        // With groups back on the group shows collapsed again, so one click on its header expands
        // it.
        click(a, "[Other Cards]");
        assertTrue(item(a, "Google").getGroupExpanded());
    }
}
