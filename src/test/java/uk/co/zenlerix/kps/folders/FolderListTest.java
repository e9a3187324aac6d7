package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.kps.folders.FolderRun.*;

/** Jobs 1-3 of the folder list: folders, favourites, ICE, cards and groups. */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
    Activity a;

    @Before
    public void setUp() {
        a = login();
    }

    @Test
    public void openFolderAndBackFavouritesAndIceList() {
        assertEquals(Arrays.asList("Favourites", "ICE", "Credit Cards", "Web Sites", "Online Banking"), rows(a));
        click(a, "Credit Cards");
        assertEquals(Arrays.asList("[My Bank]", "Visa", "[Other Cards]", "MasterCard"), rows(a));
        assertEquals("Credit Cards", ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle());
        context(a, "Visa", R.string.FavAdd);
        context(a, "Visa", R.string.IceAdd);
        context(a, "MasterCard", R.string.IceAdd);
        back(a);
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
        answer("Shoe Shop", "");
        int card = item(a, "Shoe Shop").getID();
        back(a);
        context(a, "Stores", R.string.DeleteFolder);
        yes();
        assertFalse(rows(a).contains("Stores"));
        assertNull(SafeItem.GetItem(id));
        assertNull(SafeItem.GetItem(card));
    }

    @Test
    public void cardNewRenameDuplicateFavIceDeleteAndGroups() {
        click(a, "Web Sites");
        menu(a, R.string.NewCard);
        answer("Bookshop", "Shops");
        assertEquals(Arrays.asList("[Other Cards]", "Google", "[Shops]", "Bookshop"), rows(a));
        context(a, "Bookshop", R.string.RenameCard);
        answer("Books", "Other Cards");
        assertEquals(Arrays.asList("[Other Cards]", "Google", "Books"), rows(a));

        context(a, "Google", R.string.DuplicateCard);
        String copy = "Google" + a.getString(R.string.Copy);
        assertTrue(rows(a).contains(copy));
        assertEquals(SafeItem.GetItems(item(a, "Google").getID(), false).size(),
                SafeItem.GetItems(item(a, copy).getID(), false).size());

        context(a, "Books", R.string.FavAdd);
        context(a, "Books", R.string.IceAdd);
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
        back(a);
        click(a, "Web Sites");
        assertFalse(item(a, "Google").getGroupExpanded());
        click(a, "[Other Cards]");
        assertTrue(item(a, "Google").getGroupExpanded());
    }
}
