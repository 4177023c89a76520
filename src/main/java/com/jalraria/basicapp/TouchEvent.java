package com.jalraria.basicapp;

/**
 * One touch event as BasicAndroidApp.onTouchEvent reads it: the event type (0/5 down, 1/6 up,
 * 2 move, 3 cancel), and the id and screen position of each pointer it concerns.
 */
public class TouchEvent
{
	public int EventType;
	public int[] PointerIDs;
	public float[] XPositions;
	public float[] YPositions;
	public long TimeStamp;
}
