// Stand-in for the Live SDK's LiveAuthListener: told the result of LiveAuthClient.initialize/login.
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
