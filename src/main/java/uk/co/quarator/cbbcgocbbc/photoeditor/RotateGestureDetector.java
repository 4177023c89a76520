package uk.co.quarator.cbbcgocbbc.photoeditor;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how far the line between two pointers turned between two move events, in degrees,
 * anticlockwise on screen positive. Only gestures of exactly two pointers count; any other
 * pointer count starts the measuring again.
 */
public class RotateGestureDetector {

	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}

	private SimpleOnRotateGestureListener m_Listener;
	private float m_RotationDegreesDelta;
	private float m_PrevAngle;
	private boolean m_HasPrevAngle;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		m_Listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (event.getPointerCount() != 2 || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
			m_HasPrevAngle = false;
			return true;
		}

		// Screen y grows downwards, so it is negated to make anticlockwise positive.
		float angle = (float)Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(1) - event.getX(0)));

		if (action == MotionEvent.ACTION_MOVE && m_HasPrevAngle) {
			float delta = angle - m_PrevAngle;
			// The shortest way round, so crossing the +-180 line gives no jump of a whole turn.
			if (delta > 180.f) {
				delta -= 360.f;
			} else if (delta < -180.f) {
				delta += 360.f;
			}
			m_RotationDegreesDelta = delta;
			m_Listener.onRotate(this);
		}

		m_PrevAngle = angle;
		m_HasPrevAngle = true;
		return true;
	}

	public float getRotationDegreesDelta() {
		return m_RotationDegreesDelta;
	}
}
