// Stand-in for the Live SDK's LiveDownloadOperation: a download of the local replacement store (nothing is read from it).
package com.microsoft.live;

public class LiveDownloadOperation {
    LiveDownloadOperation() {
    }
}
