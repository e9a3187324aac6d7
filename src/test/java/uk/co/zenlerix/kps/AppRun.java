package uk.co.zenlerix.kps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would under Robolectric: starts an activity, follows the activities it
 * starts, runs background work and reads or photographs the screen.
 */
public class AppRun {

    /** @Background work runs at once on the calling thread, then the main looper is idled. */
    public static void runBackgroundInline() {
        BackgroundExecutor.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private static android.app.Application application;

    /**
     * Forgets what an earlier test left in the app's static fields (Robolectric keeps the classes
     * loaded between tests, but gives each test a new application and new files).
     */
    public static void reset() {
        application = RuntimeEnvironment.getApplication();
        // Pausing ends the timers the screens of an earlier test still run
        for (ActivityController<? extends Activity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
        try {
            for (Class<?> c : new Class<?>[]{uk.co.zenlerix.kps.helpers.PrefsHelper.class,
                    uk.co.zenlerix.kps.helpers.WalletPrefsHelper.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("_current");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        uk.co.zenlerix.kps.helpers.DataHelper.Current = null;
        uk.co.zenlerix.kps.helpers.Encryption.Current = null;
        uk.co.zenlerix.kps.helpers.Utils.setIsLicensed(false);
    }

    /** Starts the launcher activity and follows each activity it opens, returning the last one. */
    public static Activity start() {
        // A new application means a new test: forget the last one's state (a test may start twice)
        if (RuntimeEnvironment.getApplication() != application) {
            reset();
        }
        runBackgroundInline();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        started.add(main);
        Activity activity = main.get();
        return follow(activity);
    }

    /** Launches the activities that {@code from} started, in turn, and returns the one on screen. */
    public static Activity follow(Activity from) {
        Activity current = from;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = launch(next);
        }
        idle();
        return current;
    }

    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the screen {@code from} started, as the device does: {@code from} pauses under it and
     * resumes once it has finished. Returns that screen.
     */
    public static Activity over(Activity from) {
        android.app.Instrumentation system = android.app.ActivityThread.currentActivityThread().getInstrumentation();
        Intent next = shadowOf(from).getNextStartedActivity();
        system.callActivityOnPause(from);
        Activity shown = launch(next);
        if (shown.isFinishing()) system.callActivityOnResume(from);
        idle();
        return shown;
    }

    /** The controller that started this activity, to leave it or come back as a user would. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == activity) return c;
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** The texts of the visible TextViews (buttons and fields included) under a view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** True when the whole view lies in the visible part of its window: no parent cuts any of it off. */
    public static boolean wholeOnScreen(View v) {
        android.graphics.Rect shown = new android.graphics.Rect();
        return v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight();
    }

    /** True when the view, as its window draws it, stands out clearly from the theme's window background. */
    public static boolean standsOut(Activity activity, View v) {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        android.content.res.TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = luminance(theme.getColor(0, 0)), most = 0;
        theme.recycle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        for (int x = at[0]; x < at[0] + v.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + v.getHeight(); y++) most = Math.max(most, Math.abs(luminance(shot.getPixel(x, y)) - background));
        }
        return most >= 100;
    }

    private static int luminance(int color) {
        return (android.graphics.Color.red(color) * 299 + android.graphics.Color.green(color) * 587 + android.graphics.Color.blue(color) * 114) / 1000;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
