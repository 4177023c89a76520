/*
 * Plays a Micro Mania run under Robolectric. The run is started through CBBCActivity's private
 * goToMicroGames; the test then acts as the engine with GameNativeInterface calls and follows each
 * screen the app starts. Robolectric only records started activities, so each step takes the next
 * intent with next, which idles the main looper and polls until an intent appears or a time limit
 * passes. open then builds that screen. The run's state travels from screen to screen in intent
 * extras such as RemainingNativeGames, Scores, Difficulty, RemainingLives and BestScore, and the
 * tests check these along with the popups' images and text.
 */
package uk.co.quarator.cbbcgocbbc.microgames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper.NativeGameType;
import uk.co.quarator.cbbcgocbbc.games.GameActivity;
import uk.co.quarator.cbbcgocbbc.games.GameNativeInterface;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** A Micro Mania run; the test plays the engine through GameNativeInterface. */
@RunWith(RobolectricTestRunner.class)
public class MicroManiaRunTest {

    /**
     * Indexed by ordinal, so GAMES.get(n) turns a GameType extra back into its enum, and
     * subList(2, 6) queues the games with ordinals 2 to 5.
     */
    private static final List<NativeGameType> GAMES = Arrays.asList(NativeGameType.values());

    /** Starts a run as the Micro Mania menu does. */
    private static Intent run(List<NativeGameType> games, int lives, int score, int best) throws Exception {
        // The method is private, so it is reached by reflection and invoked on a freshly set-up
        // CBBCActivity. A null games list queues every game, as the first test's counts show.
        Method go = CBBCActivity.class.getDeclaredMethod("goToMicroGames",
                ArrayList.class, ArrayList.class, int.class, int.class, int.class, int.class);
        go.setAccessible(true);
        go.invoke(Robolectric.buildActivity(CBBCActivity.class).setup().get(),
                games == null ? null : new ArrayList<>(games), new ArrayList<>(), lives, score, best, 0);
        // The first game is started during the call, so one check without waiting is enough.
        return next(0);
    }

