/*
 * Serves the main menu as a static facade over three concerns: per-profile data in the
 * application's SharedPreferences, menu images turned into ARGB pixel arrays, and commands
 * forwarded to the main menu screen. Every per-profile key is built as "Profile" + id + "_" +
 * name, and the id usually comes from the "ActiveProfile" preference, so setActiveProfile must run
 * before profile reads and writes land where expected. Each image method returns pixels row by row
 * and writes width and height into the caller's size array, falling back to a small placeholder on
 * failure. UI commands are dropped unless MainMenuActivity is the current activity. Analytics page
 * views and user actions are queued on the application's echo handler and share the page-tracking
 * statics below.
 */
package uk.co.quarator.cbbcgocbbc.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.Stats;
import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;
import uk.co.quarator.echo.EchoClient;

public class MenuNativeInterface
{
	/**
	 * Side length of the blank square image that getCubeImageForItemID returns when rendering
	 * fails.
	 */
	private static final int k_ImageSize = 168;
	/**
	 * Cache for getCubeImageSize; 0 means the width has not been read yet.
	 */
	static int k_CubeImageSize = 0;

	/**
	 * Set at once on the calling thread by both registerAnalyticsPage overloads, and null until
	 * the first of them runs; getCurrentAnalyticsPage returns it.
	 */
	private static String s_current_page_name = null;
	/**
	 * Page most recently requested, written on the echo handler's thread; analytics events compare
	 * it with g_LastRegisteredAnalyticsPage to tell whether the view still has to be sent.
	 */
	static String g_CurrentAnalyticsPage = "";
	/**
	 * Updated only after viewEvent returns normally with analytics enabled, so it lags behind
	 * g_CurrentAnalyticsPage while analytics are off or a send has failed.
	 */
	static String g_LastRegisteredAnalyticsPage = "";


	/**
	 * Event codes for setAccessibilityFocus, which acts only on FocusFirst, FocusOkay and
	 * FocusOkayDelay; any other code just logs.
	 */
	public static final int FocusEvent_FocusFirst = 0;
	public static final int FocusEvent_FindOpen = 1;
	public static final int FocusEvent_FindClose = 2;
	public static final int FocusEvent_EndScroll = 3;
	public static final int FocusEvent_FocusOkay = 4;
	public static final int FocusEvent_FocusOkayDelay = 5;


	/**
	 * True once unlockAchievement has stored the flag for the active profile. Example: profile 2
	 * and name "Badge" check the key "Profile2_Badge". Only the key's presence counts, not its
	 * value.
	 */
	public static boolean hasUnlockedAchievement(String name)
	{
		int profile_id = MenuNativeInterface.getActiveProfile();
		String save_key = "Profile" + profile_id + "_" + name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		return prefs.contains(save_key);
	}


	/**
	 * Returns true only on the first unlock for the active profile. On that call it queues an
	 * analytics action (the achievement id as the type, "game_achievement" as the name) and shows
	 * the popup before it stores the flag. A second call finds the key and returns false without a
	 * popup or event.
	 */
	public static boolean unlockAchievement(String name)
	{
		boolean new_unlock = true;
		int profile_id = MenuNativeInterface.getActiveProfile();
		String save_key = "Profile" + profile_id + "_" + name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();

		if (!prefs.contains(save_key))
		{
			registerAnalyticsEvent(name, "game_achievement");
			showAchievementNotificationPopup(name);
			prefs.edit().putBoolean(save_key, true).apply();
		}
		else
		{
			new_unlock = false;
		}
		return new_unlock;
	}


	/**
	 * Builds the same key format as hasUnlockedAchievement, so an unlockable and an achievement
	 * with the same name share one flag.
	 */
	public static boolean hasUnlockedUnlockable(String name)
	{
		int profile_id = MenuNativeInterface.getActiveProfile();
		String save_key = "Profile" + profile_id + "_" + name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		return prefs.contains(save_key);
	}


