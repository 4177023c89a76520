/*
 * Holds the app configuration that Gson builds from JSON keys such as "network-timeout",
 * "killswitch" and "resources", and answers lookups over it. Brand and resource lookups scan their
 * lists in order and return the first match or null. The kill-switch checks read the global switch
 * before the per-version rules. The timing getters scale their stored values by 1000.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Configuration {

    @SerializedName("network-timeout")
    public int feedTimeout;

    @SerializedName("app-specific")
    public AppSpecific appSpecificSettings;

    @SerializedName("cache-validity")
    private int cacheTime;

    @SerializedName("killswitch")
    public KillSwitch m_killSwitch;

    @SerializedName("latest-version")
    public String latestVersion;

    @SerializedName("aws-mobile-analytics-active")
    public String awsMobileAnalyticsActive;

    @SerializedName("resources")
    public ArrayList<Resources> resources;

    public ArrayList<Brand> getBrands() {
        return appSpecificSettings.brands;
    }

    /**
     * Returns the first resource whose key equals the argument, or null when none does.
     */
    public Resources getResourceFor(String key) {
        for (Resources r : resources) {
            if (r.getKey().equals(key)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Searches getBrands() in list order. ConfigurationParser appends its built-in brands last, so
     * a feed brand with the same id is found first.
     */
    public Brand getBrand(String brandId) {
        for (Brand brand : getBrands()) {
            if (brand.brandId.equals(brandId)) {
                return brand;
            }
        }

        return null;
    }

    /**
     * Returns true when the global flag is the string "true". Otherwise any enabled version rule
     * can match: "eq" needs an exact float match, and "lt" fires when the running version is below
     * the key. For example, key "2.1" with "lt" kills version 2.0 but not 2.1.
     */
    public boolean shouldKillApp(float versionNumber) {
        boolean shouldKill = false;

        if (m_killSwitch.global.shouldKillApp.equals("true")) {
            shouldKill = true;
        } else {
            for (KillSwitchVersion killSwitch : m_killSwitch.versions) {
                if (killSwitch.shouldKillApp.equals("true")) {
                    float killedVersionNumber = Float.parseFloat(killSwitch.versionKey);

                    if ((killSwitch.operator.equals("eq") && (killedVersionNumber == versionNumber))) {
                        shouldKill = true;
                    } else if ((killSwitch.operator.equals("lt")) && (versionNumber < killedVersionNumber)) {
                        shouldKill = true;
                    }
                }
            }
        }

        return shouldKill;
    }

    /**
     * Uses the same matching as shouldKillApp but keeps looping after a match, so the last
     * matching rule's message wins. It returns "" when nothing matches.
     */
    public String getKillMessage(float versionNumber) {
        String message = "";

        if (m_killSwitch.global.shouldKillApp.equals("true")) {
            message = m_killSwitch.global.messageToUser;
        } else {
            for (KillSwitchVersion killSwitch : m_killSwitch.versions) {
                if (killSwitch.shouldKillApp.equals("true")) {
                    float killedVersionNumber = Float.parseFloat(killSwitch.versionKey);

                    if ((killSwitch.operator.equals("eq") && (killedVersionNumber == versionNumber)) || ((killSwitch.operator.equals("lt")) && (versionNumber < killedVersionNumber))) {
                        message = killSwitch.messageToUser;
                    }
                }
            }
        }
        return message;
    }

    public long getCacheTimeMS() {
        // Multiplies by 1000, so a cache-validity of 300 gives 300000.
        return cacheTime * 1000;
    }

    public int getFeedTimeoutMS() {
        return feedTimeout * 1000;
    }

    public boolean isAwsMobileAnalyticsActive() {
        // A missing key leaves the field null, which counts as inactive; only the exact string
        // "true" enables it.
        return awsMobileAnalyticsActive != null && awsMobileAnalyticsActive.equals("true");
    }
}