    /** The next screen started, waiting up to ms for the timers that lead to it. */
    private static Intent next(long ms) throws InterruptedException {
        // Idles, then polls every 50 ms; the loop returns null only once the time limit has
        // passed, and next(0) still checks at least once.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null || System.currentTimeMillis() > end) {
                return intent;
            }
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails as soon as the app starts a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        // The resource id the ImageView's drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void microphone(boolean present) {
        // Sets whether the device reports a microphone; without one the FireLondon game is left
        // out of the queue.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, present);
    }

    @Test
    public void aRunQueuesEveryGameAndAWinAddsItsScoreThenMovesOn() throws Exception {
        microphone(false);
        // With no microphone, 18 games remain after the first.
        ArrayList<?> noMic = run(null, 3, 0, 7).getIntegerArrayListExtra("RemainingNativeGames");
        assertEquals(18, noMic.size());
        assertFalse(noMic.contains(NativeGameType.NativeGameType_HorribleHistories_FireLondon));

        microphone(true);
        Intent first = run(null, 3, 0, 7);
        ArrayList<?> rest = first.getIntegerArrayListExtra("RemainingNativeGames");
        HashSet<Object> queued = new HashSet<Object>(rest);
        // With a microphone, the first game plus the remaining queue give 20 distinct games.
        queued.add(GAMES.get(first.getIntExtra("GameType", -1)));
        assertEquals(20, queued.size());

        GameActivity game = open(GameActivity.class, first);
        GameNativeInterface.onLoadComplete();
        // A win worth 5 shows the success tick and a total of 5; after the timer, the next game is
        // the queue's head, with scores [5] and 18 left.
        GameNativeInterface.onMicroGameComplete(false, 5);
        assertEquals(R.drawable.micromania_success_tick, image(game, R.id.tick_view));
        assertEquals("5", text(game, R.id.total_score));

        Intent second = next(5000);
        assertEquals(rest.get(0), GAMES.get(open(GameActivity.class, second).getIntent().getIntExtra("GameType", -1)));
        assertArrayEquals(new int[] { 5 }, second.getIntArrayExtra("Scores"));
        assertEquals(18, second.getIntegerArrayListExtra("RemainingNativeGames").size());
    }

    @Test
    public void afterEachSetOfFourTheSpeedUpLeadsToTheNextGameOneLevelHarder() throws Exception {
        // Queues ordinals 2 to 18 with a starting score of 10; a single win worth 1 leads to the
        // speed-up screen instead of the next game.
        open(GameActivity.class, run(GAMES.subList(2, 19), 3, 10, 0));
        GameNativeInterface.onMicroGameComplete(false, 1);

        SpeedUpActivity speedUp = open(SpeedUpActivity.class, next(5000));
        HashSet<Integer> frames = new HashSet<Integer>();
        Intent after = null;
        // Samples the speed-up image at each 50 ms step until the next screen starts, collecting
        // the animation's four frames.
        for (long end = System.currentTimeMillis() + 5000; after == null && System.currentTimeMillis() < end; ) {
            frames.add(image(speedUp, R.id.faster_image));
            after = next(50);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.micromania_faster_00, R.drawable.micromania_faster_01,
                R.drawable.micromania_faster_02, R.drawable.micromania_faster_03)), frames);
        // The next game is ordinal 3, the second in the queue, played at difficulty 1 with scores
        // [10 + 1] = [11].
        assertEquals(GAMES.get(3).ordinal(), open(GameActivity.class, after).getIntent().getIntExtra("GameType", -1));
        assertEquals(1, after.getIntExtra("Difficulty", 0));
        assertArrayEquals(new int[] { 11 }, after.getIntArrayExtra("Scores"));
    }

    @Test
    public void aPausedResultWaitsForResumeAndALeftSpeedUpStartsNoGame() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, run(GAMES.subList(2, 6), 3, 0, 0)).setup();
        GameNativeInterface.onMicroGameComplete(false, 1);
        // Pausing right after the result means no screen starts within 3.5 s; after resume, the
        // next game starts within 5 s.
        game.pause();
        assertNull(next(3500));
        game.resume();
        assertEquals(GameActivity.class.getName(), next(5000).getComponent().getClassName());

        ActivityController<SpeedUpActivity> speedUp = Robolectric.buildActivity(SpeedUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpeedUpActivity.class).putExtra("Scores", new int[] { 4 })
                        .putIntegerArrayListExtra("AllNativeGames", new ArrayList<Integer>())).setup();
        // A speed-up screen that is finished and taken through destroy right after setup starts no
        // game within 3 s.
        speedUp.get().finish();
        speedUp.pause().stop().destroy();
        assertNull(next(3000));
    }

    @Test
    public void deathsCostLivesAndTheLastEndsTheRunKeepsTheBestAndPlayAgainStartsAfresh() throws Exception {
        // Starts with 2 lives, score 4 and best 7; a death worth 2 shows the one-life header and
        // the fail character.
        GameActivity game = open(GameActivity.class, run(GAMES.subList(2, 6), 2, 4, 7));
        GameNativeInterface.onMicroGameComplete(true, 2);
        assertEquals(R.drawable.micromania_popup_1lives, image(game, R.id.microgame_popup_header));
        assertEquals(R.drawable.micromania_character_d60_fail, image(game, R.id.microgame_popup_char));

        GameActivity last = open(GameActivity.class, next(5000));
        // The last death ends the run at 4 + 2 + 3 = 9, which beats 7, so the high-score header
        // and rosetta show and 9 is saved under "MicroMania_BestScore".
        GameNativeInterface.onMicroGameComplete(true, 3);
        assertEquals("9", text(last, R.id.best_score));
        assertEquals(R.drawable.whackattack_new_high_score_header, image(last, R.id.microgame_popup_header));
        assertEquals(View.VISIBLE, last.findViewById(R.id.rosetta).getVisibility());
        assertEquals(9, MenuNativeInterface.loadSavedIntForCurrentProfile("MicroMania_BestScore", 0));

        // Play again starts a new run straight away, with 3 lives and scores [0], and carries the
        // best of 9.
        assertTrue(last.findViewById(R.id.microgame_play_button).performClick());
        Intent again = next(0);
        assertEquals(3, open(GameActivity.class, again).getIntent().getIntExtra("RemainingLives", 0));
        assertArrayEquals(new int[] { 0 }, again.getIntArrayExtra("Scores"));
        assertEquals(9, again.getIntExtra("BestScore", 0));
    }
}
