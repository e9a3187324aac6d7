// Stand-in for the Dropbox client library's Session: what the local replacement DropboxAPI asks of a session.
package com.dropbox.client2.session;

public interface Session {

    /** DROPBOX sees the whole store; APP_FOLDER sees only the app's own folder (Apps/<app key>). */
    enum AccessType {
        DROPBOX, APP_FOLDER
    }

    AppKeyPair getAppKeyPair();

    AccessType getAccessType();

    boolean isLinked();

    void unlink();
}
