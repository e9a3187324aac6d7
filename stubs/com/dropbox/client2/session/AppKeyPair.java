// Stand-in for the Dropbox client library's AppKeyPair: the app's key and secret, kept as given.
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
