/*
 * Base activity for the app's screens. It reads the game session state that screens pass to each
 * other as intent extras, keeps the music and sound-effect players in step with the saved sound
 * setting and with pause and screen changes, and moves to the next screen. Each goTo method shuts
 * down the running native side, packs a Bundle whose keys match the ones onCreate reads, and hands
 * it to goToScreen. goToScreen starts the target activity and, when history is cleared, finishes
 * this one. A micro-game run goes through goToMicroGames, which builds or continues a queue of
 * game types, sends the first entry to the game screen and forwards the rest as
 * RemainingNativeGames.
 */
package uk.co.quarator.cbbcgocbbc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalraria.basicapp.PotentialActivity;

import java.util.ArrayList;
import java.util.Random;

import uk.co.quarator.cbbcgocbbc.games.GameActivity;
import uk.co.quarator.cbbcgocbbc.menu.KillSwitchActivity;
import uk.co.quarator.cbbcgocbbc.menu.MainMenuActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;
import uk.co.quarator.cbbcgocbbc.microgames.SpeedUpActivity;

/**
 * Subclasses read the session fields filled in onCreate, call playMusic and playSound for audio,
 * and call a goTo method to leave the screen.
 */
public class CBBCActivity extends PotentialActivity {

    /**
     * Looping background track; null when nothing is playing or the last playMusic setup failed.
     */
    protected MediaPlayer m_Music;
    /**
     * Sound-effect players still preparing or playing; each one removes itself from the list in
     * its completion listener.
     */
    protected ArrayList<MediaPlayer> m_SoundEffects;
    /**
     * Filled from intent extras in onCreate; defaults to 0 when the launching intent had no value.
     */
    protected int m_RemainingLives;
    /**
     * A single-element array holding the running total, as packed by the micro-game methods; null
     * when the intent had no Scores extra.
     */
    protected int[] m_Scores;
    protected int m_BestScore;
    protected int m_Difficulty;
    /**
     * Queue of game types still to play in this run, handed on by the previous screen; null when
     * the extra was absent.
     */
    protected ArrayList m_RemainingNativeGames;
    /**
     * Full list for the run, handed on unchanged between screens; null when absent.
     */
    protected ArrayList m_AllNativeGames;

    /**
     * When true, goToMicroGames discards a freshly built queue and plays three consecutive entries
     * of k_debug_games instead.
     */
    public boolean m_debug_set_microgames = false;
    public boolean m_debug_soak_test_microgames = false;
    /**
     * Fixed list that the debug override walks through in order, wrapping at the end.
     */
    final SubApplicationWrapper.NativeGameType k_debug_games[] =
            {
                    SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_WipeSnow,
                    SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Mud,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_HawkDuck,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_Run,
                    SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_SliceCake,
                    SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Vikings,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_Cheetah,
                    SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Silhouettes,
                    SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Restack,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_FeedLion,
                    SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Sorting,
                    SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Tilt,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_AvoidObstacles,
                    SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Plane,
                    SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Balloons,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_FindWolfbloods,
                    SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Castle,
                    SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Shake,
                    SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_LineDrawing,
            };
    /**
     * Static, so the position in k_debug_games carries over between activity instances in the same
     * process.
     */
    static int s_debug_game_ix= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise sound effects array
        m_SoundEffects = new ArrayList<MediaPlayer>();

        // Zero selects no animation style, so this window opens and closes without a transition
        // animation.
        getWindow().setWindowAnimations(0);

        // Populate member vars from incoming params
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Missing int extras fall back to 0, and missing array or list extras come back as null,
        // so subclasses must handle null m_Scores and game lists.
        m_RemainingLives = getIntent().getIntExtra("RemainingLives", 0);
        m_Scores = getIntent().getIntArrayExtra("Scores");
        m_BestScore = getIntent().getIntExtra("BestScore", 0);
        m_Difficulty = getIntent().getIntExtra("Difficulty", 0);
        m_AllNativeGames = getIntent().getIntegerArrayListExtra("AllNativeGames");
        m_RemainingNativeGames = getIntent().getIntegerArrayListExtra("RemainingNativeGames");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so the application always points at the screen that came to
        // the front last.
        getCBBCApplication().setCurrentActivity(this);

