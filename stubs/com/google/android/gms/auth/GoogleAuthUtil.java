// Stand-in for Google Play services' GoogleAuthUtil, as the served GoogleAccountCredential calls it: no sign-in
// takes place; the token is a fixed local string for the account, which the local Drive replacement accepts.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "local-token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
