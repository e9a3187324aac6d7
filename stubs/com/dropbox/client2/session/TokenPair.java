// Stand-in for the Dropbox client library's TokenPair: a key and a secret (no network, no real credentials).
package com.dropbox.client2.session;

public class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
