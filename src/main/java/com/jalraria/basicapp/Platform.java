package com.jalraria.basicapp;

import android.content.Context;

/**
 * Static native hooks for OBB paths and the application context.
 */
public class Platform
{
	// The application hands the engine its context through this class before any other engine
	// class is used, so the engine's library is loaded here.
	static
	{
		System.loadLibrary("potential");
	}

	public static native void registerOBBPath(String packagename, String path);

	public static native void unregisterOBBPath(String packagename);

	public static native void setApplicationContext(Context context);
}
