// Stand-in for the Dropbox client library's DropboxFileSizeException: a file too big to upload.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
    public DropboxFileSizeException(String message) {
        super(message);
    }
}
