/*
 * Subclass that records itself as the static instance before App.onCreate runs and posts both
 * @UiThread toast methods to the main looper through one Handler, so callers on any thread can use
 * them.
 */
package uk.co.zenlerix.kps;

import android.os.Handler;
import android.os.Looper;

public final class App_ extends App {
    private static App INSTANCE_;

    public static App getInstance() {
        return INSTANCE_;
    }

    /**
     * Lets tests replace what getInstance returns.
     */
    public static void setForTesting(App app) {
        INSTANCE_ = app;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
    }

    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void Toast(final String s) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                App_.super.Toast(s);
            }
        });
    }

    @Override
    public void ShowDatabaseError(final String walletName) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                App_.super.ShowDatabaseError(walletName);
            }
        });
    }
}
