/*
 * STAND-IN for the app store's expansion-file downloader library (not served by any registry; main code
 * imports it, so it compiles beside main code as the bundled library would). Called members only.
 * Its work is a download of the expansion files from the app store after the app store's licence check;
 * there is no app store or licence server here, so the check always refuses: a client that needs a download
 * hears STATE_FAILED_UNLICENSED and never STATE_COMPLETED. No key is made or read.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The service that an app subclasses to download its expansion files. Started by
 * DownloaderClientMarshaller.startDownloadServiceIfRequired, it asks the app store's licence check first;
 * the check refuses here, so it reports STATE_FAILED_UNLICENSED to its client and downloads nothing.
 */
public class DownloaderService extends Service {
    private int m_State = IDownloaderClient.STATE_IDLE;
    private Messenger m_Client;

    private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                m_Client = msg.replyTo;
                sendState();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return m_Messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence check: no app store answers here, so it refuses, and the download never starts.
        Log.w("DownloaderService", "licence check refused: the expansion files are not downloaded");
        m_State = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
        return START_NOT_STICKY;
    }

    private void sendState() {
        if (m_Client == null)
            return;
        try {
            m_Client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, m_State, 0));
        } catch (RemoteException e) {
            // the client has gone
            m_Client = null;
        }
    }
}
