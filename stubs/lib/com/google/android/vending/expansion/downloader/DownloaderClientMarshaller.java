/* STAND-IN for the app store's expansion-file downloader library: see DownloaderService.java. */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/** Starts the download service for a client and carries the service's reports to it. */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** From the service: arg1 is the new state. */
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;

    /**
     * Nothing has ever been downloaded by this stand-in, so a download is always required: the service is
     * started (it runs the licence check) and DOWNLOAD_REQUIRED returned. notificationClient would reopen the
     * client from a progress notification; no download runs, so none is shown.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
        return new IStub() {
            private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                        itf.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection m_Connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    itf.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            private boolean m_Bound;

            @Override
            public Messenger getMessenger() {
                return m_Messenger;
            }

            @Override
            public void connect(Context c) {
                m_Bound = c.bindService(new Intent(c, downloaderService), m_Connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (m_Bound)
                    c.unbindService(m_Connection);
                m_Bound = false;
            }
        };
    }
}
