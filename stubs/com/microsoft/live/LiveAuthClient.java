// Stand-in for the Live SDK's LiveAuthClient: a plain sign-in stand-in. It asks nothing and talks to no server;
// initialize and login answer CONNECTED at once with the client's session.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {

    private final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(Context context, String clientId) {
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }
}
