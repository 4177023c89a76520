/*
 * Drives the Dumping Ground menu, GameActivity and EndOfGameActivity through Robolectric, with the
 * test calling GameNativeInterface where the engine would. Each screen is opened from the intent
 * the previous one started, so a wrong navigation fails at that step. saved reads the per-profile
 * ints that hold each level's best score and unlock flag, and a missing key reads as 0.
 */
package uk.co.quarator.cbbcgocbbc.dumpingground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.games.GameActivity;
import uk.co.quarator.cbbcgocbbc.games.GameNativeInterface;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** The Dumping Ground menu, a level (the test plays the engine) and the end of game. */
@RunWith(RobolectricTestRunner.class)
public class DumpingGroundTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent's target is checked before building, so a screen that opens the wrong
        // activity fails with a clear mismatch.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next() {
        // Consumes the next recorded start, so each call returns a different intent, or null once
        // none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        // Compares the resource id the shown drawable was built from, not its pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int saved(String key) {
        return MenuNativeInterface.loadSavedIntForCurrentProfile(key, 0);
    }

    /**
     * Builds the extras the end-of-game screen reads: a one-element score array, the level index
     * as Difficulty (0 is level 1) and the previous best.
     */
    private static EndOfGameActivity endOfGame(int level, int score, int best) {
        return open(EndOfGameActivity.class, new Intent(RuntimeEnvironment.getApplication(), EndOfGameActivity.class)
                .putExtra("Scores", new int[] { score }).putExtra("Difficulty", level).putExtra("BestScore", best));
    }

    @Test
    public void theMenuShowsBestsAndLocksAndAPlayedLevelEndsInItsScoreWhichUnlocksTheNext() {
        // Seeds a best of 8 for level 1, which the menu shows and which the score of 12 below must
        // beat.
        MenuNativeInterface.saveIntForCurrentProfile("DumpingGround_CM_Level1Score", 8);
        DumpingGroundMenuActivity menu = open(DumpingGroundMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DumpingGroundMenuActivity.class));
        assertEquals("8", text(menu, R.id.level_1_best_score_label));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.level_2_locked_view).getVisibility());

        assertTrue(menu.findViewById(R.id.level_2_button).performClick());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.locked_popup).getVisibility());
        assertEquals(R.drawable.dumpingground_popup_map2locked, image(menu, R.id.locked_popup_bg));
        // A locked level only shows its popup and starts no activity.
        assertNull(next());

        assertTrue(menu.findViewById(R.id.level_1_button).performClick());
        GameActivity game = open(GameActivity.class, next());
        GameNativeInterface.onLoadComplete();
        assertEquals("0", text(game, R.id.score_label));

        // 12 beats the seeded 8, so it is saved as the new best and it unlocks level 2.
        GameNativeInterface.onMainGameComplete(new int[] { 12 });
        EndOfGameActivity end = open(EndOfGameActivity.class, next());
        assertEquals("12", text(end, R.id.score_text));
        assertEquals("YOUR BEST CORRIDOR CHAOS SCORE: 12", text(end, R.id.best_score_text));
        assertEquals(12, saved("DumpingGround_CM_Level1Score"));
        assertEquals(1, saved("DumpingGround_CM_Level2Unlocked"));
        // The level 2 map changes only after a second of delayed main-looper work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.dumpingground_map2, image(end, R.id.level_2_button));

        assertTrue(end.findViewById(R.id.level_2_button).performClick());
        // The level 2 button passes Difficulty 1, because level indices start at 0.
        assertEquals(1, open(GameActivity.class, next()).getIntent().getIntExtra("Difficulty", 0));
    }

    @Test
    public void levelsUnlockOnlyFromTheLevelBeforeAtItsMark() {
        // A score of 9 on level 1 unlocks nothing, and 30 on level 3 saves that level's best but
        // unlocks no level.
        endOfGame(0, 9, 0);
        endOfGame(2, 30, 0);
        assertEquals(0, saved("DumpingGround_CM_Level2Unlocked"));
        assertEquals(0, saved("DumpingGround_CM_Level3Unlocked"));
        assertEquals(30, saved("DumpingGround_CM_Level3Score"));

        // 14 is below the passed best of 20, so the text shows 20 and no level 2 score is saved.
        // 14 still unlocks level 3.
        EndOfGameActivity worse = endOfGame(1, 14, 20);
        assertEquals("YOUR BEST TOTAL TIP-TOE SCORE: 20", text(worse, R.id.best_score_text));
        assertEquals(0, saved("DumpingGround_CM_Level2Score"));
        assertEquals(1, saved("DumpingGround_CM_Level3Unlocked"));
    }
}
