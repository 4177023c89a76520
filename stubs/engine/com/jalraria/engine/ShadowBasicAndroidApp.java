package com.jalraria.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.jalraria.basicapp.BasicAndroidApp;

/**
 * Stand-in for the native engine library's side of BasicAndroidApp (test class path only).
 * Robolectric instruments BasicAndroidApp, so every other native method does nothing and returns
 * its default. Here getAccessibilityInfo gives an empty list, shutdown marks the app as shut down,
 * and the last touch down is kept (x, y, pointer id) for tests to read.
 */
@Implements(BasicAndroidApp.class)
public class ShadowBasicAndroidApp
{
	public volatile boolean m_shut_down;
	public volatile int[] m_last_touch_down;

	@Implementation
	protected int[] getAccessibilityInfo()
	{
		return new int[0];
	}

	@Implementation
	protected void shutdown()
	{
		m_shut_down = true;
	}

	@Implementation
	protected void onTouchDownEvent(int xPos, int yPos, long time, int pointerId)
	{
		m_last_touch_down = new int[] { xPos, yPos, pointerId };
	}
}
