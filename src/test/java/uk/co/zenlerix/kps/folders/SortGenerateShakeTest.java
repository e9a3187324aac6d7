/*
 * Robolectric tests of reordering by drag and by alphabet, of the password generator dialog, of
 * picture fields in the image viewer and of shake-to-reveal. drag() turns a row name and a target
 * name into synthetic touch events in the list's own coordinates, each built by touch(). shake()
 * feeds accelerometer readings to the listeners held by the shadow sensor manager. Each test logs
 * in to its own new wallet, and tests that need a preference write it before the list or card
 * opens.
 */
package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.PasswordGeneratorDialog;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.helpers.imaging.ImageViewerActivity_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.kps.folders.FolderRun.*;

/** Jobs 5, 9, 10 and 11: drag and alpha sort, the password generator, the image viewer, shake masking. */
@RunWith(RobolectricTestRunner.class)
public class SortGenerateShakeTest {

    /**
     * Builds one touch event at list-relative coordinates, with down time and event time both now
     * and no modifier keys, sends it to the list and then recycles it.
     */
    static void touch(ListView lv, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        lv.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses the grip of a row and drags it until the top of its image lies on the row {@code onto}. */
    static void drag(ListView lv, String name, String onto) {
        // Each row() call scrolls the list, so the row to drag is fetched last and its grip is the
        // view laid out for the touch.
        View target = row(lv, onto);
        View row = row(lv, name);
        View grip = row.findViewById(R.id.dragger);
        assertTrue(grip.isShown());
        int[] l = new int[2], g = new int[2];
        lv.getLocationInWindow(l);
        grip.getLocationInWindow(g);
        // The grip centre in list coordinates comes from the two window positions: a list at
        // window y 100 and a grip at 340 with height 40 give y = 240 + 20 = 260.
        float x = g[0] - l[0] + grip.getWidth() / 2f, y = g[1] - l[1] + grip.getHeight() / 2f;
        // y - row.getTop() is the grip's offset in its row, so the image's top ends at
        // target.getTop() + 33, and the point 32 above it falls 1 pixel inside the target row.
        float to = target.getTop() + (y - row.getTop()) + 32 + 1; // the list looks 32 above the image's top
        touch(lv, MotionEvent.ACTION_DOWN, x, y);
        // A halfway move comes before the final one, so the drag travels in two steps instead of
        // one jump.
        touch(lv, MotionEvent.ACTION_MOVE, x, (y + to) / 2);
        touch(lv, MotionEvent.ACTION_MOVE, x, to);
        touch(lv, MotionEvent.ACTION_UP, x, to);
        AppRun.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grip drawn as it shows
    public void dragByGripAlphaSortAndCancel() {
        Activity a = login();
        menu(a, R.string.Sort);
        assertTrue("the grip shows on the list", AppRun.standsOut(a, row(list(a), "Online Banking").findViewById(R.id.dragger)));
        drag(list(a), "Online Banking", "ICE");
        // A row dropped on another lands just below it: Online Banking moves from last to straight
        // after ICE.
        assertEquals(Arrays.asList("Favourites", "ICE", "Online Banking", "Credit Cards", "Web Sites"), rows(a));
        menu(a, R.string.EndSort);
        // Ending the sort keeps the new order and hides the grips again.
        assertEquals(Arrays.asList("Favourites", "ICE", "Online Banking", "Credit Cards", "Web Sites"), rows(a));
        assertFalse(row(list(a), "Web Sites").findViewById(R.id.dragger).isShown());

        menu(a, R.string.Sort);
        drag(list(a), "Web Sites", "ICE");
        assertEquals("Web Sites", rows(a).get(2));
        // Cancel undoes only this session's move, returning to the order saved by the previous End
        // Sort, not to the sample order.
        menu(a, R.string.CancelSort);
        assertEquals(Arrays.asList("Favourites", "ICE", "Online Banking", "Credit Cards", "Web Sites"), rows(a));

        menu(a, R.string.Sort);
        menu(a, R.string.AlphaSort);
        // Alpha sort leaves Favourites and ICE on top and orders the folders below them by name.
        assertEquals(Arrays.asList("Favourites", "ICE", "Credit Cards", "Online Banking", "Web Sites"), rows(a));
    }

    @Test
    public void droppedCardJoinsTheGroupAboveAndOnlyTheGripDrags() {
        Activity a = login();
        click(a, "Credit Cards");
        int mc = item(a, "MasterCard").getID();
        menu(a, R.string.Sort);
        ListView lv = list(a);
        View row = row(lv, "MasterCard");
        // Pressing and dragging from the icon at x = 5, not from the grip, must leave the order as
        // it was.
        touch(lv, MotionEvent.ACTION_DOWN, 5, row.getTop() + row.getHeight() / 2f); // on the icon
        touch(lv, MotionEvent.ACTION_MOVE, 5, 1);
        touch(lv, MotionEvent.ACTION_UP, 5, 1);
        AppRun.idle();
        assertEquals(Arrays.asList("[My Bank]", "Visa", "[Other Cards]", "MasterCard"), rows(a));

        // Dropping on a group header puts the card first in that group.
        drag(lv, "MasterCard", "[My Bank]");
        menu(a, R.string.EndSort);
        // The card's stored group becomes the header's group, and the emptied Other Cards header
        // disappears from the list.
        assertEquals("My Bank", SafeItem.GetItem(mc).getGroupName());
        assertEquals(Arrays.asList("[My Bank]", "MasterCard", "Visa"), rows(a));
    }

    @Test
    public void generatePasswordForTextField() {
        Activity c = openCard(login(), "Credit Cards", "Visa");
        ListView f = fields(c);
        int id = item(f, "Card Number").getID();
        context(f, "Card Number", R.string.pgGeneratePassword);
        Dialog d = dialog();
        assertTrue(d instanceof PasswordGeneratorDialog);
        // The Pin Number row's context menu must not offer the generator, which the loop below
        // checks entry by entry.
        f.showContextMenuForChild(row(f, "Pin Number")); // a number field is offered no password
        AppRun.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            assertFalse(menu.getListView().getAdapter().getItem(i).toString().equals(c.getString(R.string.pgGeneratePassword)));
        menu.dismiss();
        // Accept stays disabled until a password has been generated.
        assertFalse(d.findViewById(R.id.btnAccept).isEnabled());
        ((SeekBar) d.findViewById(R.id.SeekNumeric)).setProgress(3);
        d.findViewById(R.id.btnGenerate).performClick();
        String pw = ((TextView) d.findViewById(R.id.txtGeneratedPassword)).getText().toString();
        // With the numeric bar at 3, the password is 12 characters long and holds exactly 3
        // digits.
        assertEquals(4 + 4 + 3 + 1, pw.length());
        assertEquals(3, pw.replaceAll("[^0-9]", "").length());
        d.findViewById(R.id.btnAccept).performClick();
        AppRun.idle();
        // Accepting saves the password to the field and refreshes the shown row.
        assertEquals(pw, SafeItem.GetItem(id).getValue());
        assertEquals(pw, ((TextView) row(f, "Card Number").findViewById(R.id.DetailText)).getText().toString());
    }

    @Test
    public void emptyCharacterSetStopsGeneration() {
        // The symbol character preference is cleared before the card opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("PassGenSymbolChars", "").commit();
        Activity c = openCard(login(), "Credit Cards", "Visa");
        context(fields(c), "Card Number", R.string.pgGeneratePassword);
        Dialog d = dialog();
        d.findViewById(R.id.btnGenerate).performClick();
        // Generating fails with the missing-characters toast, and Accept stays disabled.
        assertEquals(c.getString(R.string.pgMissingChars), ShadowToast.getTextOfLatestToast());
        assertFalse(d.findViewById(R.id.btnAccept).isEnabled());
        ((SeekBar) d.findViewById(R.id.SeekSymbol)).setProgress(0);
        d.findViewById(R.id.btnGenerate).performClick();
        assertTrue(d.findViewById(R.id.btnAccept).isEnabled());
    }

    @Test
    public void pictureFieldOpensInImageViewer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pimg", true).commit();
        Activity c = openCard(login(), "Credit Cards", "Visa");
        menu(c, R.string.AddField);
        pickType(c, "afd", eFieldType.PICTURE);
        ListView f = fields(c);
        String name = c.getString(R.string.f_Picture);
        int id = item(f, name).getID();

        // No picture yet: the viewer says so and closes
        row(f, name).findViewById(R.id.itemPicture).performClick();
        Activity v = AppRun.follow(c);
        assertTrue(v instanceof ImageViewerActivity_);
        assertEquals(c.getString(R.string.ImageError), ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());

        context(f, name, R.string.UseCameraImage);
        Intent cam = shadowOf(c).getNextStartedActivityForResult().intent;
        // Use Camera Image starts the standard image-capture action for a result.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        shadowOf(c).receiveResult(cam, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        AppRun.idle();
        String png = SafeItem.GetItem(id).getValue();
        // The bitmap returned in the data extra is saved to the field as Base64 text.
        assertTrue(Base64.decode(png).length > 0);
        assertEquals(cam, CardViewTest.started()); // the camera was answered above

        row(f, name).findViewById(R.id.itemPicture).performClick();
        v = AppRun.follow(c);
        // The viewer is told which item to show by its ID, passed as text in the Image extra.
        assertEquals(String.valueOf(id), v.getIntent().getStringExtra("Image"));
        assertFalse(v.isFinishing());
        assertEquals(View.GONE, v.findViewById(R.id.PleaseWait).getVisibility());
        // The picture reaches the web view as a PNG data URI built from the stored Base64 value,
        // once the wait indicator is gone.
        assertTrue(shadowOf((WebView) v.findViewById(R.id.img)).getLastLoadData().data
                .contains("data:image/png;base64," + png));
    }

    static void shake(Sensor s) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Sends one reading of 30 on the z axis and then one at standard gravity, a jolt and its
        // settling, to every registered listener.
        for (float g : new float[]{30f, SensorManager.GRAVITY_EARTH})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(s).setValues(new float[]{0, 0, g}).build());
        AppRun.idle();
    }

    @Test
    public void shakingMasksAndUnmasksFlaggedValues() throws Exception {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the card opens, so there is a sensor for the card
        // to listen to.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(acc);
        Activity c = openCard(login(), "Credit Cards", "Visa");
        ListView f = fields(c);
        // Flagged values such as the Pin Number show this mask, while the unflagged card number
        // shows in full.
        String masked = " * * * * * * * *";
        assertEquals(masked, CardViewTest.shown(f, "Pin Number"));
        assertEquals("0000 0000 0000 0000", CardViewTest.shown(f, "Card Number"));

        Thread.sleep(1100); // no toggle within a second of the card opening or of the last toggle
        shake(acc);
        assertEquals("0000", CardViewTest.shown(f, "Pin Number"));
        // Sent straight after a toggle, this shake falls inside the one-second wait and leaves the
        // value shown.
        shake(acc);
        assertEquals("0000", CardViewTest.shown(f, "Pin Number"));
        Thread.sleep(1100);
        shake(acc);
        assertEquals(masked, CardViewTest.shown(f, "Pin Number"));
    }

    @Test
    public void withShakeOffFlaggedValuesShowAndShakesDoNothing() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pShake", false).commit();
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        Activity c = openCard(login(), "Credit Cards", "Visa");
        assertEquals("0000", CardViewTest.shown(fields(c), "Pin Number"));
        // With shaking turned off, the card registers no sensor listener at all.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }
}
