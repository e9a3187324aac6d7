/*
 * Robolectric tests of the card screen. Before each test, a wallet with sample data is logged in
 * and a named card in the Credit Cards folder is opened. The tests drive the UI through the
 * FolderRun helpers, calling AppRun.idle() so pending work finishes. Results are checked both on
 * screen, through shown(), and in storage, through SafeItem.GetItem. editText performs one field
 * edit and verifies the saved value and shake flag. when turns a stored date value back into a
 * Calendar. SortGenerateShakeTest reuses started() and shown().
 */
package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.CardItemCarousel_;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.libs.wheels.DateWheel;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.kps.folders.FolderRun.*;

/** Jobs 7 and 8: the card view and editing its fields. */
@RunWith(RobolectricTestRunner.class)
public class CardViewTest {
    /**
     * The card screen under test; it is reassigned when a test recreates the activity, so later
     * lookups must go through this field rather than an older reference.
     */
    Activity c;

    @Before
    public void setUp() {
        // Every test starts on this card's page, so row names such as Card Number refer to the
        // fields it was created with.
        c = openCard(login(), "Credit Cards", "Visa");
    }

    /**
     * Removes and returns the next intent started through the application, or null if none is
     * left, so each launch must be read once and in launch order.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Reads the displayed text rather than the stored value, so masking and date formatting show
     * up here; row() scrolls the row into view first.
     */
    static String shown(ListView f, String name) {
        return ((TextView) row(f, name).findViewById(R.id.DetailText)).getText().toString();
    }

    @Test
    public void openCardShowsFieldsSwipesCopiesAndActs() {
        assertTrue(c instanceof CardItemCarousel_);
        ListView f = fields(c);
        // The six sample fields in display order; any change to the sample data or its order
        // changes this list.
        assertEquals(Arrays.asList("Card Number", "Expiry Date", "Pin Number", "Report Stolen Card",
                "Email Address", "Web Site"), rows(f));
        // typing a field's title suggests the titles in the wallet that start so
        click(f, "Card Number");
        AutoCompleteTextView title = (AutoCompleteTextView) dialog().findViewById(R.id.editTitle);
        title.setText("Ma");
        // Lets the suggestion filter run before the adapter is read.
        AppRun.idle();
        // Two typed letters narrow the suggestions to exactly one entry.
        assertEquals(1, title.getAdapter().getCount());
        assertEquals("MasterCard", title.getAdapter().getItem(0));
        // Dismissed without OK, so the field keeps the value checked next.
        dialog().dismiss();
        assertEquals("0000 0000 0000 0000", shown(f, "Card Number"));
        // The sample expiry shows the full month name and four-digit year of the current month;
        // the expected text is built with the same pattern at run time, so the check holds in any
        // month.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()), shown(f, "Expiry Date"));

        // The action icon of each row starts its own intent, and started() pops each one straight
        // after its click.
        row(f, "Report Stolen Card").findViewById(R.id.iconButton).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
        row(f, "Email Address").findViewById(R.id.iconButton).performClick();
        // The mail action arrives wrapped as the EXTRA_INTENT of the started intent, so the
        // recipient list is read from the inner one.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("me@mybank.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(f, "Web Site").findViewById(R.id.iconButton).performClick();
        assertEquals("http://www.mybank.com", started().getDataString());

        // Copying through the context menu puts the shown card number on the clipboard as the
        // first clip item.
        context(f, "Card Number", R.string.CopyToClip);
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0000 0000 0000 0000", cm.getPrimaryClip().getItemAt(0).getText().toString());

        ((ViewPager) c.findViewById(R.id.pager)).setCurrentItem(1);
        AppRun.idle();
        assertEquals("MasterCard", ((TextView) c.findViewById(R.id.txtSwitcher)).getText().toString());
        // fields() finds the page whose card ID matches the activity's current card, so it returns
        // the new page's list, not f.
        assertEquals("1111 1111 1111 1111", shown(fields(c), "Card Number"));
    }

    @Test
    public void recreatedWhileAddingAFieldOrPickingAPicture() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pimg", true).commit();
        // The add-field dialog is a fragment tagged afd, which pickType looks up to click the
        // picture type.
        menu(c, R.string.AddField);
        pickType(c, "afd", eFieldType.PICTURE);
        c = AppRun.controller(c).recreate().get(); // e.g. rotated with the add-field dialog open
        AppRun.idle();
        // After recreation the add-field dialog fragment is not restored.
        assertNull(((android.support.v4.app.FragmentActivity) c).getSupportFragmentManager().findFragmentByTag("afd"));

