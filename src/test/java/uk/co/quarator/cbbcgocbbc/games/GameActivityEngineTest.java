/*
 * Tests how GameActivity drives the engine, using shadows in place of the native code. Setting up
 * the activity queues the native game start on the render thread. A latch queued behind that work
 * confirms the start has happened, and then the test checks the start arguments recorded by
 * ShadowSubApplicationWrapper. It also checks that a touch is forwarded to the BasicAndroidApp
 * shadow and that destroying the activity shuts the engine down and clears getApp.
 */
package uk.co.quarator.cbbcgocbbc.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalraria.basicapp.BasicAndroidApp;
import com.jalraria.basicapp.PotentialRenderView;
import com.jalraria.engine.ShadowBasicAndroidApp;
import com.jalraria.engine.ShadowSubApplicationWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper.NativeGameType;

/** Engine glue: a game activity starts its native game on the render thread, feeds it touches, shuts it down. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityEngineTest {

    @Test
    public void gameStartsOnRenderThreadTakesTouchesAndShutsDownOnLeave() throws Exception {
        // The extras CBBCActivity.goToNativeGame builds for a game without overlays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // These are the game type ordinal, the difficulty and the lives, and the native start must
        // receive them in this order.
        intent.putExtra("GameType", NativeGameType.NativeGameType_Deadly60_Cheetah.ordinal());
        intent.putExtra("Difficulty", 2);
        intent.putExtra("RemainingLives", 3);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity activity = controller.get();
        // Lets the main-thread work that setup posted run, so the render-thread work can be
        // queued.
        shadowOf(Looper.getMainLooper()).idle();

        // Work queued on the render thread runs in order, so this runs after setupApp's work.
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(done::countDown);
        // A 5 s timeout fails the test if the render thread never reaches the latch.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        PotentialRenderView view = (PotentialRenderView) activity.findViewById(R.id.potentialRenderView);
        assertTrue(view.getWidth() > 0);
        // The native start gets the intent values followed by the view's measured width and
        // height, so it runs only after layout has given the view a size, as the assertion above
        // checks.
        assertArrayEquals(new int[] { NativeGameType.NativeGameType_Deadly60_Cheetah.ordinal(), 2, 3,
                view.getMeasuredWidth(), view.getMeasuredHeight() }, ShadowSubApplicationWrapper.s_last_native_game);
        BasicAndroidApp app = activity.getApp();
        assertNotNull(app);

        long now = SystemClock.uptimeMillis();
        // A single down at (30, 40). The shadow records it as {30, 40, 0}.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        ShadowBasicAndroidApp engine = Shadow.extract(app);
        assertArrayEquals(new int[] { 30, 40, 0 }, engine.m_last_touch_down);

        // Taking the lifecycle through destroy must shut the engine down and leave getApp
        // returning null.
        controller.pause().stop().destroy();
        assertTrue(engine.m_shut_down);
        assertNull(activity.getApp());
    }
}
