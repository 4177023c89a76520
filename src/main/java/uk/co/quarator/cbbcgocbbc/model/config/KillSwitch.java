/*
 * Groups the global kill switch with the per-version kill rules.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import java.util.ArrayList;

public class KillSwitch {
    public GlobalKillSwitch global;
    public ArrayList<KillSwitchVersion> versions;
}
