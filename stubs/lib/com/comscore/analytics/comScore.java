package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import com.comscore.utils.TransmissionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for comScore's analytics library (comscore.jar), which is not served at the version the app
 * was written against; it answers that version, 2.1311.10. It keeps the labels it is given and, for each
 * view and hidden event, writes to the log (tag "comScore") what it would send: the event's type, the
 * pixel URL and all its labels. It sends nothing. With live transmission NEVER an event is held for
 * flushCache(), or dropped if offline transmission is NEVER too.
 */
public class comScore {
    private static final String TAG = "comScore";

    private static final HashMap<String, String> s_Labels = new HashMap<String, String>();
    private static final List<String> s_Held = new ArrayList<String>();
    private static String s_PixelUrl = "";
    private static TransmissionMode s_Live = TransmissionMode.DEFAULT;
    private static TransmissionMode s_Offline = TransmissionMode.DEFAULT;

    public static String getVersion() {
        return "2.1311.10";
    }

    public static void setAppContext(Context context) { }

    public static void setCustomerC2(String c2) { }

    public static void setAppName(String name) { }

    public static void setPublisherSecret(String secret) { }

    public static void setKeepAliveEnabled(boolean enabled) { }

    public static void onEnterForeground() { }

    public static void onExitForeground() { }

    public static void onUxActive() { }

    public static void onUxInactive() { }

    public static synchronized void setPixelURL(String url) {
        s_PixelUrl = url;
    }

    /** A null value removes the label. */
    public static synchronized void setLabel(String name, String value) {
        if (value == null) {
            s_Labels.remove(name);
        } else {
            s_Labels.put(name, value);
        }
    }

    public static synchronized void setLabels(HashMap<String, String> labels) {
        for (String name : labels.keySet()) {
            setLabel(name, labels.get(name));
        }
    }

    public static synchronized void allowLiveTransmission(TransmissionMode mode) {
        s_Live = mode;
    }

    public static synchronized void allowOfflineTransmission(TransmissionMode mode) {
        s_Offline = mode;
    }

    public static void view(HashMap<String, String> labels) {
        send("view", labels);
    }

    public static void hidden(HashMap<String, String> labels) {
        send("hidden", labels);
    }

    public static synchronized void flushCache() {
        if (s_Live != TransmissionMode.NEVER) {
            for (String event : s_Held) {
                Log.i(TAG, event);
            }
            s_Held.clear();
        }
    }

    private static synchronized void send(String type, HashMap<String, String> labels) {
        TreeMap<String, String> all = new TreeMap<String, String>(s_Labels);
        for (String name : labels.keySet()) {
            if (labels.get(name) != null) {
                all.put(name, labels.get(name));
            }
        }
        String event = type + " " + s_PixelUrl + " " + all;
        if (s_Live != TransmissionMode.NEVER) {
            Log.i(TAG, event);
        } else if (s_Offline != TransmissionMode.NEVER) {
            s_Held.add(event);
        }
    }
}
