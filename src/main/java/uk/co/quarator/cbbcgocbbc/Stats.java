package uk.co.quarator.cbbcgocbbc;

import java.util.Map;

import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/**
 * Labels added to analytics events. The standard ones go on every page view and action, the retention
 * ones on the home page view.
 */
public class Stats
{
	/**
	 * Reported profile numbers start at 1, so no active profile (-1) is sent as "0".
	 */
	public static void AddStandardStats(Map<String, String> labels)
	{
		int profile_num = MenuNativeInterface.getActiveProfile() + 1;
		labels.put("profile_id", String.valueOf(profile_num));
	}

	/**
	 * Whole seconds since the app was last left (MenuNativeInterface.saveLastUseTime).
	 */
	public static void AddRetentionStats(Map<String, String> labels)
	{
		long seconds_since_last_use = (long) MenuNativeInterface.getTimeSinceLastUse();
		labels.put("time_since_last_use", String.valueOf(seconds_since_last_use));
	}
}
