/* STAND-IN for the app store's expansion-file downloader library: see DownloaderService.java. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client of the download service hears: the service's messenger once bound, then the states.
 */
public interface IDownloaderClient {
    /** Nothing has been tried yet. */
    int STATE_IDLE = 1;
    /** The files are downloaded: the client may start. */
    int STATE_COMPLETED = 2;
    /** The app store's licence check refused, so nothing is downloaded. */
    int STATE_FAILED_UNLICENSED = 3;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
