package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** SKELETON of the expansion downloader stand-in (to be completed by the start issue). */
public interface IDownloaderClient {
    int STATE_COMPLETED = 5;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
