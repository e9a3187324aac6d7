// Stand-in for the Live SDK's LiveConnectSession: the signed-in session a LiveAuthClient hands out (it holds nothing).
package com.microsoft.live;

public class LiveConnectSession {
    LiveConnectSession() {
    }
}