        click(fields(c), c.getString(R.string.f_Picture));
        dialog().findViewById(R.id.EditImage).performClick();
        // The picker request is taken from the old activity so its result can be delivered to the
        // recreated one.
        Intent get = shadowOf(c).getNextStartedActivityForResult().intent;
        c = AppRun.controller(c).recreate().get(); // while the picker is open
        // A result arriving at the recreated activity, with the bitmap in the data extra, must not
        // make it finish.
        shadowOf(c).receiveResult(get, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        AppRun.idle();
        assertFalse(c.isFinishing());
    }

    /** Opens the edit dialog of a field, sets its value text (when given) and its shake flag, presses OK. */
    static SafeItem editText(ListView f, String name, String value, boolean shake) {
        // The ID is read before saving so the item can be reloaded from storage afterwards,
        // whatever the row shows.
        int id = item(f, name).getID();
        click(f, name);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.editText)).setText(value);
        ((CheckBox) d.findViewById(R.id.chkShake)).setChecked(shake);
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        // Reloads from storage, so the checks cover what was saved and not just the dialog state.
        SafeItem s = SafeItem.GetItem(id);
        assertEquals(value, s.getValue());
        // The shake flag is kept in the image ID: 5 when ticked, 0 when not, so editText(f, ...,
        // true) expects 5.
        assertEquals(shake ? 5 : 0, (int) s.getImageId());
        return s;
    }

    /**
     * Date fields store milliseconds since the epoch as text; a value that is not a number throws
     * NumberFormatException here.
     */
    static Calendar when(String value) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(value));
        return cal;
    }

    /** The date wheels: the 31st set while February shows is kept; scrolling 31 January on to February gives the 28th. */
    @Test
    public void dateWheelDaysFollowTheMonth() {
        menu(c, R.string.AddField);
        // The new date field appears under the default full-date title, which is used to find its
        // row.
        pickType(c, "afd", eFieldType.FULL_DATE);
        click(fields(c), c.getString(R.string.f_FullDate));
        DateWheel dw = (DateWheel) dialog().findViewById(R.id.EditDate);
        Calendar date = Calendar.getInstance();
        date.set(2025, Calendar.FEBRUARY, 10);
        dw.setDate(date);
        date.set(2025, Calendar.JANUARY, 31);
        dw.setDate(date);
        assertEquals(31, dw.getDate().get(Calendar.DAY_OF_MONTH));
        ((android.view.ViewGroup) dw.getChildAt(1)).getChildAt(2).performClick(); // the month wheel's next row
        dialog().findViewById(R.id.btn_ok).performClick();
        // The saved value is read from the row's item, not from the dialog, and parsed with
        // when().
        Calendar saved = when(item(fields(c), c.getString(R.string.f_FullDate)).getValue());
        assertEquals(Calendar.FEBRUARY, saved.get(Calendar.MONTH));
        assertEquals(28, saved.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grip drawn as it shows
    public void editEachFieldTypeAddDeleteRetypeAndSort() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pimg", true).putBoolean("pchk", true).commit();
        ListView f = fields(c);
        // Each text field is edited in turn, and editText itself asserts the stored value and
        // shake flag.
        editText(f, "Card Number", "4444 4444", true);
        editText(f, "Pin Number", "9999", false);
        editText(f, "Report Stolen Card", "0800 123", false);
        editText(f, "Email Address", "a@b.org", true);
        editText(f, "Web Site", "www.b.org", false);

        int expiry = item(f, "Expiry Date").getID();
        click(f, "Expiry Date");
        // Today sets the wheels to the current date; only the month is compared, so the time of
        // day does not matter.
        dialog().findViewById(R.id.btnToday).performClick();
        dialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), when(SafeItem.GetItem(expiry).getValue()).get(Calendar.MONTH));

        menu(c, R.string.AddField);
        // One AddField press and four picks under the same afd tag add one field each, so six
        // sample rows plus four new ones give the ten checked below.
        for (eFieldType t : new eFieldType[]{eFieldType.FULL_DATE, eFieldType.CHECKBOX, eFieldType.ALARM, eFieldType.PICTURE})
            pickType(c, "afd", t);
        assertEquals(10, rows(f).size());

        click(f, c.getString(R.string.f_FullDate));
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.editTitle)).setText("Birthday");
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MAY, 17);
        ((DateWheel) d.findViewById(R.id.EditDate)).setDate(birthday);
        d.findViewById(R.id.btn_ok).performClick();
        // Year and day are read back from the stored milliseconds, which when() converts in the
        // default time zone.
        Calendar saved = when(item(f, "Birthday").getValue());
        assertEquals(1990, saved.get(Calendar.YEAR));
        assertEquals(17, saved.get(Calendar.DAY_OF_MONTH));

        click(f, c.getString(R.string.f_CheckBox));
        ((CheckBox) dialog().findViewById(R.id.chkBool)).setChecked(true);
        dialog().findViewById(R.id.btn_ok).performClick();
        // A ticked check box is stored as the text 1.
        assertEquals("1", SafeItem.GetItem(item(f, c.getString(R.string.f_CheckBox)).getID()).getValue());

        click(f, c.getString(R.string.f_Alarm));
        Calendar alarm = Calendar.getInstance();
        // Two days ahead keeps the alarm in the future; only the day of the year is compared.
        alarm.add(Calendar.DAY_OF_MONTH, 2);
        ((DateWheel) dialog().findViewById(R.id.EditDate)).setDate(alarm);
        dialog().findViewById(R.id.btn_ok).performClick();
        SafeItem al = SafeItem.GetItem(item(f, c.getString(R.string.f_Alarm)).getID());
        // Saving an alarm stores 1 in the image ID.
        assertEquals(1, (int) al.getImageId());
        assertEquals(alarm.get(Calendar.DAY_OF_YEAR), when(al.getValue()).get(Calendar.DAY_OF_YEAR));

        int pic = item(f, c.getString(R.string.f_Picture)).getID();
        click(f, c.getString(R.string.f_Picture));
        Dialog pd = dialog();
        pd.findViewById(R.id.EditImage).performClick();
        Intent get = shadowOf(c).getNextStartedActivityForResult().intent;
        // The image button asks for content to pick rather than for the camera.
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(c).receiveResult(get, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // OK is pressed on the dialog that was open before the result came back, so the picked
        // bitmap goes into the saved value.
        pd.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        // The picture is stored as Base64 text that decodes to a non-empty byte array.
        assertTrue(Base64.decode(SafeItem.GetItem(pic).getValue()).length > 0);
        String picture = SafeItem.GetItem(pic).getValue();
        click(f, c.getString(R.string.f_Picture));
        ((EditText) dialog().findViewById(R.id.editTitle)).setText("Passport");
        // Saving only a new title must leave the stored picture data unchanged, which is checked
        // against the copy taken before.
        dialog().findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        assertEquals("Passport", SafeItem.GetItem(pic).getName());
        assertEquals(picture, SafeItem.GetItem(pic).getValue());

        int web = item(f, "Web Site").getID();
        // Deleting asks for confirmation; yes() presses its positive button, after which the item
        // is gone from the list and from storage.
        context(f, "Web Site", R.string.DeleteDetail);
        yes();
        assertFalse(rows(f).contains("Web Site"));
        assertNull(SafeItem.GetItem(web));

        context(f, "Email Address", R.string.ChangeType);
        // Change Type uses a second dialog fragment tagged afdc; the stored type becomes TEXT and
        // the name stays.
        pickType(c, "afdc", eFieldType.TEXT);
        assertEquals(eFieldType.TEXT, SafeItem.GetItem(item(f, "Email Address").getID()).getType());

        menu(c, R.string.Sort);
        // Sort mode shows the drag grip on the new Birthday row as well.
        assertTrue("the grip shows on the list", AppRun.standsOut(c, row(f, "Birthday").findViewById(R.id.dragger)));
        menu(c, R.string.AlphaSort);
        java.util.List<String> sorted = new java.util.ArrayList<>(rows(f));
        java.util.Collections.sort(sorted);
        assertEquals(sorted, rows(f));
        // Alphabetical sort rewrites the stored sort index, so the first name in order gets 0.
        assertEquals(0, SafeItem.GetItem(item(f, sorted.get(0)).getID()).getSort());
    }
}