	/**
	 * On the first unlock this shows a popup, appends the name to the profile's "PendingUnlocks"
	 * string and stores the flag; later calls only return false. Names are joined with "|":
	 * starting from "" then "hat" gives "hat", and adding "scarf" gives "hat|scarf".
	 */
	public static boolean unlockUnlockable(String name)
	{
		boolean new_unlock = true;
		int profile_id = MenuNativeInterface.getActiveProfile();
		String save_key = "Profile" + profile_id + "_" + name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();

		if (!prefs.contains(save_key))
		{
			showUnlockableNotificationPopup(name);
			// profile_id was read once at the start, so the pending list and the flag both go to
			// the same profile.
			String pending_unlocks_str = loadSavedValue(profile_id, "PendingUnlocks", "");
			if (pending_unlocks_str.length() > 0)
			{
				pending_unlocks_str += "|" + name;
			}
			else
			{
				pending_unlocks_str += name;
			}
			saveValue(profile_id, "PendingUnlocks", pending_unlocks_str);

			prefs.edit().putBoolean(save_key, true).apply();
		}
		else
		{
			new_unlock = false;
		}
		return new_unlock;
	}


	/**
	 * Returns default_int when the key is absent. With no active profile the id is -1, so the key
	 * becomes e.g. "Profile-1_Score".
	 */
	public static int loadSavedIntForCurrentProfile(String property, int default_int) {
		int active_profile_id = getActiveProfile();
		String save_key = "Profile" + active_profile_id + "_" + property;
		int return_value = default_int;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		if (prefs.contains(save_key))
		{
			return_value = prefs.getInt(save_key, default_int);

		}

		return return_value;
	}

	/**
	 * apply() changes the in-memory preferences at once and writes to disk in the background, so a
	 * read right after this call already sees the value.
	 */
	public static void saveIntForCurrentProfile(String property, int value) {
		int active_profile_id = getActiveProfile();
		String save_key = "Profile" + active_profile_id + "_" + property;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(save_key, value);
		editor.apply();
	}

	/**
	 * Unlike the int helpers, this takes an explicit profile id, so callers can read profiles
	 * other than the active one. The default is returned when the key is absent.
	 */
	public static String loadSavedValue(int profile_id, String key_name, String default_value)
	{
		String key_value = default_value;
		String save_key = "Profile" + profile_id + "_" + key_name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		if (prefs.contains(save_key))
		{
			key_value = prefs.getString(save_key, default_value);
		}
		return key_value;
	}

	/**
	 * Same as the three-argument form with an empty-string default.
	 */
	public static String loadSavedValue(int profile_id, String key_name)
	{
		String key_value = "";
		String save_key = "Profile" + profile_id + "_" + key_name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		if (prefs.contains(save_key))
		{
			key_value = prefs.getString(save_key, "");
		}
		return key_value;
	}

	/**
	 * Stores a string under "Profile<id>_<key_name>" and overwrites any earlier value; the key
	 * format must match loadSavedValue and deleteProfile.
	 */
	public static void saveValue(int profile_id, String key_name, String value)
	{
		String save_key = "Profile" + profile_id + "_" + key_name;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(save_key, value);
		editor.apply();
	}


	/**
	 * -1 means no profile is active. getActiveProfile returns that value until a profile is set.
	 */
	public static void setActiveProfile(int profile_id)
	{
		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ActiveProfile", profile_id);
		editor.apply();
	}


	/**
	 * Removes every preference whose key starts with "Profile<id>_" and then the profile picture.
	 * The trailing underscore keeps profile 1 from matching keys of profile 12: "Profile12_Name"
	 * does not start with "Profile1_". The iteration runs over a snapshot from getAll, and the
	 * removals are only staged in the editor until apply().
	 */
	public static void deleteProfile(int profile_id)
	{
		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		Map<String, ?> prefsMap = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();

		String profile_save_key_part = "Profile" + profile_id + "_";
		for (String save_key : prefsMap.keySet())
		{
			if (save_key.startsWith(profile_save_key_part))
			{
				editor.remove(save_key);
			}
		}
		editor.apply();

		CBBCApplication.getSharedApp().deleteUserProfilePicture(profile_id);
		// If this profile was active, setting -1 makes hasActiveProfile and the per-profile
		// helpers stop using the deleted id.
		if (getActiveProfile() == profile_id)
		{
			// Was the active profile so mark no active profile
			setActiveProfile(-1);
		}
	}

