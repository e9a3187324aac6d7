// Stand-in for the Dropbox client library's AndroidAuthSession: a plain sign-in stand-in kept in memory.
// startAuthentication opens the stand-in's sign-in screen (AuthActivity), which signs in at once and finishes;
// authenticationSuccessful() is then true and finishAuthentication() links the session with a local token pair.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = type;
        this.accessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        AuthActivity.signedIn = false;
        Intent signIn = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(signIn);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.signedIn;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!AuthActivity.signedIn) {
            throw new IllegalStateException("Authentication was not completed");
        }
        AuthActivity.signedIn = false;
        accessTokenPair = new AccessTokenPair("local-" + appKeyPair.key, "local-secret");
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    @Override
    public AccessType getAccessType() {
        return accessType;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    @Override
    public void unlink() {
        accessTokenPair = null;
    }
}
