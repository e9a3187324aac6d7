// Stand-in for the Dropbox client library's AndroidAuthSession: a plain sign-in stand-in kept in memory.
// startAuthentication opens no browser and asks nothing; it marks the session so that
// authenticationSuccessful() is true and finishAuthentication() then links it with a local token pair.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;
    private boolean authenticated = false;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = type;
        this.accessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticated) {
            throw new IllegalStateException("Authentication was not started");
        }
        authenticated = false;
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
        authenticated = false;
    }
}
