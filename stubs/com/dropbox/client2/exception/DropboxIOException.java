// Stand-in for the Dropbox client library's DropboxIOException: a read or write of the local store failed.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
