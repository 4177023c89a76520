package uk.co.quarator.cbbcgocbbc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON (to be completed by the start issue): the project's expansion-file download service. */
public class CBBCExpansionDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
