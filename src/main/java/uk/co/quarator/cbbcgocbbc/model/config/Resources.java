/*
 * Holds one named resource entry from the configuration, with getters that put defaults in place
 * of absent values.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Resources {
    @SerializedName("resource-key")
    public String m_key;

    @SerializedName("resource-url")
    public String m_url;

    @SerializedName("resource-use-platform")
    public String m_platform;

    public Resources() {
    }

    public String getKey() {
        return m_key;
    }

    /**
     * An absent URL reads as an empty string, and an absent platform reads as "desktop".
     */
    public String getURL() {
        return (m_url != null) ? m_url : "";
    }

    public String getPlatform() {
        return (m_platform != null) ? m_platform : "desktop";
    }

}
