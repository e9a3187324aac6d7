// Stand-in for the Live SDK's LiveOperationException: a request of the local replacement store failed.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
