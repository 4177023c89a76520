package com.jalraria.basicapp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the native engine draws into. It has a render thread of its own: work handed to
 * queueEvent runs there in order, and while the view is attached and resumed it drives the running
 * app's frames. Each touch is handed to the app as a TouchEvent.
 */
public class PotentialRenderView extends SurfaceView
{
	static final long FRAME_MS = 16;

	private PotentialActivity m_Activity;
	private HandlerThread m_RenderThread;
	private volatile Handler m_RenderHandler;
	private volatile boolean m_Paused = false;

	private final Runnable m_Frame = new Runnable()
	{
		@Override
		public void run()
		{
			BasicAndroidApp app = (m_Activity != null) ? m_Activity.getApp() : null;
			if (app != null && !m_Paused)
				app.update();
			Handler handler = m_RenderHandler;
			if (handler != null)
				handler.postDelayed(this, FRAME_MS);
		}
	};

	public PotentialRenderView(Context context)
	{
		super(context);
		startRenderThread();
	}

	public PotentialRenderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		startRenderThread();
	}

	private void startRenderThread()
	{
		m_RenderThread = new HandlerThread("PotentialRenderThread");
		m_RenderThread.start();
		m_RenderHandler = new Handler(m_RenderThread.getLooper());
	}

	void setActivity(PotentialActivity activity)
	{
		m_Activity = activity;
	}

	public void queueEvent(Runnable work)
	{
		if (m_RenderHandler != null)
			m_RenderHandler.post(work);
	}

	public void onPause()
	{
		m_Paused = true;
	}

	public void onResume()
	{
		m_Paused = false;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (m_RenderHandler != null)
			m_RenderHandler.post(m_Frame);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (m_RenderHandler != null)
		{
			m_RenderHandler.removeCallbacks(m_Frame);
			m_RenderThread.quitSafely();
			m_RenderHandler = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		BasicAndroidApp app = (m_Activity != null) ? m_Activity.getApp() : null;
		if (app == null)
			return true;

		TouchEvent touch = new TouchEvent();
		touch.EventType = event.getActionMasked();
		touch.TimeStamp = event.getEventTime();
		int first = 0;
		int count = event.getPointerCount();
		// A second finger going down or up concerns only that pointer.
		if (touch.EventType == MotionEvent.ACTION_POINTER_DOWN || touch.EventType == MotionEvent.ACTION_POINTER_UP)
		{
			first = event.getActionIndex();
			count = 1;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		touch.PointerIDs = new int[count];
		touch.XPositions = new float[count];
		touch.YPositions = new float[count];
		for (int i = 0; i < count; i++)
		{
			touch.PointerIDs[i] = event.getPointerId(first + i);
			touch.XPositions[i] = event.getX(first + i) + location[0];
			touch.YPositions[i] = event.getY(first + i) + location[1];
		}
		app.onTouchEvent(touch, this, m_Activity.FlipInputPosition);
		return true;
	}
}
