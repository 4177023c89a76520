/* STAND-IN for the app store's expansion-file downloader library: see DownloaderService.java. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The download service as a client sees it (through DownloaderServiceMarshaller.CreateProxy). */
public interface IDownloaderService {
    /** Hands the service the messenger that it reports states to; the service answers with its state. */
    void onClientUpdated(Messenger clientMessenger);
}
