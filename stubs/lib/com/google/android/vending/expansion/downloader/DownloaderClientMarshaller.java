package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;

/** SKELETON of the expansion downloader stand-in (to be completed by the start issue). */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return null;
    }
}
