// Stand-in for the Dropbox client library's AccessTokenPair: the token pair of a linked session.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
