package uk.co.quarator.cbbcgocbbc;

import java.util.Map;

/** SKELETON (to be completed by the analytics issue). */
public class Stats {
    public static void AddStandardStats(Map<String, String> labels) { }

    public static void AddRetentionStats(Map<String, String> labels) { }
}
