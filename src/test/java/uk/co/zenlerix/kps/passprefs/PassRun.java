package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.app.ListActivity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.login.LoginActivity;
import uk.co.zenlerix.passwordsafe.R;

/** Drives the login, the toolbar menus, the pin pad and the swipe pattern as a user would. */
class PassRun {

    /** Clears what the app keeps in static fields, as a fresh process would have it. */
    static void reset() throws Exception {
        AppRun.reset();
    }

    /** Starts the app and creates a wallet (with the sample cards) on its new-wallet form. */
    static Activity newWallet(String name, String password) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity login = start();
        type(login, R.id.txtWalletName, name);
        type(login, R.id.txtPassword, password);
        type(login, R.id.txtConfirmPassword, password);
        login.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
        return login;
    }

    /**
     * Starts the app as AppRun.start() does; the login screen's ticker timer is stopped, as leaving
     * the screen (onPause) would, so that it does not open wallets of later tests.
     */
    static Activity start() throws Exception {
        Activity a = AppRun.start();
        if (a instanceof LoginActivity) ((Timer) field(a, "timer")).cancel();
        return a;
    }

    /** Types the password on the text login and presses OK; returns the screen reached. */
    static Activity login(Activity login, String password) {
        type(login, R.id.txtLoginPassword, password);
        login.findViewById(R.id.btnLoginOK).performClick();
        return AppRun.follow(login);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Selects a toolbar menu item as a tap on it would; returns the screen reached. */
    static Activity menu(Activity a, int itemId) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        ((MenuBuilder) toolbar.getMenu()).performIdentifierAction(itemId, 0);
        return AppRun.follow(a);
    }

    /** Taps the settings header with this title; returns the screen it opens. */
    static Activity header(Activity prefs, int titleRes) {
        ListView lv = ((ListActivity) prefs).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((PreferenceActivity.Header) lv.getAdapter().getItem(i)).titleRes == titleRes) {
                lv.performItemClick(null, i, i);
                return AppRun.follow(prefs);
            }
        }
        throw new AssertionError("no header " + titleRes);
    }

    /** The preference fragment a settings screen shows. */
    static PreferenceFragment fragment(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference with this key in the fragment's list. */
    static void tapPreference(PreferenceFragment f, String key) {
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        Preference p = f.findPreference(key);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == p) {
                lv.performItemClick(null, i, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Leaves the screen and comes back to it (through the controller AppRun started it with). */
    static void pauseResume(Activity a) throws Exception {
        AppRun.controller(a).pause().resume();
        AppRun.idle();
    }

    /** Picks this value of a list preference from the dialog its tap opens, as a user would. */
    static void choose(PreferenceFragment f, String key, String value) {
        tapPreference(f, key);
        int i = ((android.preference.ListPreference) f.findPreference(key)).findIndexOfValue(value);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        AppRun.idle();
    }

    /** Draws the view so that it lays out its keys or bulbs. */
    static void draw(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

    static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the pin pad keys showing these values ("0".."9", "ok", "cancel"), wherever they lie. */
    static void tapKeys(View pad, String... values) throws Exception {
        org.junit.Assert.assertTrue("all four rows of the pad show", AppRun.wholeOnScreen(pad));
        draw(pad);
        for (String value : values) {
            for (Object key : (List<?>) field(pad, "Keys")) {
                if (value.equals(field(key, "value"))) {
                    Rect r = (Rect) field(key, "_rect");
                    touch(pad, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
                }
            }
        }
        AppRun.idle();
    }

    /** Swipes across the bulbs 0..8 (row by row) in the given order. */
    static void swipe(View lpv, int... bulbs) throws Exception {
        // A wrong pattern flashes on a thread of its own for 500 ms, blocking touches: a selection
        // still shown may be one whose flash has not started yet.
        for (int i = 0; i < 10 && (Boolean) field(lpv, "_cantouch") && !((List<?>) field(lpv, "SelectedBulbs")).isEmpty(); i++) Thread.sleep(50);
        for (int i = 0; i < 40 && !(Boolean) field(lpv, "_cantouch"); i++) Thread.sleep(50);
        draw(lpv);
        List<?> all = (List<?>) field(lpv, "Bulbs");
        Rect first = (Rect) field(all.get(bulbs[0]), "_rect");
        touch(lpv, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY());
        for (int b : bulbs) {
            Rect r = (Rect) field(all.get(b), "_rect");
            touch(lpv, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY());
        }
        touch(lpv, MotionEvent.ACTION_UP, first.centerX(), first.centerY());
        AppRun.idle();
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (!hasField(c, name)) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) return true;
        return false;
    }
}
