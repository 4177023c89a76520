package com.jalraria.basicapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityManager;

/**
 * Base activity of every screen that hosts the native engine. It holds
 * the running native app and its render view, forwards start, stop and screen on/off to the app,
 * and counts the resumed activities in s_running_cnt.
 */
public class PotentialActivity extends Activity
{
	/**
	 * The number of activities between onResume and onPause.
	 */
	public static int s_running_cnt = 0;

	/**
	 * Handed to BasicAndroidApp.onTouchEvent: when set, y is measured from the top of the view.
	 */
	public boolean FlipInputPosition = false;

	private volatile BasicAndroidApp m_App;
	private PotentialRenderView m_GLView;
	private volatile boolean m_ScreenOn = true;

	private final BroadcastReceiver m_ScreenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			{
				m_ScreenOn = false;
				onScreenOff();
			}
			else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			{
				m_ScreenOn = true;
				onScreenOn();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PowerManager power = (PowerManager)getSystemService(Context.POWER_SERVICE);
		m_ScreenOn = power == null || power.isInteractive();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(m_ScreenReceiver, filter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (m_App != null)
			m_App.OnStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		s_running_cnt++;
		if (m_GLView != null)
			m_GLView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		s_running_cnt--;
		if (m_GLView != null)
			m_GLView.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (m_App != null)
			m_App.OnStop();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(m_ScreenReceiver);
		shutdownApp();
		super.onDestroy();
	}

	public void onScreenOn()
	{
		if (m_App != null)
			m_App.OnScreenOn();
	}

	public void onScreenOff()
	{
		if (m_App != null)
			m_App.OnScreenOff();
	}

	public boolean isScreenOn()
	{
		return m_ScreenOn;
	}

	public void setGLView(PotentialRenderView view)
	{
		m_GLView = view;
		if (m_GLView != null)
			m_GLView.setActivity(this);
	}

	public BasicAndroidApp getApp()
	{
		return m_App;
	}

	/**
	 * Replaces the running app; the one it replaces is detached but not shut down.
	 */
	public void setApp(BasicAndroidApp app)
	{
		if (m_App != null)
			m_App.onRemoveFromActivity();
		m_App = app;
		if (m_App != null)
			m_App.onAddedToActivity();
	}

	/**
	 * Detaches and shuts down the running app. Does nothing when none is running, so it may be
	 * called again after a shutdown.
	 */
	public void shutdownApp()
	{
		BasicAndroidApp app = m_App;
		m_App = null;
		if (app != null)
		{
			app.onRemoveFromActivity();
			app.shutdown();
		}
	}

	/**
	 * Runs the work on the render view's thread, after the work queued before it.
	 */
	public void runOnGLThread(Runnable work)
	{
		if (m_GLView != null)
			m_GLView.queueEvent(work);
	}

	public boolean isAccessibilityEnabled()
	{
		AccessibilityManager manager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
		return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
	}
}
