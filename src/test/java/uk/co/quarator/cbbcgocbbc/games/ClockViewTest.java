package uk.co.quarator.cbbcgocbbc.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.quarator.cbbcgocbbc.R;

/** J18: the clock from its layout draws a wedge that covers the share of time left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockViewTest {

    private static ClockView findClock(View view) {
        if (view instanceof ClockView) {
            return (ClockView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ClockView clock = findClock(group.getChildAt(i));
                if (clock != null) {
                    return clock;
                }
            }
        }
        return null;
    }

    private static Bitmap draw(ClockView clock, float max, float time) {
        clock.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        clock.layout(0, 0, clock.getMeasuredWidth(), clock.getMeasuredHeight());
        clock.SetMaxTime(max);
        clock.UpdateTime(time);
        Bitmap bitmap = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void halfTimeColoursHalfTheFace() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.micro_game_gameplay, null);
        ClockView clock = findClock(root);
        Bitmap bitmap = draw(clock, 6, 3);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        assertEquals(64, w);

        // The wedge ends at 12 o'clock and sweeps back 180 degrees: the left half is coloured.
        assertNotEquals(0, Color.alpha(bitmap.getPixel(w / 4, h / 2)));
        assertEquals(0, Color.alpha(bitmap.getPixel(3 * w / 4, h / 2)));
        // At half time the yellow face is drawn opaque.
        int left = bitmap.getPixel(w / 4, h / 2);
        assertEquals(0xe0, Color.red(left));
        assertEquals(0xc0, Color.green(left));
    }

    @Test
    public void noTimeSetDrawsNothing() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.micro_game_gameplay, null);
        Bitmap bitmap = draw(findClock(root), 0, 3);
        assertEquals(0, Color.alpha(bitmap.getPixel(16, 32)));
        assertEquals(0, Color.alpha(bitmap.getPixel(48, 32)));
    }
}
