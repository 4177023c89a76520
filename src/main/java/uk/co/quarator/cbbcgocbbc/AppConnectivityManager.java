package uk.co.quarator.cbbcgocbbc;

/** SKELETON (to be completed by the application issue). */
public class AppConnectivityManager {
    public static boolean hasInternetConnection() { return false; }

    public static void setCaptivePortal(String url) { }
}
