/*
 * Global kill-switch flag and the message shown to the user.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

public class GlobalKillSwitch {
    public String shouldKillApp;
    public String messageToUser;
}
