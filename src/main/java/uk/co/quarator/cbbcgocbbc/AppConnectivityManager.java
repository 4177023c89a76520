package uk.co.quarator.cbbcgocbbc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the feed and image downloads whether it is worth going to the network: there must be a
 * connected network, and it must not have been found to redirect requests to a captive portal.
 */
public class AppConnectivityManager {

    /**
     * The feed URL that was last redirected to a captive portal, or null. CBBCApplication clears it
     * when the network changes.
     */
    private static String s_CaptivePortalUrl = null;

    public static boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) CBBCApplication.getSharedApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && s_CaptivePortalUrl == null;
    }

    public static void setCaptivePortal(String url) {
        s_CaptivePortalUrl = url;
    }
}