	/**
	 * Returns -1 when no profile was ever set or after the active one was deleted.
	 */
	public static int getActiveProfile() {
		int profile_id = 0;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		profile_id = prefs.getInt("ActiveProfile", -1);

		return profile_id;
	}


	/**
	 * A profile counts as usable only if three checks pass: an id is set, the profile has a
	 * non-empty "Name" and it has a profile image. A profile that was created but never given a
	 * name or picture therefore gives false.
	 */
	public static boolean hasActiveProfile() {
		boolean has_active_profile = false;

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		int profile_id = prefs.getInt("ActiveProfile", -1);

		if (profile_id != -1)
		{
			String name = MenuNativeInterface.loadSavedValue(profile_id, "Name", "");
			if (name != null && name.length() != 0)
			{
				boolean doesUserHaveProfileImage = CBBCApplication.getSharedApp().doesUserHaveProfileImage(profile_id);
				if (doesUserHaveProfileImage)
				{
					has_active_profile = true;
				}
			}
		}

		return has_active_profile;
	}

	/**
	 * Returns seconds as a fraction: 90500 ms since the saved time gives 90.5. If no time has been
	 * saved, the last use counts as 0, so the result is the seconds since the Unix epoch.
	 */
	public static double getTimeSinceLastUse()
	{
		long last_use_time = 0;
		double time_since_last_use = 0;
		long now_ms = System.currentTimeMillis();

		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		last_use_time = prefs.getLong("LastUseTime", 0);
		long time_since_last_use_ms = now_ms - last_use_time;
		time_since_last_use = time_since_last_use_ms / 1000.0;
		return time_since_last_use;
	}

	/**
	 * Sets the reference point that getTimeSinceLastUse measures from.
	 */
	public static void saveLastUseTime()
	{
		long now_ms = System.currentTimeMillis();
		SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
		prefs.edit().putLong("LastUseTime", now_ms).apply();
	}


	/**
	 * Reads the intrinsic width of the cube drawable once and caches it. A width of 0 leaves the
	 * cache unset, so the read repeats on the next call.
	 */
	public static int getCubeImageSize()
	{
		if (k_CubeImageSize == 0)
		{
			Drawable icon_drawable = CBBCApplication.getSharedApp().getResources().getDrawable(R.drawable.cube_cbbc);
			k_CubeImageSize = icon_drawable.getIntrinsicWidth();
		}
		return k_CubeImageSize;
	}



	/**
	 * size must hold at least three ints: width, height, and 1 while the cube is still loading,
	 * else 0. The returned array has width*height ARGB pixels in row order.
	 */
	public static int[] getCubeImageForItemID(int item_index, int[] size) {
		int[] pixels = null;

		int cube_image_width = 0;
		int cube_image_height = 0;
		try {
			CubeView newCube = new CubeView(CBBCApplication.getSharedApp());
			// Looks up the item by its index in the application's cube items map and renders it at
			// the cached cube size.
			Map<String, String> itemInfo = CBBCApplication.getSharedApp().getCubeItems().get(item_index);
			newCube.setupFromInfo(itemInfo, getCubeImageSize());

			Bitmap bm = newCube.renderImage();
			cube_image_width = bm.getWidth();
			cube_image_height = bm.getHeight();

			pixels = new int[cube_image_width * cube_image_height];
			bm.getPixels(pixels, 0, cube_image_width, 0, 0, cube_image_width, cube_image_height);
			// The pixels have already been copied out, so the bitmap's memory can be released
			// before returning.
			bm.recycle();

			size[0] = cube_image_width;
			size[1] = cube_image_height;
			size[2] = (newCube.isLoading() ? 1 : 0);

		}
		catch(Exception ex)
		{
			// On any failure the caller still receives a usable image. It is a transparent 168x168
			// array unless pixels were already copied, and 0 is reported as the loading flag.
			ex.printStackTrace();

			if (pixels == null)
			{
				// If failed to render image, pass an empty image back.
				pixels = new int[k_ImageSize * k_ImageSize];
			}

			if (cube_image_height == 0)
			{
				cube_image_height = k_ImageSize;
			}

			if (cube_image_width == 0)
			{
				cube_image_width = k_ImageSize;
			}

			size[0] = cube_image_width;
			size[1] = cube_image_height;
			size[2] = 0;
		}
		return pixels;
	}


