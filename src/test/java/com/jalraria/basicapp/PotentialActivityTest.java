/*
 * Tests PotentialActivity and PotentialRenderView under Robolectric. The first test checks that
 * resume and pause move the static running count up and down by one, and that a second shutdownApp
 * call leaves the engine shut down and the app cleared. The second test checks that touches reach
 * the engine, read back through ShadowBasicAndroidApp, with y measured up from the view's bottom
 * edge.
 */
package com.jalraria.basicapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.jalraria.engine.ShadowBasicAndroidApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The engine's activity base and render view: resume count, repeated shutdown, touches as the menu gets them. */
@RunWith(RobolectricTestRunner.class)
public class PotentialActivityTest {

    @Test
    public void countsResumedActivitiesAndCopesWithSecondShutdown() {
        ActivityController<PotentialActivity> controller = Robolectric.buildActivity(PotentialActivity.class).create().start();
        PotentialActivity activity = controller.get();
        // s_running_cnt is static and shared by every activity, so it is compared with its own
        // earlier value rather than with a fixed number.
        int before = PotentialActivity.s_running_cnt;
        controller.resume();
        assertEquals(before + 1, PotentialActivity.s_running_cnt);
        controller.pause();
        assertEquals(before, PotentialActivity.s_running_cnt);

        BasicAndroidApp app = new BasicAndroidApp(1);
        activity.setApp(app);
        activity.shutdownApp();
        // The second call must not throw, and it must not undo the first call's shutdown.
        activity.shutdownApp();
        assertTrue(((ShadowBasicAndroidApp) Shadow.extract(app)).m_shut_down);
        assertNull(activity.getApp());
    }

    @Test
    public void menuTouchIsMeasuredFromBottomAndSecondFingerComesAlone() {
        PotentialActivity activity = Robolectric.buildActivity(PotentialActivity.class).setup().get();
        PotentialRenderView view = new PotentialRenderView(activity);
        activity.setContentView(view);
        activity.setGLView(view);
        // The view is laid out at exactly 100 by 200, so the flipped y is 200 − y: a touch at y 40
        // reaches the engine as 160.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        BasicAndroidApp app = new BasicAndroidApp(2);
        activity.setApp(app);
        ShadowBasicAndroidApp engine = Shadow.extract(app);

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertArrayEquals(new int[] { 30, 160, 0 }, engine.m_last_touch_down);

        // The first of two fingers goes down again: only that finger is handed on.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 70;
        at[1].y = 80;
        // No pointer index is packed into the action, so index 0 is the one going down: finger 0
        // at (10, 20) is passed on as (10, 180), and finger 1 is left out.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertArrayEquals(new int[] { 10, 180, 0 }, engine.m_last_touch_down);
    }
}
