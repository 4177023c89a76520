package com.comscore.streaming;

import android.util.Log;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Stand-in for comScore's StreamSense library (streamsense.jar), which is not served at the version the
 * app was written against; it answers that version, 4.1311.20. It keeps its own, the playlist's and the
 * clip's labels and, for each notified event, writes to the log (tag "StreamSense") what it would send:
 * the event type, the position and all the labels. It sends nothing.
 */
public class StreamSense {
    private static final String TAG = "StreamSense";

    private final Labels labels = new Labels(new HashMap<String, String>());
    private Labels playlist = new Labels(new HashMap<String, String>());
    private Labels clip = new Labels(new HashMap<String, String>());

    /** A set of labels; a null value removes one. */
    public static class Labels {
        private final TreeMap<String, String> values = new TreeMap<String, String>();

        Labels(HashMap<String, String> labels) {
            for (String name : labels.keySet()) {
                setLabel(name, labels.get(name));
            }
        }

        public void setLabel(String name, String value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
        }
    }

    public static String getVersion() {
        return "4.1311.20";
    }

    public void setLabel(String name, String value) {
        labels.setLabel(name, value);
    }

    public void setPlaylist(HashMap<String, String> playlistLabels) {
        playlist = new Labels(playlistLabels);
    }

    public void setClip(HashMap<String, String> clipLabels) {
        clip = new Labels(clipLabels);
    }

    public Labels getPlaylist() {
        return playlist;
    }

    public Labels getClip() {
        return clip;
    }

    public void notify(StreamSenseEventType type, long position) {
        notify(type, new HashMap<String, String>(), position);
    }

    public void notify(StreamSenseEventType type, HashMap<String, String> eventLabels, long position) {
        TreeMap<String, String> all = new TreeMap<String, String>(labels.values);
        all.putAll(playlist.values);
        all.putAll(clip.values);
        all.putAll(new Labels(eventLabels).values);
        Log.i(TAG, type + " at " + position + " " + all);
    }
}
