// Stand-in for the Dropbox client library's DropboxUnlinkedException: the session is not linked.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