	/**
	 * Tries images in order: the brand's downloaded background, then for "iplayer" the bundled
	 * iPlayer background. For any other brand it then tries the downloaded "fall-back" background
	 * and finally the bundled fallback drawable. size needs at least two slots.
	 */
	public static int[] getImageForBrand(String brand_name, int[] size)
	{
		try {
			Bitmap bm = null;
			String base_image_path = CBBCApplication.getSharedApp().getConfigUrl("brand-images-base-path");
			String image_url = ImageHelper.GetBackgroundImageURLForBrand(brand_name, base_image_path);
			File image_file = ImageHelper.getFileForItemURL(image_url);
			// The URL serves only to locate the local file, and nothing is downloaded here. A
			// missing file moves on to the next source.
			if (image_file.exists() == false)
			{
				if (brand_name.equals("iplayer"))
				{
					// iPlayer is a special case and we need to load the background for that
					bm = BitmapFactory.decodeResource(CBBCApplication.getSharedApp().getResources(), R.drawable.iplayer_background);
				}
				else
				{
					// Fall back image
					image_url = ImageHelper.GetBackgroundImageURLForBrand("fall-back", base_image_path);
					image_file = ImageHelper.getFileForItemURL(image_url);
					if (image_file.exists() == false)
					{
						// something went wrong so load the fallback from drawable
						bm = BitmapFactory.decodeResource(CBBCApplication.getSharedApp().getResources(), R.drawable.fallback_background);
					}
					else
					{
						bm = BitmapFactory.decodeFile(image_file.getAbsolutePath());
					}
				}
			}
			else
			{
				bm = BitmapFactory.decodeFile(image_file.getAbsolutePath());
			}
			// A null bitmap (undecodable file) or any exception ends in the 2x2 placeholder below.
			if (bm != null)
			{
				int bitmap_width = bm.getWidth();
				int bitmap_height = bm.getHeight();

				int[] pixels = new int[(bitmap_width) * (bitmap_height)];
				bm.getPixels(pixels, 0, bitmap_width, 0, 0, bitmap_width, bitmap_height);
				size[0] = bm.getWidth();
				size[1] = bm.getHeight();
				bm.recycle();
				return pixels;
			}
		}
		catch (Exception ex) {}

		// Placeholder of four -1 pixels, which as ARGB is 0xFFFFFFFF, opaque white, reported as
		// 2x2.
		size[0] = 2;
		size[1] = 2;
		int[] pixels = {-1,-1,-1,-1};
		return pixels;
	}


	/**
	 * Treats name as a drawable resource name after stripping ".png" and ".jpg" wherever they
	 * occur, so "mode_quiz.png" looks up the drawable "mode_quiz".
	 */
	public static int[] getImageForMode(String name, int[] size)
	{
		try {
			name = name.replace(".png", "");
			name = name.replace(".jpg", "");

			String package_name = CBBCApplication.getSharedApp().getPackageName();
			// getIdentifier returns 0 for an unknown name, which yields no bitmap, and the method
			// then ends in the 2x2 placeholder.
			int id = CBBCApplication.getSharedApp().getResources().getIdentifier(name, "drawable", package_name);
			Bitmap bm = BitmapFactory.decodeResource(CBBCApplication.getSharedApp().getResources(), id);

			int bitmap_width = bm.getWidth();
			int bitmap_height = bm.getHeight();

			int[] pixels = new int[(bitmap_width) * (bitmap_height)];
			bm.getPixels(pixels, 0, bitmap_width, 0, 0, bitmap_width, bitmap_height);
			size[0] = bm.getWidth();
			size[1] = bm.getHeight();
			bm.recycle();
			return pixels;

		}
		catch (Exception ex) {}

		size[0] = 2;
		size[1] = 2;
		int[] pixels = {-1,-1,-1,-1};
		return pixels;
	}


