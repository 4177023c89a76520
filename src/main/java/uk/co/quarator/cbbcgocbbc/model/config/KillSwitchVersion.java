/*
 * One version-specific kill rule: a version key, a comparison operator, a flag and a message.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class KillSwitchVersion {
    @SerializedName("version-key")
    public String versionKey;

    public String operator;

    public String shouldKillApp;

    public String messageToUser;
}
