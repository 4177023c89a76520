package com.jalraria.engine;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;

/**
 * Stand-in for the native engine library's side of SubApplicationWrapper (test class path only).
 * Robolectric instruments SubApplicationWrapper, so every other native method does nothing and
 * returns its default. Here each GoTo... call starts a new app and returns its new id, and
 * GetMainMenuMode returns the mode last given to ChangeMainMenuMode. The arguments of the last
 * GoToNativeGame call are kept for tests to read.
 */
@Implements(SubApplicationWrapper.class)
public class ShadowSubApplicationWrapper
{
	private static final AtomicLong s_last_app_id = new AtomicLong();
	private static volatile int s_main_menu_mode;

	/**
	 * gameType, level, livesOrTime, screenWidth, screenHeight of the last GoToNativeGame call.
	 */
	public static volatile int[] s_last_native_game;

	/**
	 * Each test starts with no menu mode set and no game started.
	 */
	@Resetter
	public static void reset()
	{
		s_main_menu_mode = 0;
		s_last_native_game = null;
	}

	@Implementation
	protected static long GoToMainMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize)
	{
		return s_last_app_id.incrementAndGet();
	}

	@Implementation
	protected static long GoToSelfiesMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize)
	{
		return s_last_app_id.incrementAndGet();
	}

	@Implementation
	protected static long GoToMicroManiaMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize)
	{
		return s_last_app_id.incrementAndGet();
	}

	@Implementation
	protected static long GoToEndOfGame(Map<Integer, Map<String, String>> items, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, String brand, int brandIconSize)
	{
		return s_last_app_id.incrementAndGet();
	}

	@Implementation
	protected static long GoToNativeGame(int gameType, int level, int livesOrTime, int screenWidth, int screenHeight)
	{
		s_last_native_game = new int[] { gameType, level, livesOrTime, screenWidth, screenHeight };
		return s_last_app_id.incrementAndGet();
	}

	@Implementation
	protected static void ChangeMainMenuMode(int newMode)
	{
		s_main_menu_mode = newMode;
	}

	@Implementation
	protected static int GetMainMenuMode()
	{
		return s_main_menu_mode;
	}
}
