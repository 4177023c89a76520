package uk.co.quarator.cbbcgocbbc.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.quarator.cbbcgocbbc.CBBCApplicationTest.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.menu.MainMenuActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** The whack-a-mole clock draws a wedge that covers the share of the engine's time left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ClockViewTest.CountdownEngine.class)
public class ClockViewTest {

    /** The engine's game clock: the time left is what the test last set. */
    @Implements(SubApplicationWrapper.class)
    public static class CountdownEngine {
        static volatile float s_time_left;

        @Implementation protected static float GameTimeRemaining() { return s_time_left; }
    }

    private static int pixel(ClockView clock, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void wedgeShrinksWithTheTimeLeftAndStopsWhilePaused() throws Exception {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        waitFor(() -> menu.getApp() != null);
        CountdownEngine.s_time_left = 6;
        menu.findViewById(R.id.whack_a_mole_play_button).performClick();
        MenuNativeInterface.whackAMoleBrandSelected(0);
        ClockView clock = (ClockView) menu.findViewById(R.id.whack_a_mole_clock_fg);

        // All the time left: the whole face, in green. Points clear of the centre's countdown image.
        waitFor(() -> clock.getWidth() == 48 && Color.alpha(pixel(clock, 38, 24)) != 0);
        assertEquals(0x30b040, pixel(clock, 10, 38) & 0xFFFFFF);

        // Half the time: the wedge ends at 12 o'clock and sweeps back over the left half, in yellow
        CountdownEngine.s_time_left = 3;
        waitFor(() -> Color.alpha(pixel(clock, 38, 24)) == 0);
        assertEquals(0xe0c020, pixel(clock, 10, 38) & 0xFFFFFF);

        // Paused, the clock keeps its time; resumed, a quarter is left
        menu.findViewById(R.id.whack_a_mole_pause_button).performClick();
        CountdownEngine.s_time_left = 1.5f;
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, Color.alpha(pixel(clock, 10, 38)));
        menu.findViewById(R.id.whack_a_mole_pause_resume_button).performClick();
        waitFor(() -> Color.alpha(pixel(clock, 10, 38)) == 0);
        assertNotEquals(0, Color.alpha(pixel(clock, 10, 10)));

        menu.findViewById(R.id.whack_a_mole_pause_button).performClick();
        menu.findViewById(R.id.whack_a_mole_pause_exit_button).performClick();
        controller.pause().stop().destroy();
    }
}
