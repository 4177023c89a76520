package uk.co.quarator.cbbcgocbbc.photoeditor;

import android.content.Context;
import android.view.MotionEvent;

/** SKELETON (to be completed by the photo editor issue). */
public class RotateGestureDetector {
    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) { return false; }
    }

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) { }

    public boolean onTouchEvent(MotionEvent event) { return true; }

    public float getRotationDegreesDelta() { return 0; }
}
