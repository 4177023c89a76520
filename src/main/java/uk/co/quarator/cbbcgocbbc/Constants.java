package uk.co.quarator.cbbcgocbbc;

import java.util.HashMap;

/**
 * App-wide settings: where the configuration feed lives, the headers the Newsround feed wants and
 * how long a failed feed waits before it is tried again.
 */
public class Constants {
    /**
     * Seconds to wait before the next attempt, indexed by the number of attempts made so far, so
     * index 0 is never read. A feed is tried at most BACK_OFF_TIMES.length times.
     */
    public static final int[] BACK_OFF_TIMES = {0, 2, 10, 30, 60};

    /**
     * The configuration feed. The feed URLs come from the configuration it serves (or from the
     * bundled res/raw/appconfig when it cannot be had), which name the same server.
     */
    private static final String k_AppConfigUrl = "http://localhost:8157/config.json";

    public static String GetAppConfigUrl() {
        return k_AppConfigUrl;
    }

    /**
     * The Newsround feed answers in the form asked for by the platform its resource names.
     */
    public static HashMap<String, String> getNewsroundFeedHeaders(String platform) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/xml");
        headers.put("X-Platform", platform);
        return headers;
    }
}
