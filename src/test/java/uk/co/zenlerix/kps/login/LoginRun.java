package uk.co.zenlerix.kps.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.Main;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives the login screen as a user does: the new-wallet form, the login pages, the menu and pop-ups. */
class LoginRun {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static final List<LoginActivity> opened = new java.util.ArrayList<>();

    /**
     * The app keeps these in statics, which outlive one test's application. The prefs helper is set
     * to this application's at once, so a login screen's ticker left from another test cannot set it.
     */
    static void reset() throws Exception {
        Field f = PrefsHelper.class.getDeclaredField("_current");
        f.setAccessible(true);
        f.set(null, new PrefsHelper(app()));
        WalletPrefsHelper.ClearCurrent();
        DataHelper.Current = null;
        Encryption.Current = null;
        Utils.setIsLicensed(false);
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    /** Starts kps.Main and follows it (AppRun.start), noting a login screen so stopTickers can end its timer. */
    static Activity start() {
        Activity a = AppRun.start();
        if (a instanceof LoginActivity) opened.add((LoginActivity) a);
        return a;
    }

    /** The login screens of a test are never paused, so their ticker timers are ended here. */
    static void stopTickers() {
        for (LoginActivity a : opened) a.timer.cancel();
        opened.clear();
    }

    /** Main's intent to the login screen, built up to onCreate so a test can set it up before onResume. */
    static ActivityController<LoginActivity_> created() {
        AppRun.runBackgroundInline();
        Robolectric.buildActivity(Main.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity_.class, next).create();
    }

    static LoginActivity_ shown(ActivityController<LoginActivity_> c) {
        c.start().postCreate(null).resume().visible();
        AppRun.idle();
        opened.add(c.get());
        return c.get();
    }

    /** Drops the activities the app has started and the test has not followed. */
    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    static Fragment frag(FragmentActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills the new-wallet form and returns its message (null when the create button shows). */
    static String fill(Activity a, String name, String pass, String confirm) {
        View v = frag((FragmentActivity) a, "New").getView();
        ((EditText) v.findViewById(R.id.txtWalletName)).setText(name);
        ((EditText) v.findViewById(R.id.txtPassword)).setText(pass);
        ((EditText) v.findViewById(R.id.txtConfirmPassword)).setText(confirm);
        if (v.findViewById(R.id.btnCreateWallet).getVisibility() == View.VISIBLE) return null;
        return ((TextView) v.findViewById(R.id.txtMessage)).getText().toString();
    }

    static void create(Activity a, String name, String pass, boolean sample) {
        fill(a, name, pass, pass);
        View v = frag((FragmentActivity) a, "New").getView();
        ((android.widget.CheckBox) v.findViewById(R.id.chkCreateDefaultData)).setChecked(sample);
        v.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
    }

    /** Types into the text login page and presses OK; returns the field's error, if any. */
    static CharSequence typePassword(Activity a, String text) {
        View v = frag((FragmentActivity) a, "TextLogin").getView();
        EditText t = (EditText) v.findViewById(R.id.txtLoginPassword);
        t.setText(text);
        v.findViewById(R.id.btnLoginOK).performClick();
        AppRun.idle();
        return t.getError();
    }

    static MenuItem menu(LoginActivity a, int id) {
        a.invalidateOptionsMenu();
        AppRun.idle();
        return a.toolbar.getMenu().findItem(id);
    }

    static void select(LoginActivity a, int id) {
        a.onOptionsItemSelected(menu(a, id));
        AppRun.idle();
    }

    static void addWallet(LoginActivity a, String name, String pass) {
        select(a, 3);
        create(a, name, pass, false);
    }

    /** Clicks the view of the latest popup (QuickAction) whose text is given. */
    static void clickPopup(String text) {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View hit = find(w.getContentView(), text);
        (hit.isClickable() ? hit : (View) hit.getParent()).performClick();
        AppRun.idle();
    }

    static List<String> popupTexts() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null || !w.isShowing() ? java.util.Collections.<String>emptyList() : AppRun.texts(w.getContentView());
    }

    /** Each text of the latest popup shows whole: no parent cuts it off and no word of it is broken. */
    static void assertPopupShowsAll() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (View v : all(w.getContentView())) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            org.junit.Assert.assertTrue(t.getText() + " shows", AppRun.wholeOnScreen(t));
            for (String word : t.getText().toString().split("\\s+")) {
                org.junit.Assert.assertTrue(word + " on one line", t.getPaint().measureText(word) <= t.getLayout().getWidth());
            }
        }
    }

    private static List<View> all(View v) {
        List<View> out = new java.util.ArrayList<>(java.util.Collections.singletonList(v));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static View find(View v, String text) {
        for (View each : all(v)) {
            if (each instanceof TextView && text.contentEquals(((TextView) each).getText())) return each;
        }
        return null;
    }

    /** Draws a view (the pads build their keys on the first draw) and taps the given points. */
    static void draw(View v) {
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses the pin pad keys with these values ("1".."9", "0", "ok", "cancel"), wherever the pad put them. */
    static void pressKeys(View pad, String... values) throws Exception {
        org.junit.Assert.assertTrue("all four rows of the pad show", AppRun.wholeOnScreen(pad));
        draw(pad);
        Field keys = pad.getClass().getDeclaredField("Keys");
        keys.setAccessible(true);
        for (String value : values) {
            for (Object k : (List<?>) keys.get(pad)) {
                Method gv = k.getClass().getMethod("getValue");
                gv.setAccessible(true);
                if (value.equals(gv.invoke(k))) {
                    Method gc = k.getClass().getMethod("getCenter");
                    gc.setAccessible(true);
                    android.graphics.Point p = (android.graphics.Point) gc.invoke(k);
                    touch(pad, MotionEvent.ACTION_DOWN, p.x, p.y);
                }
            }
            AppRun.idle();
        }
    }
}
