/* STAND-IN for the app store's expansion-file downloader library: see DownloaderService.java. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client's end of the connection (DownloaderClientMarshaller.CreateStub). */
public interface IStub {
    /** Receives the service's reports and hands them to the client. */
    Messenger getMessenger();

    /** Binds to the download service; the client hears onServiceConnected once bound. */
    void connect(Context c);

    void disconnect(Context c);
}
