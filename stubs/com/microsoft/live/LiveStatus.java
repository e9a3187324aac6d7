// Stand-in for the Live SDK's LiveStatus: the outcome of a (stand-in) sign-in.
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED, NOT_CONNECTED
}
