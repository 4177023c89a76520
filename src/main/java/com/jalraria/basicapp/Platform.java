package com.jalraria.basicapp;

import android.content.Context;

/**
 * Static native hooks for OBB paths and the application context.
 */
public class Platform
{
	public static native void registerOBBPath(String packagename, String path);

	public static native void unregisterOBBPath(String packagename);

	public static native void setApplicationContext(Context context);
}
