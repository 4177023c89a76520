/*
 * Tests GameActivity's overlays: pause, confirmations, help steps, audio toggle, score, time and
 * distance displays, and tilt. Each game is opened the way the menus open it, by calling
 * CBBCActivity's navigation methods through reflection. The test then calls GameNativeInterface
 * where the engine would. The Engine shadow records each call the screen makes into
 * SubApplicationWrapper in a shared list that every open clears first, so the assertions compare
 * the exact order of calls. Buttons are found by their visible text, and each navigation is
 * checked by consuming the next started intent.
 */
package uk.co.quarator.cbbcgocbbc.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper.NativeGameType;
import uk.co.quarator.cbbcgocbbc.dumpingground.DumpingGroundMenuActivity;
import uk.co.quarator.cbbcgocbbc.menu.MainMenuActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** In a game, the test playing the engine: overlays, pause, help, sound, displays, tilt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreensTest.Engine.class)
public class GameScreensTest {

    /** Records the calls the game screen makes into the engine. */
    @Implements(SubApplicationWrapper.class)
    public static class Engine {
        /**
         * A CopyOnWriteArrayList, because the tilt check polls this list from the test thread
         * while calls may be added on another thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<String>();

        @Implementation protected static void PauseGame() { calls.add("pause"); }
        @Implementation protected static void ResumeGame() { calls.add("resume"); }
        @Implementation protected static void GameIntroFinished() { calls.add("intro done"); }
        /**
         * Records the three axes as one string of Java float texts, so a negated zero shows as
         * "-0.0".
         */
        @Implementation protected static void OnAccelerate(float x, float y, float z) { calls.add(x + " " + y + " " + z); }
    }

    /** Opens a game as the menus do, through CBBCActivity's goToNativeGame or goToMicroGames. */
    private static GameActivity open(String method, Object... args) throws Exception {
        // Clearing here means each test's assertions see only the calls made after its game
        // opened.
        Engine.calls.clear();
        CBBCActivity menu = Robolectric.buildActivity(CBBCActivity.class).setup().get();
        // Every declared method with this name is invoked with the same arguments, so the
        // arguments must suit each such method or invoke throws.
        for (Method go : CBBCActivity.class.getDeclaredMethods()) {
            if (go.getName().equals(method)) {
                // Lets the call reach the method whatever its access.
                go.setAccessible(true);
                go.invoke(menu, args);
            }
        }
        // The game is built from the intent the navigation method started, so it gets the same
        // extras the menus would pass.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next()).setup().get();
        // Stands in for the engine reporting that loading is done, which the overlays rely on.
        GameNativeInterface.onLoadComplete();
        return game;
    }

