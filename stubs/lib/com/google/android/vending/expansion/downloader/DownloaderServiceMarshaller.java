package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** SKELETON of the expansion downloader stand-in (to be completed by the start issue). */
public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(Messenger msg) {
        return null;
    }
}
