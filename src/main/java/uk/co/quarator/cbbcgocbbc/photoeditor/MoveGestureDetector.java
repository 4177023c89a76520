package uk.co.quarator.cbbcgocbbc.photoeditor;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/** SKELETON (to be completed by the photo editor issue). */
public class MoveGestureDetector {
    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) { return false; }
    }

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) { }

    public boolean onTouchEvent(MotionEvent event) { return true; }

    public PointF getFocusDelta() { return new PointF(); }
}