	/**
	 * Renders the cube for a profile from the editor's size and vertical position plus an image
	 * name, and returns it the same way as the other image methods, with the white 2x2 placeholder
	 * on any failure.
	 */
	public static int[] getImageForProfileCube(int profile_id, String image_name, float[] editor_widthheight, float editor_ypos, int[] size) {
		try {
			CubeView newCube = new CubeView(CBBCApplication.getSharedApp());
			newCube.setupFromProfile(profile_id, editor_widthheight, editor_ypos, image_name);

			Bitmap bm = newCube.renderImage();
			int cube_image_width = bm.getWidth();
			int cube_image_height = bm.getHeight();

			int[] pixels = new int[cube_image_width * cube_image_height];
			bm.getPixels(pixels, 0, cube_image_width, 0, 0, cube_image_width, cube_image_height);
			size[0] = cube_image_width;
			size[1] = cube_image_height;
			bm.recycle();
			return pixels;
		}
		catch(Exception ex)
		{
		}

		size[0] = 2;
		size[1] = 2;
		int[] pixels = {-1,-1,-1,-1};
		return pixels;
	}


	/**
	 * Each forwarding method below follows this pattern: it checks that the current activity is
	 * MainMenuActivity, then posts the call with runOnUiThread. If another activity is in front
	 * the call is dropped, and the caller's thread never waits for the UI work.
	 */
	public static void showNotificationPopup(final String notification)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		final Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showNotificationPopup(notification);
				}
			});
		}
	}


	/**
	 * Finds the display text by scanning each section's "achievement" list for a matching "id" and
	 * taking its "dropdown" value. The outer loop stops once a non-empty name is found. If nothing
	 * matches, the popup is shown with an empty string.
	 */
	public static void showAchievementNotificationPopup(final String achievement_id)
	{
		final  ArrayList<Map<String, Object>> achievements = CBBCApplication.getSharedApp().getAchievements();

		String found_achievement_name = "";
		for (Map<String, Object> section : achievements)
		{
			ArrayList<Map<String, Object>> section_achievements = (ArrayList<Map<String, Object>>) section.get("achievement");
			for (Map<String, Object> achievement : section_achievements)
			{
				String achievement_id_from_json = (String)achievement.get("id");
				if (achievement_id_from_json.equals(achievement_id))
				{
					found_achievement_name = (String)achievement.get("dropdown");
					break;
				}
			}

			if (found_achievement_name.length() > 0)
			{
				break;
			}
		}
		// A final copy is needed because the anonymous Runnable captures it.
		final String notificationDisplayText = found_achievement_name;

		final CBBCApplication application = CBBCApplication.getSharedApp();
		final Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showAchievementNotificationPopup(notificationDisplayText);
				}
			});
		}
	}


	/**
	 * Looks up the unlockable's "title" by "id" and passes it to the activity's achievement popup
	 * method.
	 */
	public static void showUnlockableNotificationPopup(final String unlockable_id)
	{
		final  ArrayList<Map<String, Object>> unlockables = CBBCApplication.getSharedApp().getUnlockables();

		String found_item_name = "";
		for (Map<String, Object> unlockable : unlockables)
		{
			String unlockable_id_from_json = (String)unlockable.get("id");
			if (unlockable_id.equals(unlockable_id_from_json))
			{
				found_item_name = (String)unlockable.get("title");
				break;
			}

			if (found_item_name.length() > 0)
			{
				break;
			}
		}
		final String notificationDisplayText = found_item_name;

		final CBBCApplication application = CBBCApplication.getSharedApp();
		final Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showAchievementNotificationPopup(notificationDisplayText);
				}
			});
		}
	}


	public static void hideMenuBar(final boolean animated)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.hideMenuBar(animated);
				}
			});

		}
	}


	public static void showMenuBar(final boolean animated)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showMenuBar(animated);
				}
			});
		}
	}


	/**
	 * Passes the visibility, shadow alpha and icon spin values unchanged to the activity on the UI
	 * thread.
	 */
	public static void updateNavMenu(final boolean visible, final float shadowalpha, final float icon_spin)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.updateNavMenu(visible, shadowalpha, icon_spin);
				}
			});

		}
	}

	public static void resetNavMenu()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.resetNavMenu();
				}
			});

		}
	}


	public static void playIntroVideo(final boolean full_intro)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.playIntroVideo(full_intro);
				}
			});

		}
	}


	public static void showStartScreenItems()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showStartScreenItems();
				}
			});

		}
	}


	public static void hideStartScreenItems()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.hideStartScreenItems();
				}
			});

		}
	}


	/**
	 * Converts the float frame to an integer Rect by truncation, with right and bottom taken from
	 * the summed extents: x=10.7 and width=100.6 give left 10 and right 111. The Rect is built
	 * before the activity check, so it exists even if the call is then dropped.
	 */
	public static void showProfileNameEditor(final String text, final float x, final float y, final float width, final float height)
	{
		final Rect editorFrame = new Rect();
		editorFrame.left = (int)x;
		editorFrame.top = (int)y;
		editorFrame.right = (int)(x + width);
		editorFrame.bottom = (int)(y + height);


		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showProfileNameEditor(text, editorFrame);
				}
			});
		}
	}


	public static void showProfileOKButton()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showProfileOKButton();
				}
			});

		}
	}


	public static void showProfileDeleteButton()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.showProfileDeleteButton();
				}
			});

		}
	}


	/**
	 * The id is checked against the cube items map on the UI thread, at delivery time, so an id
	 * with no entry is ignored rather than passing null to itemSelected.
	 */
	public static void cubeItemSelected(final int itemID)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					Integer index = itemID;
					if (application.getCubeItems().containsKey(index))
					{
						Map<String, String> itemInfo = application.getCubeItems().get(index);
						main_activity.itemSelected(itemInfo);
					}
				}
			});

		}
	}


	public static void onTransitionStarted()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.onTransitionStarted();
				}
			});
		}
	}


	public static void onTransitionCompleted()
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.onTransitionCompleted();
				}
			});
		}
	}

	/**
	 * Forwards both the new and the previous menu mode, so the activity can react to the
	 * transition between them.
	 */
	public static void onSetMenuMode(final int menu_mode, final int old_mode)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.onSetMenuMode(menu_mode, old_mode);
				}
			});
		}
	}

	/**
	 * The three whack-a-mole callbacks below forward score and level unchanged; only the activity
	 * method name differs between them.
	 */
	public static void whackAMoleBrandSelected(final int brand_ix)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.whackAMoleBrandSelected(brand_ix);
				}
			});
		}
	}


	public static void onWhackAMoleScoreUpdated(final int score, final int level)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.whackAMoleScoreUpdated(score, level);
				}
			});
		}
	}

	public static void onWhackAMoleGameOver(final int score, final int level)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.whackAMoleGameOver(score, level);
				}
			});
		}
	}

	public static void onWhackAMoleTimeUp(final int score, final int level)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.runOnUiThread(new Runnable()
			{
				public void run() {
					main_activity.whackAMoleTimeUp(score, level);
				}
			});
		}
	}

	/**
	 * Returns the page most recently requested by the caller, which can be newer than the one the
	 * echo thread has sent.
	 */
	public static String getCurrentAnalyticsPage()
	{
		return s_current_page_name;
	}

	/**
	 * When analytics are enabled, sends a page view with the standard stats labels; the home page
	 * also gets retention stats. Any exception is swallowed, and g_LastRegisteredAnalyticsPage
	 * then stays behind. registerAnalyticsEvent relies on the inline path below to send a missing
	 * view before its action.
	 */
	public static void registerAnalyticsPage(final String pageName)
	{
		s_current_page_name = pageName;
		Handler echo_handler = CBBCApplication.getSharedApp().getEchoHandler();
		// All analytics work is queued on the echo handler, so page views and actions run in the
		// order they were posted. On the echo thread itself, where an action finds its page view
		// missing, the view is sent at once so that the action can follow it.
		Runnable register = new Runnable()
		{
			@Override
			public void run() {
				try {
					g_CurrentAnalyticsPage = pageName;

					SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
					boolean analytics_enabled = prefs.getBoolean("AnalyticsEnabled", true);
					if (analytics_enabled == true) {
						HashMap<String, String> addLabels = new HashMap<String, String>();
						Stats.AddStandardStats(addLabels);

						// The match ignores case, so "CBBC.Central.Home.Page" also adds retention
						// stats.
						if (pageName.equalsIgnoreCase("cbbc.central.home.page")) {
							Stats.AddRetentionStats(addLabels);
						}


						EchoClient echoClient = CBBCApplication.getSharedApp().getEchoComScoreClient();
						echoClient.viewEvent(pageName, addLabels);
						g_LastRegisteredAnalyticsPage = pageName;



					}

				} catch (Exception ex) {
				}
			}
		};
		if (Looper.myLooper() == echo_handler.getLooper())
			register.run();
		else
			echo_handler.post(register);
	}

	/**
	 * Always posts, even when already on the echo thread, so from there the view is sent later and
	 * not inline. label_values must have at least as many entries as label_names. The caller's
	 * labels go in first, and the standard stats are added after them.
	 */
	public static void registerAnalyticsPage(final String pageName, final String[] label_names, final String[] label_values)
	{
		s_current_page_name = pageName;
		Handler echo_handler = CBBCApplication.getSharedApp().getEchoHandler();
		echo_handler.post(new Runnable()
		{
			@Override
			public void run() {
				try {
					g_CurrentAnalyticsPage = pageName;

					SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
					boolean analytics_enabled = prefs.getBoolean("AnalyticsEnabled", true);
					if (analytics_enabled == true) {
						HashMap<String, String> addLabels = new HashMap<String, String>();

						for (int ix = 0; ix < label_names.length; ix++)
						{
							addLabels.put(label_names[ix], label_values[ix]);
						}
						Stats.AddStandardStats(addLabels);

						if (pageName.equalsIgnoreCase("cbbc.central.home.page")) {
							Stats.AddRetentionStats(addLabels);
						}


						EchoClient echoClient = CBBCApplication.getSharedApp().getEchoComScoreClient();
						echoClient.viewEvent(pageName, addLabels);
						g_LastRegisteredAnalyticsPage = pageName;



					}

				} catch (Exception ex) {
				}
			}
		});
	}


	/**
	 * Adds a 1-based "profile_id" label and then the standard stats: active profile 0 gives "1",
	 * and no active profile (-1) gives "0".
	 */
	static void AddStandardStats(Map<String, String> addLabels)
	{
		int active_profile_id = MenuNativeInterface.getActiveProfile();
		int profileNum = active_profile_id + 1;

		addLabels.put("profile_id", String.valueOf(profileNum));

		Stats.AddStandardStats(addLabels);

	}


	/**
	 * Sends a user action once analytics are enabled; an action named "share_stats" is sent even
	 * when they are disabled. If the current page's view has not been sent, this runnable, already
	 * on the echo thread, re-registers it inline. The action is then dropped if the view still
	 * could not be sent, for example while analytics are off.
	 */
	public static void registerAnalyticsEvent(final String type, final String name)
	{
		Handler echo_handler = CBBCApplication.getSharedApp().getEchoHandler();
		echo_handler.post(new Runnable()
		{
			@Override
			public void run() {
				if (name.equals("share_stats") == false ) {
					SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
					boolean analytics_enabled = prefs.getBoolean("AnalyticsEnabled", true);
					if (analytics_enabled == false) {
						return;
					}
				}

				if (g_LastRegisteredAnalyticsPage.equals(g_CurrentAnalyticsPage) == false)
				{
					registerAnalyticsPage(g_CurrentAnalyticsPage);
					// if still haven't registered then
					if (g_LastRegisteredAnalyticsPage.equals(g_CurrentAnalyticsPage) == false)
					{
						return;
					}
				}

				HashMap<String, String> addLabels = new HashMap<String, String>();
				Stats.AddStandardStats(addLabels);

				EchoClient echoClient = CBBCApplication.getSharedApp().getEchoComScoreClient();
				echoClient.userActionEvent(type, name, addLabels);
			}
		});
	}


	/**
	 * Sends an action like the two-argument form, but first adds the caller's labels. Each value
	 * is made safe for a label: lowercased, every character outside a-z, 0-9 and _ replaced by _,
	 * and runs of underscores collapsed. Example: "Tracy Beaker!!" becomes "tracy beaker!!", then
	 * "tracy_beaker__", then "tracy_beaker_". Names are used as given.
	 */
	public static void registerAnalyticsEvent(final String type, final String name, final String[] label_names, final String[] label_values)
	{
		Handler echo_handler = CBBCApplication.getSharedApp().getEchoHandler();
		echo_handler.post(new Runnable()
		{
			@Override
			public void run() {
				if (name.equals("share_stats") == false) {

					SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
					boolean analytics_enabled = prefs.getBoolean("AnalyticsEnabled", true);
					if (analytics_enabled == false) {
						return;
					}
				}

				if (g_LastRegisteredAnalyticsPage.equals(g_CurrentAnalyticsPage) == false)
				{
					registerAnalyticsPage(g_CurrentAnalyticsPage);
					// if still haven't registered then
					if (g_LastRegisteredAnalyticsPage.equals(g_CurrentAnalyticsPage) == false)
					{
						return;
					}
				}

				HashMap<String, String> addLabels = new HashMap<String, String>();
				for (int ix = 0; ix < label_names.length; ix++)
				{
					String name_value = label_values[ix];
					name_value = name_value.toLowerCase();
					name_value = name_value.replaceAll("[^a-z0-9_]", "_");
					// A single replace pass would leave "__" behind where three or more
					// underscores were in a row, so the loop repeats until none remain.
					while (name_value.contains("__"))
					{
						name_value = name_value.replace("__", "_");
					}
					addLabels.put(label_names[ix], name_value);
				}
				Stats.AddStandardStats(addLabels);

				EchoClient echoClient = CBBCApplication.getSharedApp().getEchoComScoreClient();
				echoClient.userActionEvent(type, name, addLabels);
			}
		});
	}


	public static void registerRumDownloadFeedEvent(final String feed_url, final int duration_ms)
	{
	}

	/**
	 * Returns false whenever MainMenuActivity is not the current activity. Unlike the forwarding
	 * methods above, this and the accessibility methods below call the activity directly on the
	 * caller's thread.
	 */
	public static boolean isAccessibilityEnabled()
	{
		boolean isEnabled = false;

		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			isEnabled = main_activity.isAccessibilityEnabled();
		}

		return isEnabled;
	}

	public static void notifyWindowContentChanged(final int select_ix)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.notifyWindowContentChanged(select_ix);
		}
	}


	public static void announceForAccessibility(final String announcement)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.announceForAccessibility(announcement);
		}
	}


	public static void setAccessibilityFocusCubeByID(final int cube_id)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			main_activity.setAccessibilityFocusCubeByID(cube_id);
		}
	}

	/**
	 * FocusFirst is delegated to the activity along with the cube index. Both FocusOkay and
	 * FocusOkayDelay move focus to the profile OK button at once, if that view exists in the
	 * current layout.
	 */
	public static void setAccessibilityFocus(final int event_type, final int cube_ix)
	{
		final CBBCApplication application = CBBCApplication.getSharedApp();
		Activity activity = application.getCurrentActivity();
		if (activity != null && activity instanceof MainMenuActivity)
		{
			Log.d("setAccessibilityFocus", "event=" + event_type + ", ix=" + cube_ix);

			final MainMenuActivity main_activity = ((MainMenuActivity)activity);
			if (event_type == FocusEvent_FocusFirst) {
				main_activity.setAccessibilityFocus(event_type, cube_ix);
			}
			else if (event_type == FocusEvent_FocusOkay) {
				View ok_button = main_activity.findViewById(R.id.profile_ok_button);
				if (ok_button != null)
				{
					ok_button.requestFocus();
				}
			}
			else if (event_type == FocusEvent_FocusOkayDelay) {
				View ok_button = main_activity.findViewById(R.id.profile_ok_button);
				if (ok_button != null)
				{
					ok_button.requestFocus();
				}
			}
		}
	}


}
