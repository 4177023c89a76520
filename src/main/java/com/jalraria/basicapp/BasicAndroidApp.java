/*
 * Holds the handle of a native application and forwards lifecycle and touch input to native code.
 * Adding it to an activity resumes native rendering and removing it pauses rendering. onTouchEvent
 * converts each pointer of a touch event into view-local integer coordinates, then calls the
 * matching native touch method with the timestamp and pointer id.
 */
package com.jalraria.basicapp;

import android.view.MotionEvent;
import android.view.View;

public class BasicAndroidApp
{
	/**
	 * Handle passed in at construction; stored and returned by getNativeAppID.
	 */
	long m_NativeAppID = 0;

	public BasicAndroidApp(long nativeAppID)
	{
		m_NativeAppID = nativeAppID;
	}

	public long getNativeAppID()
	{
		return m_NativeAppID;
	}

	public void onRemoveFromActivity()
	{
		pauseRendering();
	}

	public void onAddedToActivity()
	{
		resumeRendering();
	}

	/**
	 * Indexed by pointer id, so any pointer id of 12 or more throws
	 * ArrayIndexOutOfBoundsException; set to 0 on down and raised to 1 on the first move.
	 */
	static int[] s_moved = new int[12];
	/**
	 * Counts every call to onTouchEvent across all instances.
	 */
	static int event_ix = 0;

	public void onTouchEvent(TouchEvent event , View view, boolean flipInputPosition)
	{
		event_ix++;

		switch (event.EventType)
		{
			// touch down
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// A down call is made for each entry in PointerIDs; XPositions and YPositions must
				// be at least as long.
				for (int pointerIndex = 0; pointerIndex < event.PointerIDs.length; ++pointerIndex)
				{
					float xPos = event.XPositions[pointerIndex];
					float yPos = event.YPositions[pointerIndex];

					int[] location = new int[2];
					view.getLocationOnScreen(location);
					// Subtracting the view's screen origin turns screen positions into view-local
					// ones, e.g. x 300 with the view at 100 gives 200; fractions are truncated
					// before the subtraction.
					int intXPos = (int)xPos - location[0];
					int intYPos = (int)yPos - location[1];
					// Without flipping, y is measured up from the bottom of the view: local y 150
					// in a 1000 px tall view becomes 850.
					if (!flipInputPosition)
						intYPos = view.getHeight() - intYPos;

					if (event.EventType == MotionEvent.ACTION_DOWN)
					{
					}
					s_moved[event.PointerIDs[pointerIndex]] = 0;
					onTouchDownEvent(intXPos, intYPos, event.TimeStamp, event.PointerIDs[pointerIndex]);
				}
			break;
			// touch up
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				for (int pointerIndex = 0; pointerIndex < event.PointerIDs.length; ++pointerIndex)
				{
					float xPos = event.XPositions[pointerIndex];
					float yPos = event.YPositions[pointerIndex];

					int[] location = new int[2];
					view.getLocationOnScreen(location);
					int intXPos = (int)xPos - location[0];
					int intYPos = (int)yPos - location[1];
					if (!flipInputPosition)
						intYPos = view.getHeight() - intYPos;

					if (event.EventType == MotionEvent.ACTION_UP)
					{
					}
					onTouchUpEvent(intXPos, intYPos, event.TimeStamp, event.PointerIDs[pointerIndex]);
				}
			break;
			// touch move
			case MotionEvent.ACTION_MOVE:
				for (int pointerIndex = 0; pointerIndex < event.PointerIDs.length; ++pointerIndex)
				{
					float xPos = event.XPositions[pointerIndex];
					float yPos = event.YPositions[pointerIndex];

					int[] location = new int[2];
					view.getLocationOnScreen(location);
					int intXPos = (int)xPos - location[0];
					int intYPos = (int)yPos - location[1];
					if (!flipInputPosition)
						intYPos = view.getHeight() - intYPos;

					// Marks the pointer as moved on its first move event only.
					if (s_moved[event.PointerIDs[pointerIndex]] == 0)
					{
						s_moved[event.PointerIDs[pointerIndex]]++;
					}
					onTouchMoveEvent(intXPos, intYPos, event.TimeStamp, event.PointerIDs[pointerIndex]);
				}
			break;
			// touch cancel
			case MotionEvent.ACTION_CANCEL:
				for (int pointerIndex = 0; pointerIndex < event.PointerIDs.length; ++pointerIndex)
				{
					float xPos = event.XPositions[pointerIndex];
					float yPos = event.YPositions[pointerIndex];

					int[] location = new int[2];
					view.getLocationOnScreen(location);
					int intXPos = (int)xPos - location[0];
					int intYPos = (int)yPos - location[1];
					if (!flipInputPosition)
						intYPos = view.getHeight() - intYPos;

					onTouchCancelEvent(intXPos, intYPos, event.TimeStamp, event.PointerIDs[pointerIndex]);
				}
			break;
		}
	}

	public native int[] getAccessibilityInfo();
	public native void shutdown();
	public native void update();
	public native boolean isFrameReady();
	public native void OnStart();
	public native void OnStop();
	public native void OnScreenOn();
	public native void OnScreenOff();
	public native void OnMediaPlayerStopped(int state_code);

    /**
     * Native touch handlers receive the converted coordinates, the event timestamp and the pointer
     * id.
     */
    private native void onTouchDownEvent(int xPos, int yPos, long time, int pointerId);
    private native void onTouchUpEvent(int xPos, int yPos, long time, int pointerId);
    private native void onTouchMoveEvent(int xPos, int yPos, long time, int pointerId);
    private native void onTouchCancelEvent(int xPos, int yPos, long time, int pointerId);

    private native void resumeRendering();
    private native void pauseRendering();
}
