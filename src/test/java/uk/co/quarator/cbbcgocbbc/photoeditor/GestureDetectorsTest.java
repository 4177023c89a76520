/*
 * Drives MoveGestureDetector and RotateGestureDetector with synthetic finger events and records
 * what their listeners receive. The event helper builds a MotionEvent from a flat list of
 * coordinates, and pointerAction adds the index of the pointer that goes down or up. Each test
 * replays a scripted touch sequence, then compares the recorded deltas with hand-computed values.
 */
package uk.co.quarator.cbbcgocbbc.photoeditor;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the editor's gestures rest on: focus delta between moves, angle change between two-pointer moves. */
@RunWith(RobolectricTestRunner.class)
public class GestureDetectorsTest {

    /** An event with the given pointers at x0,y0,x1,y1,... */
    static MotionEvent event(int action, float... xy) {
        // Coordinates come in x,y pairs, so an odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the pointer at index 1 in a POINTER_DOWN is also
            // id 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both 0, precision is 1, and meta, button, device, edge,
        // source and flag values are zero. Only the action, pointer count, ids and coordinates
        // vary.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static int pointerAction(int action, int index) {
        // Puts the pointer index into the action's index bits. For example, POINTER_DOWN with
        // index 1 becomes 5 | (1 << 8) = 0x105.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void moveReportsFocusDeltaBetweenMovesButNotAcrossPointerChanges() {
        final List<float[]> moves = new ArrayList<>();
        MoveGestureDetector d = new MoveGestureDetector(null, new MoveGestureDetector.SimpleOnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                moves.add(new float[] {detector.getFocusDelta().x, detector.getFocusDelta().y});
                return true;
            }
        });
        d.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 15, 7));
        // a second finger far away moves the focus, but that is no move
        d.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 15, 7, 115, 107));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 25, 7, 125, 127));
        d.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 25, 7, 125, 127));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 25, 7));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 9));

        // Trace: (10,10) to (15,7) gives (5,-3). The second finger shifts the focus to (65,57)
        // with no report. The next focus, (75,67), gives (10,10). The move at (25,7) right after
        // the pointer-up adds nothing. Then (20,9) minus (25,7) gives (-5,2).
        assertEquals(3, moves.size());
        assertEquals(5f, moves.get(0)[0], 1e-4);
        assertEquals(-3f, moves.get(0)[1], 1e-4);
        assertEquals(10f, moves.get(1)[0], 1e-4);
        assertEquals(10f, moves.get(1)[1], 1e-4);
        assertEquals(-5f, moves.get(2)[0], 1e-4);
        assertEquals(2f, moves.get(2)[1], 1e-4);
    }

    @Test
    public void rotateReportsAngleChangeBetweenTwoPointerMoves() {
        final List<Float> turns = new ArrayList<>();
        RotateGestureDetector d = new RotateGestureDetector(null, new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                turns.add(detector.getRotationDegreesDelta());
                return true;
            }
        });
        // Single-finger moves give no rotation. The first angle comes from the two pointers at
        // (0,0) and (100,0), which is 0 degrees.
        d.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5, 0));
        d.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 0, 100, 0));
        // second finger swings up the screen (anticlockwise) by 45 degrees
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 100, -100));
        // across the line where the angle wraps: from 170 to -170 degrees is 20 more
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, -100, -17.6327f));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, -100, 17.6327f));
        // a third finger breaks the two-finger gesture
        d.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), 0, 0, -100, 17.6327f, 50, 50));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 0, 100, 50, 50));

        // From 0 to 45 is 45, and from 45 to 170 is 125. The wrap from 170 to -170 counts as 20.
        // The move with three pointers adds no entry.
        assertEquals(3, turns.size());
        assertEquals(45f, turns.get(0), 1e-3);
        assertEquals(125f, turns.get(1), 1e-3);
        assertEquals(20f, turns.get(2), 1e-3);
    }
}
