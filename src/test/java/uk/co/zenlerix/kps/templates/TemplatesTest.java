/*
 * Robolectric tests of the templates list opened from the folder list's Templates menu, driven
 * through the TemplatesRun helpers. They cover making a card from a template; creating, renaming,
 * deleting, cutting, pasting, sorting and searching templates; editing a template's fields and
 * icon; group suggestions in the new template dialog; saving a card as a template; and the field
 * dialog's name, icon and shake flag. Several asserts read the wallet through db() and
 * TemplateItem.GetItem using fixed ids.
 */
package uk.co.zenlerix.kps.templates;

import android.app.Activity;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.support.v7.app.AppCompatActivity;
import android.database.DatabaseUtils;
import uk.co.zenlerix.kps.cardlist.AddFieldDialog;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.templatelist.TemplateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.CardItemCarousel_;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.templatelist.FolderListActivity_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.kps.templates.TemplatesRun.*;

/** Templates, from the folder list's Templates menu (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Test
    public void cardFromTemplate() {
        Activity list = login();
        Activity templates = menu(list, R.string.Templates);
        assertTrue(templates instanceof FolderListActivity_);
        ListView lv = list(templates);
        // Tapping a template and confirming must finish the templates screen with a result.
        // result() hands that result to the folder list, which opens the new card.
        tap(lv, row(lv, "Web Site"));
        yes();
        Activity card = result(list, templates);
        assertTrue(card instanceof CardItemCarousel_);
        assertTrue(AppRun.texts(card.getWindow().getDecorView()).containsAll(Arrays.asList("Address", "User Name", "Password")));
        // Naming the card saves it at the top level, where it is looked up under parent 0.
        answer(R.id.cardName, "My Bank");
        SafeItem made = safeItem(0, "My Bank");
        // The card is made with one child item for each of the template's three fields.
        assertEquals(3, SafeItem.GetItems(made.getID(), false).size());
    }

    @Test
    public void newRenameDeleteInTemplateList() {
        Activity t = menu(login(), R.string.Templates);
        menu(t, R.string.NewFolder);
        answer(R.id.folderName, "Logins");
        menu(t, R.string.NewTemplate);
        answer(R.id.cardName, "Email");
        ListView lv = list(t);
        context(t, lv, row(lv, "Email"), R.string.RenameTemplate);
        answer(R.id.cardName, "Mail");
        menu(t, R.string.Sort);
        menu(t, R.string.AlphaSort);
        // After AlphaSort the folder Logins comes first, then the row that prints as "null", then
        // the templates in name order.
        assertEquals(Arrays.asList("Logins", "null", "Credit Card", "Mail", "Web Site"), rows(lv));
        context(t, lv, row(lv, "Credit Card"), R.string.DeleteTemplate);
        yes();
        assertEquals(Arrays.asList("Logins", "null", "Mail", "Web Site"), rows(lv));
        db();
        // The deleted template, id 2, is kept in the wallet and marked trashed.
        assertTrue(TemplateItem.GetItem(2).getTrashed());
    }

    @Test
    public void cutPasteSortSearchInTemplateList() {
        Activity t = menu(login(), R.string.Templates);
        menu(t, R.string.NewFolder);
        answer(R.id.folderName, "Logins");
        ListView lv = list(t);
        // Cutting Web Site, opening Logins and pressing Move is the cut and paste that puts the
        // template in the folder.
        context(t, lv, row(lv, "Web Site"), R.string.CutCard);
        tap(lv, row(lv, "Logins"));
        lv = list(t);
        click(t.findViewById(R.id.btnMove));
        assertEquals(Arrays.asList("null", "Web Site"), rows(lv));
        // Back returns to the top level, where Web Site is no longer listed.
        t.onBackPressed();
        AppRun.idle();
        lv = list(t);
        assertFalse(rows(lv).contains("Web Site"));
        menu(t, R.string.Search);
        ((android.widget.EditText) t.findViewById(R.id.SearchBox)).setText("site");
        // The lower-case term "site" must still find Web Site.
        assertEquals(Arrays.asList("null", "Web Site"), rows(lv));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grip drawn as it shows
    public void editTemplateFields() {
        Activity t = menu(login(), R.string.Templates);
        ListView lv = list(t);
        Activity c = context(t, lv, row(lv, "Web Site"), R.string.EditTemplate);
        assertTrue(c instanceof uk.co.zenlerix.kps.templatelist.CardItemCarousel_);
        ListView fields = list(c);
        assertEquals(Arrays.asList("Address", "User Name", "Password"), rows(fields));
        tap(fields, 0);
        // The first field, Address, is renamed Url.
        answer(R.id.editTitle, "Url");
        options(c, R.string.AddField);
        AddFieldDialog add = (AddFieldDialog) ((AppCompatActivity) c).getSupportFragmentManager().findFragmentByTag("afdt");
        // Choosing the first type in the add field dialog adds a field that is later listed as
        // Text.
        add.listView.performItemClick(null, 0, 0);
        click(add.getView().findViewById(R.id.btnClose));
        context(c, fields, row(fields, "Password"), R.string.DeleteDetail);
        yes();
        options(c, R.string.Sort);
        // The grip is looked up on the child view of Url's row, offset by the first visible
        // position.
        assertTrue("the grip shows on the list", AppRun.standsOut(c, fields.getChildAt(row(fields, "Url") - fields.getFirstVisiblePosition()).findViewById(R.id.dragger)));
        options(c, R.string.AlphaSort);
        assertEquals(Arrays.asList("Text", "Url", "User Name"), rows(fields));
        options(c, R.string.ChangeIcon);
        GridView grid = (GridView) dialog().findViewById(R.id.iconGrid);
        // Icon position 7 in the dialog is saved as image id 7 on template item 8.
        grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 7);
        db();
        assertEquals(7, (int) TemplateItem.GetItem(8).getImageId());
    }

    @Test
    public void newTemplateOffersTheGroupInUse() {
        // login(false) creates no sample data, so the only group suggested is the one typed here.
        Activity t = menu(login(false), R.string.Templates);
        menu(t, R.string.NewTemplate);
        ((EditText) dialog().findViewById(R.id.groupName)).setText("Home");
        answer(R.id.cardName, "Mail");
        menu(t, R.string.NewTemplate);
        // The second new template dialog must suggest exactly the group Home from the first
        // template.
        android.widget.ListAdapter groups = ((android.widget.AutoCompleteTextView) dialog().findViewById(R.id.groupName)).getAdapter();
        assertEquals(1, groups.getCount());
        assertEquals("Home", groups.getItem(0));
    }

    @Test
    public void templateFromCard() {
        Activity list = login();
        ListView lv = list(list);
        tap(lv, row(lv, "Web Sites"));
        lv = list(list);
        tap(lv, row(lv, "Google"));
        Activity card = AppRun.follow(list);
        db();
        // Items is counted before Create Template, and the count must not change, so the template
        // is not stored as a card.
        long items = DatabaseUtils.queryNumEntries(DataHelper.Current.db(), "Items");
        menu(card, R.string.CreateTemplate);
        db();
        assertEquals(items, DatabaseUtils.queryNumEntries(DataHelper.Current.db(), "Items"));
        Activity t = menu(list, R.string.Templates);
        ListView tl = list(t);
        Activity c = context(t, tl, row(tl, "Google"), R.string.EditTemplate);
        // The new template's fields must match Google's fields, in the same order.
        assertEquals(Arrays.asList("Url", "Email Address", "Password", "Change Password"), rows(list(c)));
    }

    @Test
    public void templateFieldDialogKeepsTypeNameAndShakeFlag() {
        Activity t = menu(login(), R.string.Templates);
        ListView lv = list(t);
        Activity c = context(t, lv, row(lv, "Web Site"), R.string.EditTemplate);
        ListView fields = list(c);
        tap(fields, row(fields, "Password"));
        ((CheckBox) dialog().findViewById(R.id.chkShake)).setChecked(true);
        // Saving with an empty title must store the field named Text with image id 5 as item 11.
        answer(R.id.editTitle, "");
        db();
        TemplateItem f = TemplateItem.GetItem(11);
        assertEquals("Text", f.getName());
        assertEquals(5, (int) f.getImageId());
        tap(fields, row(fields, "Text"));
        // Reopening the field shows an empty title again, and the shake flag stays set.
        assertEquals("", ((EditText) dialog().findViewById(R.id.editTitle)).getText().toString());
        assertTrue(((CheckBox) dialog().findViewById(R.id.chkShake)).isChecked());
    }
}
