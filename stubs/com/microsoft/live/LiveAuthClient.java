// Stand-in for the Live SDK's LiveAuthClient: a plain sign-in stand-in. It asks nothing and talks to no server.
// As the SDK does, initialize answers NOT_CONNECTED until the app has signed in once (kept in the app's
// preferences) and CONNECTED with the client's session after; login signs in at once and answers CONNECTED, or,
// with the system property skydrive.signin=cancel (the user cancelling the sign-in), answers an auth error.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LiveAuthClient {

    private final LiveConnectSession session = new LiveConnectSession();
    private final SharedPreferences prefs;

    public LiveAuthClient(Context context, String clientId) {
        prefs = context.getApplicationContext().getSharedPreferences("live-stub", Context.MODE_PRIVATE);
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        if (prefs.getBoolean("signedIn", false))
            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
        else
            listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        if ("cancel".equals(System.getProperty("skydrive.signin"))) {
            listener.onAuthError(new LiveAuthException("access_denied", "The user cancelled the login operation."), null);
            return;
        }
        prefs.edit().putBoolean("signedIn", true).commit();
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }
}
