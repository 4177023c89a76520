package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** SKELETON of the expansion downloader stand-in (to be completed by the start issue). */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