    private static GameActivity dumpingGround() throws Exception {
        return open("goToNativeGame", NativeGameType.NativeGameType_ChaosManagementDumpingGround, 0, 1);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Button button(View view, String text) {
        // isShown also requires every ancestor to be visible, so buttons with the same text on
        // hidden overlays are skipped. The search is depth-first and returns the first match.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(Activity activity, String text) {
        // The button's text is the assertion message, so a failure names the button.
        assertTrue(text, button(activity.getWindow().getDecorView(), text).performClick());
    }

    private static void press(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void pauseContinueRestartMenuAndHome() throws Exception {
        GameActivity game = dumpingGround();
        press(game, R.id.pause_button);
        // Pausing takes the pause button out of the view hierarchy, and Continue restores it as
        // visible.
        assertNull(game.findViewById(R.id.pause_button));
        press(game, "Continue");
        assertEquals(View.VISIBLE, game.findViewById(R.id.pause_button).getVisibility());
        // The engine sees exactly one pause followed by one resume.
        assertEquals("[pause, resume]", Engine.calls.toString());

        press(game, R.id.pause_button);
        // Restart and Home each ask for confirmation, and answering No or No, stay closes the
        // question without starting an activity.
        press(game, "Restart");
        press(game, "No");
        press(game, "Home");
        press(game, "No, stay");
        assertEquals(View.GONE, game.findViewById(R.id.exit_popup).getVisibility());
        assertNull(next());
        press(game, "Restart");
        press(game, "Yes, restart");
        // A confirmed restart starts a new GameActivity.
        assertEquals(GameActivity.class.getName(), screen(next()));
        press(game, "Home");
        press(game, "Yes, leave");
        // Leaving from a Dumping Ground game returns to its level menu, and Levels does the same.
        assertEquals(DumpingGroundMenuActivity.class.getName(), screen(next()));
        press(game, "Levels");
        assertEquals(DumpingGroundMenuActivity.class.getName(), screen(next()));

        GameActivity micro = open("goToMicroGames", null, new ArrayList<Object>(), 3, 0, 0, 0);
        press(micro, R.id.pause_button);
        press(micro, "Home");
        press(micro, "Yes, leave");
        Intent menu = next();
        assertEquals(MainMenuActivity.class.getName(), screen(menu));
        // Leaving a micro game goes to the main menu, with a StartupMode extra that opens it at
        // the micro games menu.
        assertEquals(MainMenuActivity.StartupMode.StartupMode_MicroManiaMenu.ordinal(), menu.getIntExtra("StartupMode", -1));
    }

    @Test
    public void helpPlaysTheStepsAndTellsTheGameWhenDone() throws Exception {
        GameActivity game = dumpingGround();
        press(game, R.id.pause_button);
        press(game, "Help");
        // Help opens at step 1. Skip moves on one step, turning step 2's image on and step 1's
        // off.
        assertEquals(R.drawable.dumpingground_steps_1_on, image(game, R.id.instructions_step_button_1));
        press(game, R.id.instructions_skip_button);
        assertEquals(R.drawable.dumpingground_steps_2_on, image(game, R.id.instructions_step_button_2));
        assertEquals(R.drawable.dumpingground_steps_1_off, image(game, R.id.instructions_step_button_1));
        press(game, R.id.instructions_step_button_3);
        assertEquals(R.drawable.dumpingground_instructionstext_3, image(game, R.id.instructions_text));
        // On the last step the skip button shows the okay image, and pressing it closes help.
        assertEquals(R.drawable.dumpingground_button_okay, image(game, R.id.instructions_skip_button));
        press(game, R.id.instructions_skip_button);
        assertNull(game.findViewById(R.id.video_view));

        press(game, "Help");
        press(game, R.id.instructions_step_button_1);
        // Going back to step 1 brings back the next image on the skip button.
        assertEquals(R.drawable.dumpingground_button_next, image(game, R.id.instructions_skip_button));
        press(game, "Close");
        assertNull(game.findViewById(R.id.video_view));
        // Each close of help, by okay or by Close, reports the intro as finished once, and
        // reopening help from the pause overlay sends no further pause.
        assertEquals("[pause, intro done, intro done]", Engine.calls.toString());
    }

    @Test
    public void soundScoreTimeDistanceAndTilt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer so the game has a sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        // Seeds a best of 10, so a score of 10 does not count as a new high score and 11 does.
        MenuNativeInterface.saveIntForCurrentProfile("DumpingGround_CM_Level1Score", 10);
        GameActivity game = dumpingGround();
        TextView label = (TextView) game.findViewById(R.id.score_label);
        GameNativeInterface.updateScoreDisplay(10);
        assertEquals(View.GONE, game.findViewById(R.id.new_high_score).getVisibility());
        GameNativeInterface.updateScoreDisplay(11);
        assertEquals("11", label.getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.new_high_score).getVisibility());
        GameNativeInterface.updateTimeDisplay(125);
        // 125 s is shown as 2:05, two whole minutes and a five-second remainder padded to two
        // digits. The same label also shows score and distance.
        assertEquals("Time: 2:05", label.getText().toString());
        GameNativeInterface.updateDistanceDisplay(42);
        assertEquals("42m", label.getText().toString());

        press(game, R.id.pause_button);
        assertEquals(R.drawable.dumpingground_button_audio_on, image(game, R.id.toggle_audio_button));
        press(game, R.id.toggle_audio_button);
        // The audio toggle writes "false" or "true" to the profile's SoundOn value and swaps the
        // button image to match.
        assertEquals("false", MenuNativeInterface.loadSavedValue(MenuNativeInterface.getActiveProfile(), "SoundOn"));
        assertEquals(R.drawable.dumpingground_button_audio_off, image(game, R.id.toggle_audio_button));
        press(game, R.id.toggle_audio_button);
        assertEquals("true", MenuNativeInterface.loadSavedValue(MenuNativeInterface.getActiveProfile(), "SoundOn"));
        press(game, "Continue");

        // Cleared so that only the tilt call remains to be checked.
        Engine.calls.clear();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0f, 9.81f, 0f }).build());
        // Polls for up to 3 s, because the engine call arrives asynchronously after the sensor
        // event.
        for (long end = System.currentTimeMillis() + 3000; Engine.calls.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // A full g on the device's y axis reaches the engine as 1.0 on its first axis, and the
        // device's zero x comes second as -0.0, negated.
        assertEquals("[1.0 -0.0 0.0]", Engine.calls.toString());
    }
}
