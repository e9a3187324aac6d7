// Stand-in for the Live SDK's LiveAuthException: a sign-in error with its error code.
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
    private final String error;

    public LiveAuthException(String error, String message) {
        super(message);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
