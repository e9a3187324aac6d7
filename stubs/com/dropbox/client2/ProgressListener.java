// Stand-in for the Dropbox client library's ProgressListener: told of transfer progress by the local replacement
// DropboxAPI, at most once per progressInterval() milliseconds and once at the end.
package com.dropbox.client2;

public abstract class ProgressListener {

    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