        // The application-level resume hook runs only while s_running_cnt is positive.
        if (s_running_cnt > 0)
            CBBCApplication.onResume();

        // Both checks must pass. Resuming while the screen is off, or while the application still
        // reports paused, leaves the audio muted.
        if (!CBBCApplication.isPaused() && CBBCApplication.isScreenOn()) {
            CBBCApplication.onUnMuteMP();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The inverse of the onResume check: the application pause hook runs only when
        // s_running_cnt is zero or below.
        if (s_running_cnt <=0)
        CBBCApplication.onPause();

        // Muting depends on the application's paused state after the hook above, not merely on
        // this activity pausing.
        if (CBBCApplication.isPaused()) {
            CBBCApplication.onMuteMP();
        }
    }

    @Override
    public void onScreenOn() {
        super.onScreenOn();

        getCBBCApplication().onScreenOn();

        // Turning the screen back on unmutes only when the application is not paused, so a paused
        // game stays silent.
        if (!CBBCApplication.isPaused() && CBBCApplication.isScreenOn()) {
            CBBCApplication.onUnMuteMP();
        }
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();

        getCBBCApplication().onScreenOff();
        // Muted without any check, unlike the unmute paths, which look at paused and screen state
        // first.
        CBBCApplication.onMuteMP();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    protected CBBCApplication getCBBCApplication() {
        // Assumes the process's Application object is a CBBCApplication; any other type makes this
        // cast throw ClassCastException.
        return (CBBCApplication)getApplication();
    }

    protected SharedPreferences getAppPrefs() {
        return getCBBCApplication().getAppPrefs();
    }

    protected ViewGroup getRootView() {
        View root_view = findViewById(android.R.id.content);
        // android.R.id.content is the frame that holds the view passed to setContentView, so its
        // first child is the subclass's own layout. getChildAt returns null when no content view
        // has been set yet.
        View actual_root = ((ViewGroup)root_view).getChildAt(0);
        return (ViewGroup) actual_root;
    }

    protected void goToScreen(Class<?> activity, boolean clear_history) {
        // Same as the three-argument form, with no extras added to the intent.
        goToScreen(activity, clear_history, null);
    }

    protected void goToScreen(Class<?> activity, boolean clear_history, Bundle data) {

        Log.d("MicroMania", "goToScreen " + activity.getName() + " - entered");

        // Tidy up the native side if requested
        if (clear_history) {
            // Leaving with history cleared tears down both the Java side and the native side
            // before the next screen starts.
            shutdownApp();
            SubApplicationWrapper.shutdownApp();
        }

        // Build the intent to launch the next activity
        Intent newIntent = new Intent(getApplicationContext(), activity);
        if (data != null) {
            newIntent.putExtras(data);
        }
        if (clear_history) {
            // CLEAR_TOP removes any activities above an existing instance of the target in the
            // task, instead of stacking a second copy on top.
            newIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Make sure Java does a GC to clear up any unused memory prior to going to the next activity
        System.gc();

        // Start the next activity
        startActivity(newIntent);

        // Tidy up this activity if requested
        if (clear_history)
        {
            // Finishing after startActivity takes this screen off the back stack, so Back cannot
            // return to it. Without clear_history this screen stays underneath the new one.
            finish();
        }

        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
        Log.d("MicroMania", "goToScreen " + activity.getName() + " - complete");
    }

    protected void goToPreviousScreen() {
        // Finishing reveals whatever activity sits beneath this one in the back stack.
        finish();
    }

    protected void goToMainMenu() {
        shutdownApp();
        SubApplicationWrapper.shutdownApp();
        // Because clear_history is true, goToScreen runs both shutdown calls again and then
        // finishes this activity.
        goToScreen(MainMenuActivity.class, true);
    }

    protected void goToKillSwitch() {
        shutdownApp();
        SubApplicationWrapper.shutdownApp();
        goToScreen(KillSwitchActivity.class, true);
    }

    protected void goToSelfiesMenu() {
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        // Save last use time
        MenuNativeInterface.saveLastUseTime();

        // Pass startup mode
        Bundle bundle = new Bundle();
        // The enum travels as its ordinal, so the receiver must map it back through the same
        // StartupMode order; reordering the enum changes what every sent value means.
        bundle.putInt("StartupMode", MainMenuActivity.StartupMode.StartupMode_SelfiesMenu.ordinal());
        goToScreen(MainMenuActivity.class, true, bundle);
    }

    protected void goToSelfiesCamera() {
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        // Save last use time
        MenuNativeInterface.saveLastUseTime();

        // Pass startup mode and camera mode
        Bundle bundle = new Bundle();
        bundle.putInt("StartupMode", MainMenuActivity.StartupMode.StartupMode_Camera.ordinal());
        // Only the camera path adds CameraMode; the menu paths send StartupMode alone.
        bundle.putInt("CameraMode", MainMenuActivity.CameraMode.CameraMode_Selfies.ordinal());
        goToScreen(MainMenuActivity.class, true, bundle);
    }

    protected void goToMicroManiaMenu() {
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        // Pass startup mode
        Bundle bundle = new Bundle();
        bundle.putInt("StartupMode", MainMenuActivity.StartupMode.StartupMode_MicroManiaMenu.ordinal());
        goToScreen(MainMenuActivity.class, true, bundle);
    }

    protected void goToNativeGame(SubApplicationWrapper.NativeGameType gameType, int level, int lives) {
        // Shut down the running app
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        // Pass the params required to activate the relevant sub-app
        Bundle bundle = new Bundle();
        bundle.putInt("GameType", gameType.ordinal());
        bundle.putInt("Difficulty", level);
        bundle.putInt("RemainingLives", lives);

        int overlay = 0;
        int pause_overlay = 0;
        int intro_movie_overlay = 0;

        Class<?> activityToDisplay = GameActivity.class;
        // Only the type listed here gets overlays, instruction assets and a best score. Any other
        // gameType still goes to GameActivity, but with just GameType, Difficulty and
        // RemainingLives in the bundle.
        switch (gameType) {
            case NativeGameType_ChaosManagementDumpingGround:
                overlay = R.layout.dumping_ground_gameplay_view;
                pause_overlay = R.layout.dumping_ground_pause_view;
                intro_movie_overlay = R.layout.dumping_ground_instructions_popup;
                bundle.putInt("GameplayOverlay", overlay);
                bundle.putInt("PauseOverlay", pause_overlay);
                bundle.putInt("IntroMovieOverlay", intro_movie_overlay);
                bundle.putString("Typeface", "fonts/KOMTXTB.ttf");

                // Instructions popup videos, texts and step graphics
                bundle.putInt("InstructionsOverlayLayout", R.layout.dumping_ground_instructions_popup);
                // The three instruction arrays that follow use the same three-step count: three
                // videos, three text drawables and three off/on step pairs.
                bundle.putStringArray("InstructionsVideoNames", new String[]{
                        "dumpingground_instructions_msneak_1",
                        "dumpingground_instructions_msneak_2",
                        "dumpingground_instructions_msneak_3",
                });
                bundle.putIntArray("InstructionsTextNames",
                        new int[] {
                            R.drawable.dumpingground_instructionstext_1,
                            R.drawable.dumpingground_instructionstext_2,
                            R.drawable.dumpingground_instructionstext_3,
                        });
                // Each step has two drawables, off then on, so step n sits at indexes 2n-2 and
                // 2n-1; for example, step 2 uses indexes 2 and 3.
                bundle.putIntArray("InstructionsStepNames",
                        new int[] {
                                R.drawable.dumpingground_steps_1_off,
                                R.drawable.dumpingground_steps_1_on,
                                R.drawable.dumpingground_steps_2_off,
                                R.drawable.dumpingground_steps_2_on,
                                R.drawable.dumpingground_steps_3_off,
                                R.drawable.dumpingground_steps_3_on,
                        });
                // Six dimension resource ids in a fixed order: video base width, base height,
                // left, top, width and height. Whatever reads InstructionsLayoutRes depends on
                // this position order.
                bundle.putIntArray("InstructionsLayoutRes",
                        new int[] {
                                R.dimen.dumpingground_instructions_video_base_width,
                                R.dimen.dumpingground_instructions_video_base_height,
                                R.dimen.dumpingground_instructions_video_left,
                                R.dimen.dumpingground_instructions_video_top,
                                R.dimen.dumpingground_instructions_video_width,
                                R.dimen.dumpingground_instructions_video_height,
                        });
                bundle.putStringArray("PauseSounds", new String[]{
                        "mid_EnterSetting_01.mp3"
                });
                bundle.putStringArray("PauseMenuSounds", new String[]{
                        "mid_EnterSetting_02.mp3",
                        "mid_EnterSetting_03.mp3"
                });
                bundle.putStringArray("ButtonSounds", new String[]{
                        "mid_Generic_01.mp3",
                        "mid_Generic_02.mp3",
                        "mid_Generic_03.mp3"
                });

                // Instructions voice over
                bundle.putString("InstructionsVOName", "mid_tutorial_VO_0%d.wav");
                // Instructions button graphics
                bundle.putInt("InstructionsNextButtonName", R.drawable.dumpingground_button_next);
                bundle.putInt("InstructionsSkipButtonName", R.drawable.dumpingground_button_okay);

                // Load the saved best score for this level
                String key = String.format("DumpingGround_CM_Level%dScore", level + 1);
                // The level is zero-based but the key is one-based, so level 0 reads
                // "DumpingGround_CM_Level1Score". The default of 0 covers a profile with no saved
                // score.
                int best_score = MenuNativeInterface.loadSavedIntForCurrentProfile(key, 0);

                // Pass the best score into the gameplay HUD
                bundle.putInt("BestScore", best_score);
                break;
        }

        // Switch to gameplay activity
        goToScreen(activityToDisplay, true, bundle);
    }

    /**
     * gamesToPlay is the queue to continue. When it is null or empty, allGames is reused if it has
     * entries, and otherwise a fresh queue is built. allGames must not be null, because its size
     * is read on that path. The resulting queue must hold at least one NativeGameType, since its
     * first entry is read and cast without a check.
     */
    protected  void goToMicroGames(ArrayList gamesToPlay, ArrayList allGames, int numLives, int totalScore, int bestScore, int skillLevel) {
        Log.d("MicroMania", "goToMicroGames - entered");

        // Shut down the running app
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        Log.d("MicroMania", "goToMicroGames - shut down app");

        // Choose games for this set if none specified
        if (gamesToPlay == null || gamesToPlay.size() == 0) {
            // Use the same set of games if specified
            if (allGames.size() == 0) {

                //Check if we have any audio recording capabilities
                PackageManager packageManager = this.getPackageManager();
                // Assumed present unless the package manager says the device has no microphone
                // feature; the flag decides whether one game type is dropped from the sets below.
                boolean has_microphone = true;

                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    has_microphone = false;
                }

                //Each game is denoted by this enum, they are grouped into sets here
                final SubApplicationWrapper.NativeGameType k_GameSets[][] =
                {
                    {
                        SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_Cheetah,
                        SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_Run,
                        SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Silhouettes,
                        SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Restack,
                    },
                    {
                        SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_FeedLion,
                        SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Sorting,
                        SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Tilt,
                        SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_AvoidObstacles,
                    },
                    {
                        SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_WipeSnow,
                        SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_SliceCake,
                        SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Vikings,
                        SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Mud,
                    },
                    {
                        SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Plane,
                        SubApplicationWrapper.NativeGameType.NativeGameType_ShaunTheSheep_Balloons,
                        SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_FindWolfbloods,
                        SubApplicationWrapper.NativeGameType.NativeGameType_Deadly60_HawkDuck,
                    },
                    {
                        SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_Castle,
                        SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_FireLondon,
                        SubApplicationWrapper.NativeGameType.NativeGameType_DumpingGround_Shake,
                        SubApplicationWrapper.NativeGameType.NativeGameType_Wolfblood_LineDrawing,
                    }
                };

                // CODE START
                // ----------
                // The below code builds the queue by repeatedly taking one random game from
                // each set in turn, starting at a random set, until all sets are empty.

                ArrayList<SubApplicationWrapper.NativeGameType> shuffledGames = new ArrayList<SubApplicationWrapper.NativeGameType>();

                Random rand = new Random();

                //Randomly get starting set so the first game does not always come from the same set
                ArrayList<ArrayList<SubApplicationWrapper.NativeGameType>> unshuffled_games = new ArrayList<ArrayList<SubApplicationWrapper.NativeGameType>>();
                // A random start in 0..4 varies which set supplies the first game.
                int set_ix = rand.nextInt(k_GameSets.length);

                // Populate the list with all the games from all the sets, sans FireLondon if the user does not have a microphone
                for (int row_ix = 0 ; row_ix< k_GameSets.length ; row_ix++){
                    ArrayList<SubApplicationWrapper.NativeGameType> list = new ArrayList<SubApplicationWrapper.NativeGameType>();
                    for (int game_ix=0 ; game_ix<k_GameSets[row_ix].length ; game_ix++ ){
                        SubApplicationWrapper.NativeGameType game = k_GameSets[row_ix][game_ix];

                        // Without a microphone, the FireLondon entry is skipped, so the last set
                        // holds three games and the queue ends up with nineteen.
                        if(!has_microphone && game == SubApplicationWrapper.NativeGameType.NativeGameType_HorribleHistories_FireLondon)
                            continue;

                        list.add(game);
                    }
                    unshuffled_games.add(list);
                }

                //Take one game from each set per pass, removing the game each time it is selected
                while (true){
                    boolean all_empty = true;
                    // Each pass visits all five sets once, moving set_ix forward with wrap-around,
                    // so five steps bring it back and every pass starts at the same set. For
                    // example, a start of 3 visits sets 3, 4, 0, 1, 2. Four passes drain sets of
                    // four, and the fifth finds every set empty and ends the loop.
                    for (int row = 0 ; row < k_GameSets.length ; row++){
                        ArrayList<SubApplicationWrapper.NativeGameType> list = unshuffled_games.get(set_ix);
                        set_ix = (set_ix+1) % k_GameSets.length;
                        int size = list.size();
                        if (size == 0) {
                            continue;
                        }
                        all_empty = false;
                        int idx = 0;
                        // nextInt(size) returns 0..size-1; a lone remaining entry is taken at
                        // index 0 without drawing.
                        if (size != 1) {
                            idx = rand.nextInt(size);
                        }
                        shuffledGames.add(list.get(idx));
                        // The int argument selects ArrayList.remove(int index), so the entry at
                        // that position is removed, not matched by value.
                        list.remove(idx);
                    }
                    if (all_empty) {
                        break;
                    }
                }
                // CODE END
                // --------
                if (m_debug_set_microgames) {
                    // Replaces the built queue with three k_debug_games entries taken in order
                    // with wrap-around. With nineteen entries and the index at 18, it takes
                    // entries 18, 0 and 1 and leaves the index at 2.
                    shuffledGames = new ArrayList<SubApplicationWrapper.NativeGameType>();
                    for (int i = 0 ; i<3; i++) {
                        shuffledGames.add(k_debug_games[s_debug_game_ix++]);
                        if (s_debug_game_ix >= k_debug_games.length) {
                            s_debug_game_ix = 0;
                        }
                    }
                }
                gamesToPlay = shuffledGames;
            }
            else {
                // Reusing allGames as the queue restarts the run with the same games in the same
                // order.
                gamesToPlay = allGames;
            }
        }

        // Peel the first game off the remaining list
        SubApplicationWrapper.NativeGameType nextGame = ((SubApplicationWrapper.NativeGameType) gamesToPlay.get(0));

        // Pass the params required to activate the relevant sub-app
        Bundle bundle = new Bundle();
        // Sends the allGames argument exactly as passed, so a run with a freshly built queue
        // forwards the list it was called with, not shuffledGames.
        bundle.putIntegerArrayList("AllNativeGames", allGames);
        bundle.putInt("RemainingLives", numLives);
        // Wrapped in a one-element array to match the int array that onCreate reads under Scores.
        bundle.putIntArray("Scores", new int[] { totalScore });
        bundle.putInt("BestScore", bestScore);
        bundle.putInt("Difficulty", skillLevel);
        // CurrentGame and GameType both carry the ordinal of the first queued entry.
        bundle.putInt("CurrentGame", nextGame.ordinal());

        Class<?> activityToDisplay = GameActivity.class;
        bundle.putInt("GameType", nextGame.ordinal());
        bundle.putInt("GameplayOverlay",R.layout.micro_game_gameplay);
        bundle.putInt("PauseOverlay",R.layout.micro_game_pause);
        bundle.putInt("InstructionsOverlayLayout", R.layout.generic_instructions_popup);
        bundle.putStringArray("InstructionsVideoNames", new String[]{
                "microgames_instructions_micro_1",
                "microgames_instructions_micro_2",
                "microgames_instructions_micro_3",
        });
        bundle.putIntArray("InstructionsTextNames",
                new int[] {
                        R.drawable.microgames_instructionstext_micro_1,
                        R.drawable.microgames_instructionstext_micro_2,
                        R.drawable.microgames_instructionstext_micro_3,
                });
        bundle.putIntArray("InstructionsStepNames",
                new int[] {
                    R.drawable.generic_steps_1_off,
                    R.drawable.generic_steps_1_on,
                    R.drawable.generic_steps_2_off,
                    R.drawable.generic_steps_2_on,
                    R.drawable.generic_steps_3_off,
                    R.drawable.generic_steps_3_on,
                });
        bundle.putIntArray("InstructionsLayoutRes",
                new int[] {
                        R.dimen.generic_instructions_video_base_width,
                        R.dimen.generic_instructions_video_base_height,
                        R.dimen.generic_instructions_video_left,
                        R.dimen.generic_instructions_video_top,
                        R.dimen.generic_instructions_video_width,
                        R.dimen.generic_instructions_video_height,
                });
        // The name is a format pattern with one integer placeholder after a literal 0; formatting
        // it with 1 gives wha_instructions_01.mp3.
        bundle.putString("InstructionsVOName", "wha_instructions_0%d.mp3");
        bundle.putInt("InstructionsNextButtonName", R.drawable.generic_button_next);
        bundle.putInt("InstructionsSkipButtonName", R.drawable.generic_button_okay);

        // Save remaining games and pass to next game in queue
        if (gamesToPlay.size() > 1) {
            // The tail is copied into a new list, since subList is only a view of gamesToPlay. For
            // a queue A, B, C, this screen plays A and forwards B and C. With a single entry the
            // key is left out, and the next screen's getIntegerArrayListExtra returns null.
            ArrayList remainingGames = new ArrayList(gamesToPlay.subList(1, gamesToPlay.size()));
            bundle.putIntegerArrayList("RemainingNativeGames", remainingGames);
        }

        // Trigger a garbage collection to clear up unused memory prior to going to the next activity
        System.gc();

        // Switch to the next screen in sequence
        goToScreen(activityToDisplay, true, bundle);
    }

    /**
     * Forwards the same session state as goToMicroGames but does not take a game off the queue.
     * The remaining list is passed on as is, or left out when null.
     */
    protected void goToMicroGameSpeedUp(ArrayList remainingGames, ArrayList allGames, int numLives, int totalScore, int bestScore, int skillLevel) {
        Log.d("MicroMania", "goToMicroGameSpeedUp - entered");

        // Shut down the running app
        shutdownApp();
        SubApplicationWrapper.shutdownApp();

        Log.d("MicroMania", "goToMicroGameSpeedUp - shut down app");

        // Pass the params required to activate the relevant sub-app
        Bundle bundle = new Bundle();
        if (remainingGames != null) {
            bundle.putIntegerArrayList("RemainingNativeGames", remainingGames);
        }
        bundle.putIntegerArrayList("AllNativeGames", allGames);
        bundle.putInt("RemainingLives", numLives);
        bundle.putIntArray("Scores", new int[] { totalScore });
        bundle.putInt("BestScore", bestScore);
        bundle.putInt("Difficulty", skillLevel);

        // Switch to speed-up activity
        goToScreen(SpeedUpActivity.class, true, bundle);
    }

    protected void backPressed() {
        // Back goes through goToPreviousScreen, so a subclass that overrides that method also
        // changes Back.
        goToPreviousScreen();
    }

    /**
     * Any previous music is stopped and released first, so at most one music player is held. Any
     * failure releases the new player and leaves m_Music null, which stopMusic and
     * toggleAudioPressed check for.
     */
    protected void playMusic(String filename) {

        // If music is currently playing, stop and release it and clear MediaPlayer reference
        stopMusic();

        // Get descriptor for expansion file
        try {

            AssetFileDescriptor fileDescriptor = CBBCApplication.getExpansionAssetFileDescriptor(filename);

            // Open the asset via a media player-friendly interface
            m_Music = new MediaPlayer();

            // Returning false leaves the error unhandled, and for MediaPlayer that means the
            // completion listener is called; the music player sets none.
            m_Music.setOnErrorListener(new OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            m_Music.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The player does not need the descriptor once setDataSource returns, so it is closed
            // right away rather than held for the life of the track.
            fileDescriptor.close();
            m_Music.setLooping(true);

            // Only a saved value of "false", in any letter case, turns sound off; a missing value
            // defaults to "true", which means on.
            boolean sound_enabled = !MenuNativeInterface.loadSavedValue(
                    MenuNativeInterface.getActiveProfile(), "SoundOn", "true").equalsIgnoreCase("false");

            // Muting uses volume 0 instead of not starting, so the track keeps looping and
            // toggleAudioPressed can bring it back at full volume.
            float volume = sound_enabled ? 1.0f : 0.0f;
            m_Music.setVolume(volume, volume);
            // prepare blocks until the player is ready, so start can follow at once; playSound
            // uses prepareAsync instead.
            m_Music.prepare();
            m_Music.start();
        }
        catch (java.lang.Exception e) {
            if (m_Music != null) {
                m_Music.release();
            }
            m_Music = null;
        }
    }

    protected void stopMusic() {
        if (m_Music != null) {
            // Stopped before release, and the field is cleared so later null checks treat the
            // music as gone.
            m_Music.stop();
            m_Music.release();
            m_Music = null;
        }
    }

    /**
     * Each call creates its own player, so effects can overlap. The player stays in m_SoundEffects
     * until it completes, so volume changes reach it meanwhile. A failed setup releases the player
     * and is otherwise silently ignored.
     */
    protected void playSound(String filename) {

        MediaPlayer sound = null;
        // Get descriptor for expansion file
        try {

            AssetFileDescriptor fileDescriptor = CBBCApplication.getExpansionAssetFileDescriptor(filename);

            // Open the asset via a media player-friendly interface
            sound = new MediaPlayer();

            // Returning false makes MediaPlayer call the completion listener after an error, so a
            // failed effect is also released and removed from the list.
            sound.setOnErrorListener(new OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            sound.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();

            // Prepare, then start, the sound for playback asynchronously
            sound.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            // Add to list of all sound effects
            m_SoundEffects.add(sound);

            // Clean up when completed
            sound.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The listener is cleared first, then the player is reset and released.
                    // Removing it from m_SoundEffects stops later volume loops from touching a
                    // released player.
                    mp.setOnCompletionListener(null);
                    mp.reset();
                    mp.release();
                    m_SoundEffects.remove(mp);
                }
            });

            boolean sound_enabled = !MenuNativeInterface.loadSavedValue(
                    MenuNativeInterface.getActiveProfile(), "SoundOn", "true").equalsIgnoreCase("false");

            float volume = sound_enabled ? 1.0f : 0.0f;
            // Applied before prepareAsync, so the effect starts at the saved volume.
            sound.setVolume(volume, volume);

            // Asynchronously prepare the media player
            sound.prepareAsync();
        }
        catch (java.lang.Exception e) {
            if (sound != null) {
                // The player may already be in the list if the failure came after the add, so it
                // is removed before release.
                m_SoundEffects.remove(sound);
                sound.release();
            }
        }
    }

    /**
     * Reads the saved SoundOn value without changing it and applies 1.0 or 0.0 to the music and to
     * every effect in m_SoundEffects. The public single-View signature fits an android:onClick
     * handler.
     */
    public void toggleAudioPressed(View view) {
        boolean is_sound_enabled = !MenuNativeInterface.loadSavedValue(
                MenuNativeInterface.getActiveProfile(), "SoundOn", "true").equalsIgnoreCase("false");

        float volume = is_sound_enabled ? 1.0f : 0.0f;

        // Set the volume for the background music
        if (m_Music != null) {
            m_Music.setVolume(volume, volume);
        }

        // Update all the sound effect volumes
        for (MediaPlayer sound : m_SoundEffects) {
            sound.setVolume(volume, volume);
        }
    }

}
