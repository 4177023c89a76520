package uk.co.quarator.cbbcgocbbc.photoeditor;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the touch focus (the average of all pointers) moved between two move events.
 * When a pointer goes down or up the focus jumps, so no move is reported until the next event with
 * the same pointer count.
 */
public class MoveGestureDetector {

	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private SimpleOnMoveGestureListener m_Listener;
	private PointF m_FocusDelta = new PointF();
	private PointF m_PrevFocus;
	private int m_PrevPointerCount;

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		m_Listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			m_PrevFocus = null;
			return true;
		}

		PointF focus = new PointF();
		int count = event.getPointerCount();
		for (int n=0;n<count;n++) {
			focus.x += event.getX(n) / count;
			focus.y += event.getY(n) / count;
		}

		if (action == MotionEvent.ACTION_MOVE && m_PrevFocus != null && count == m_PrevPointerCount) {
			m_FocusDelta.set(focus.x - m_PrevFocus.x, focus.y - m_PrevFocus.y);
			m_Listener.onMove(this);
		}

		m_PrevFocus = focus;
		m_PrevPointerCount = count;
		return true;
	}

	public PointF getFocusDelta() {
		return m_FocusDelta;
	}
}
