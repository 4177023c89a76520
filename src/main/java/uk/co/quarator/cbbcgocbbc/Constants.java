package uk.co.quarator.cbbcgocbbc;

import java.util.HashMap;

/** SKELETON (to be completed by the application issue). */
public class Constants {
    public static final int[] BACK_OFF_TIMES = {0, 30, 60, 120};

    public static String GetAppConfigUrl() { return null; }

    public static HashMap<String, String> getNewsroundFeedHeaders(String platform) { return new HashMap<String, String>(); }
}
