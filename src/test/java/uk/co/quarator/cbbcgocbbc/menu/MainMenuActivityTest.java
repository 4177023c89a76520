/*
 * Drives MainMenuActivity under Robolectric with SubApplicationWrapper's static engine entry
 * points replaced by RecordingEngine, so each call the menu makes into the engine is added to one
 * shared list that tests compare in order. Tests start menus through startMenu, which keeps each
 * controller so tearDown can close it. They then play the engine's side by calling
 * MenuNativeInterface's static methods and clicking the menu's views. The call list is static and
 * shared, so setUp empties it before every test, and several tests clear it again after startup so
 * that the GoTo... call made at launch is not counted. Tests that need real cube data first run
 * loadSampleFeeds, which fills the shared app's cube items from a local feed server.
 */
package uk.co.quarator.cbbcgocbbc.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalraria.basicapp.AccessibilityExtensionManager;
import com.jalraria.basicapp.BasicAndroidApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SampleExpansionFile;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.dumpingground.DumpingGroundMenuActivity;
import uk.co.quarator.cbbcgocbbc.feeds.FeedServer;
import uk.co.quarator.cbbcgocbbc.games.GameActivity;
import uk.co.quarator.cbbcgocbbc.model.ClipItem;
import uk.co.quarator.cbbcgocbbc.service.DataServiceTest;
import uk.co.quarator.cbbcgocbbc.transformer.ClipItemTransformer;

import static uk.co.quarator.cbbcgocbbc.CBBCApplicationTest.waitFor;

import static org.robolectric.Shadows.shadowOf;

/** The main menu as the engine drives it through MenuNativeInterface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuActivityTest.RecordingEngine.class)
public class MainMenuActivityTest {

    /** The engine's side of the calls the menu makes, recorded in order. */
    @Implements(SubApplicationWrapper.class)
    public static class RecordingEngine {
        /**
         * A synchronized list and a volatile field, so calls recorded off the test thread are seen
         * when the test reads them.
         */
        static final List<String> s_calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The items map last passed to GoToMainMenu; startsNativeMenuWithCubes checks it is the
         * very instance the shared app holds, not a copy.
         */
        static volatile Map<Integer, Map<String, String>> s_items;

        /**
         * Each GoTo... records its name and returns its own nonzero value (1, 2, 3); the size and
         * position arguments are ignored, and only GoToMainMenu keeps its items map.
         */
        @Implementation protected static long GoToMainMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> brands, int w, int h, int cw, int ch, int px, int py, int cs, int bs) { s_items = items; s_calls.add("GoToMainMenu"); return 1; }
        @Implementation protected static long GoToSelfiesMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> brands, int w, int h, int cw, int ch, int px, int py, int cs, int bs) { s_calls.add("GoToSelfiesMenu"); return 2; }
        @Implementation protected static long GoToMicroManiaMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> brands, int w, int h, int cw, int ch, int px, int py, int cs, int bs) { s_calls.add("GoToMicroManiaMenu"); return 3; }
        /**
         * The remaining shadows only record their name; UpdateProfileName appends the name after a
         * space, so entering "Alex" is recorded as "UpdateProfileName Alex".
         */
        @Implementation protected static void NotificationDropdownDismissed() { s_calls.add("NotificationDropdownDismissed"); }
        @Implementation protected static void UpdateProfileName(String name) { s_calls.add("UpdateProfileName " + name); }
        @Implementation protected static void ProfileContinuePressed() { s_calls.add("ProfileContinuePressed"); }
        @Implementation protected static void DeleteProfile() { s_calls.add("DeleteProfile"); }
        @Implementation protected static void WhackAMoleGameStarted() { s_calls.add("WhackAMoleGameStarted"); }
        @Implementation protected static void WhackAMoleGamePaused() { s_calls.add("WhackAMoleGamePaused"); }
        @Implementation protected static void WhackAMoleGameUnpaused() { s_calls.add("WhackAMoleGameUnpaused"); }
        @Implementation protected static void WhackAMoleGameOver() { s_calls.add("WhackAMoleGameOver"); }
    }

    /**
     * Every menu started by startMenu in the current test; a test may start several, as
     * startsNativeMenuWithCubes starts three.
     */
    private final List<ActivityController<MainMenuActivity>> m_menus = new ArrayList<ActivityController<MainMenuActivity>>();

    @Before
    public void setUp() {
        // The list is static, so without this the calls from an earlier test would stay in it.
        RecordingEngine.s_calls.clear();
    }

    /** Closing the menus stops their render threads. */
    @After
    public void tearDown() {
        for (ActivityController<MainMenuActivity> menu : m_menus) {
            // Takes each activity back down through pause, stop and destroy, the reverse of what
            // setup took it through.
            menu.pause().stop().destroy();
        }
    }

    /** Starts the menu in a startup mode (null: no extra) and waits until its native app is running. */
    private MainMenuActivity startMenu(MainMenuActivity.StartupMode mode) throws InterruptedException {
        Intent intent = new Intent();
        // With null no extra is put, and this start reaches GoToMainMenu, as the first test's call
        // order shows.
        if (mode != null) {
            // The mode is sent as its ordinal under "StartupMode"; cubeSelectionOpensScreens reads
            // a started menu's mode back with the same key.
            intent.putExtra("StartupMode", mode.ordinal());
        }
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        m_menus.add(menu);
        MainMenuActivity activity = menu.get();
        // Idling runs the work posted during setup, but getApp can still be null afterwards, so
        // the loop polls for up to 500 × 10 ms, about 5 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && activity.getApp() == null; i++) {
            Thread.sleep(10);
        }
        // Fails the test if the native app did not appear within that wait.
        assertNotNull(activity.getApp());
        return activity;
    }

    private static String text(MainMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainMenuActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The id of the first cube whose data has this value under this key. */
    private static int cubeWith(String key, String value) {
        // Items without the key are skipped because value.equals(null) is false; with several
        // matches, the id returned follows the map's iteration order.
        for (Map.Entry<Integer, Map<String, String>> item : CBBCApplication.getSharedApp().getCubeItems().entrySet()) {
            if (value.equals(item.getValue().get(key))) {
                return item.getKey();
            }
        }
        // No match is a test failure, not a null or -1 id.
        throw new AssertionError("no cube with " + key + " " + value);
    }

    /** The id of the built-in cube whose data names this game. */
    private static int builtinCube(String link) {
        // Built-in cubes carry a game name under CubeView.k_CubeLinkKey, such as "micromania",
        // "whackattack" or "midnightsneak" below.
        return cubeWith(CubeView.k_CubeLinkKey, link);
    }

    /** The sample feeds from the feed stand-in become the cube items; their images are downloaded. */
    private static void loadSampleFeeds() throws Exception {
        // As on a device, images are first decoded on the main thread: the host's native graphics
        // can only start there, not on the threads that decode the downloads
        BitmapFactory.decodeFile(new File(FeedServer.SAMPLE_FILES, "images/panda.png").getPath());
        DataServiceTest.clearImageQueue();
        // The server is stopped in finally, so it is shut down even when one of the waits below
        // fails.
        FeedServer server = FeedServer.start(FeedServer.SAMPLE_FILES);
        try {
            CBBCApplication app = CBBCApplication.getSharedApp();
            // Starts loading from the running server; waitFor polls until initialisation
            // completes, then the thumbnails are awaited so that the image checks see downloaded
            // pixels.
            app.initialiseApp(null);
            waitFor(() -> app.hasCompletedInitialisation());
            DataServiceTest.waitForThumbnails(app);
        } finally {
            server.stop();
        }
    }

    /** Each startup mode reaches its own GoTo...; the menu gets the cube items, a story cube shows its downloaded thumbnail, a brand its downloaded background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsNativeMenuWithCubes() throws Exception {
        // Loading before any menu starts means the items handed to GoToMainMenu already hold the
        // feed stories and brands.
        loadSampleFeeds();
        Map<Integer, Map<String, String>> items = CBBCApplication.getSharedApp().getCubeItems();
        // The three menus are started one after another, and each adds one call, so the list holds
        // exactly the three GoTo names in startup order.
        startMenu(null);
        startMenu(MainMenuActivity.StartupMode.StartupMode_SelfiesMenu);
        startMenu(MainMenuActivity.StartupMode.StartupMode_MicroManiaMenu);
        assertEquals(Arrays.asList("GoToMainMenu", "GoToSelfiesMenu", "GoToMicroManiaMenu"), RecordingEngine.s_calls);
        assertSame(items, RecordingEngine.s_items);

        // getCubeImageForItemID fills size: the pixel count equals size[0] × size[1], so these are
        // the width and height, and size[2] is 0 here. The pixel read is at row size[1]/2, column
        // size[0]/2, the centre; for a 64 × 48 image that is index 64 × 24 + 32 = 1568.
        int[] size = new int[3];
        int[] story = MenuNativeInterface.getCubeImageForItemID(cubeWith(CubeView.k_CubeTitleKey, "Giant panda cub takes first steps"), size);
        assertEquals(size[0] * size[1], story.length);
        assertEquals(0, size[2]);
        assertEquals(0xFF869149, story[size[0] * (size[1] / 2) + size[0] / 2]);
        int[] builtin = MenuNativeInterface.getCubeImageForItemID(builtinCube("micromania"), size);
        // For a built-in cube only a width above 2 and an opaque centre pixel are checked; the
        // unsigned shift leaves the alpha byte as 0..255, so it can equal 0xFF.
        assertTrue(size[0] > 2 && (builtin[builtin.length / 2] >>> 24) == 0xFF);

        // getImageForBrand writes into the same size array, so size[0] here is the brand image's
        // width, 48.
        assertEquals(0xFF2F6E3B, MenuNativeInterface.getImageForBrand("deadly", size)[0]);
        assertEquals(48, size[0]);
    }

    /** The name editor sits at the engine's frame; the entered name, OK and a confirmed delete reach the engine. */
    @Test
    public void profileNameEditorOkAndDelete() throws Exception {
        MainMenuActivity activity = startMenu(null);
        // Drops the GoToMainMenu from startup so that only profile calls are compared below.
        RecordingEngine.s_calls.clear();

        // The engine gives the frame as floats, but the layout takes whole pixels; the assert
        // below expects 10 for 10.7, so the value is cut, not rounded.
        MenuNativeInterface.showProfileNameEditor("Sam", 10.7f, 20f, 200f, 40f);
        MenuNativeInterface.showProfileOKButton();
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.profile_items);
        // The editor is taken as the last child of profile_items, the view added most recently.
        EditText editor = (EditText) items.getChildAt(items.getChildCount() - 1);
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) editor.getLayoutParams();
        assertEquals("Sam", editor.getText().toString());
        assertEquals(Arrays.asList(10, 20, 200, 40), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));

        editor.setText("Alex");
        activity.findViewById(R.id.profile_ok_button).performClick();
        // Pressing OK sends the edited name before the continue press, in that order.
        assertEquals(Arrays.asList("UpdateProfileName Alex", "ProfileContinuePressed"), RecordingEngine.s_calls);
        // Passes only if the OK button and the editor are both hidden after OK.
        assertFalse(shown(activity, R.id.profile_ok_button) || editor.getVisibility() == View.VISIBLE);

        // Delete asks first; "no" keeps the profile, "yes" deletes it
        MenuNativeInterface.showProfileDeleteButton();
        // The first delete click only opens the confirmation; "no" records nothing, and the second
        // delete followed by "yes" records exactly one DeleteProfile.
        activity.findViewById(R.id.profile_delete_button).performClick();
        assertTrue(shown(activity, R.id.delete_profile_popup));
        activity.findViewById(R.id.profile_delete_no).performClick();
        activity.findViewById(R.id.profile_delete_button).performClick();
        activity.findViewById(R.id.profile_delete_yes).performClick();
        // DeleteProfile is third, after the two calls from OK, and the size check rules out
        // anything recorded after it.
        assertEquals("DeleteProfile", RecordingEngine.s_calls.get(2));
        assertEquals(3, RecordingEngine.s_calls.size());
    }

    /** Score, time up and game over show; start, pause, resume and quit reach the engine. */
    @Test
    public void whackAMoleGame() throws Exception {
        MainMenuActivity activity = startMenu(null);
        // Drops the startup call so that only game events are compared at the end.
        RecordingEngine.s_calls.clear();

        // Selecting the built-in "whackattack" cube shows the start screen; its play button
        // records the first WhackAMoleGameStarted.
        MenuNativeInterface.cubeItemSelected(builtinCube("whackattack"));
        assertTrue(shown(activity, R.id.whack_a_mole_start));
        activity.findViewById(R.id.whack_a_mole_play_button).performClick();
        MenuNativeInterface.whackAMoleBrandSelected(2);
        // A score update shows the score layout with the score as text, "15".
        MenuNativeInterface.onWhackAMoleScoreUpdated(15, 1);
        assertTrue(shown(activity, R.id.whack_a_mole_score_layout));
        assertEquals("15", text(activity, R.id.whack_a_mole_score));

        // Pause shows the paused screen and records WhackAMoleGamePaused; resume records
        // WhackAMoleGameUnpaused.
        activity.findViewById(R.id.whack_a_mole_pause_button).performClick();
        assertTrue(shown(activity, R.id.whack_a_mole_paused));
        activity.findViewById(R.id.whack_a_mole_pause_resume_button).performClick();

        // Time up shows the popup with the header "Time up!" but not yet the play-again button.
        MenuNativeInterface.onWhackAMoleTimeUp(15, 1);
        assertTrue(shown(activity, R.id.whack_a_mole_popup_window));
        assertEquals("Time up!", text(activity, R.id.whack_a_mole_popup_header));
        assertFalse(shown(activity, R.id.whack_a_mole_game_over_play_button));

        // Game over fills both score boxes with 15 and saves 15 as the profile's best under
        // "WhackAMole_BestScore".
        MenuNativeInterface.onWhackAMoleGameOver(15, 1);
        assertEquals("15", text(activity, R.id.whack_a_mole_score_box));
        assertEquals("15", text(activity, R.id.whack_a_mole_best_score_box));
        assertEquals(15, MenuNativeInterface.loadSavedIntForCurrentProfile("WhackAMole_BestScore", 0));

        // Play again, then quit from the pause popup
        activity.findViewById(R.id.whack_a_mole_game_over_play_button).performClick();
        // Play again records a second Started; pausing records Paused, and exiting from the pause
        // popup records WhackAMoleGameOver, giving six calls in all.
        activity.findViewById(R.id.whack_a_mole_pause_button).performClick();
        activity.findViewById(R.id.whack_a_mole_pause_exit_button).performClick();
        assertEquals(Arrays.asList("WhackAMoleGameStarted", "WhackAMoleGamePaused", "WhackAMoleGameUnpaused",
                "WhackAMoleGameStarted", "WhackAMoleGamePaused", "WhackAMoleGameOver"), RecordingEngine.s_calls);
    }

    /** Game cubes open their screens, a Micro Mania start runs its first micro game, a clip opens its link. */
    @Test
    public void cubeSelectionOpensScreens() throws Exception {
        MainMenuActivity activity = startMenu(null);
        // Puts a clip cube built by ClipItemTransformer straight into the shared cube map under id
        // 9001, so selecting that id opens the clip's link with ACTION_VIEW.
        CBBCApplication.getSharedApp().getCubeItems().put(9001, ClipItemTransformer.toClipPrimaryCubeItem(
                new ClipItem("c1", "Clip one", "cbbc", "About", "http://localhost/clip1", "http://localhost/clip1.jpg", null)));

        MenuNativeInterface.cubeItemSelected(9001);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/clip1", view.getDataString());

        // The "midnightsneak" cube starts DumpingGroundMenuActivity.
        MenuNativeInterface.cubeItemSelected(builtinCube("midnightsneak"));
        assertEquals(DumpingGroundMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The "micromania" cube starts a new menu activity whose extra holds the Micro Mania
        // startup ordinal. Robolectric only records that intent, so the test starts that mode
        // itself.
        MenuNativeInterface.cubeItemSelected(builtinCube("micromania"));
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.StartupMode.StartupMode_MicroManiaMenu.ordinal(), menu.getIntExtra("StartupMode", -1));
        MainMenuActivity microMania = startMenu(MainMenuActivity.StartupMode.StartupMode_MicroManiaMenu);
        microMania.findViewById(R.id.microgame_play_button).performClick();
        Intent run = shadowOf(microMania).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), run.getComponent().getClassName());
        // A run begins with 3 lives; the queue of remaining games holds at least 18 entries and
        // leaves out the game being started.
        assertEquals(3, run.getIntExtra("RemainingLives", 0));
        ArrayList<Integer> queue = run.getIntegerArrayListExtra("RemainingNativeGames");
        assertTrue(queue.size() >= 18 && !queue.contains(run.getIntExtra("GameType", -1)));
    }

    /** With touch exploration on, the engine's items are listed with their cubes' text, hovering a story cube speaks its title and a cube gets focus by id. */
    @Test
    public void accessibilityViewsFromEngine() throws Exception {
        loadSampleFeeds();
        MainMenuActivity activity = startMenu(null);
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both switches are on, and isAccessibilityEnabled is asserted true below.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        final int story = cubeWith(CubeView.k_CubeTitleKey, "Giant panda cub takes first steps");
        final int brand = cubeWith(CubeView.k_CubeBrandKey, "deadly");
        // The running menu reports two items: ids 11 and 12 over the story cube and a brand cube
        activity.setApp(new BasicAndroidApp(5) {
            @Override
            public int[] getAccessibilityInfo() {
                return new int[] {11, 0, 0, 100, 100, 1, story, 12, 100, 0, 200, 100, 1, brand};
            }
        });

        assertTrue(MenuNativeInterface.isAccessibilityEnabled());
        // After a content change is reported, the root node has one child per reported item, and
        // item 12 is described by its brand cube's text.
        MenuNativeInterface.notifyWindowContentChanged(0);
        View renderView = activity.findViewById(R.id.potentialRenderView);
        AccessibilityNodeProvider provider = renderView.getAccessibilityNodeProvider();
        assertEquals(2, provider.createAccessibilityNodeInfo(AccessibilityExtensionManager.ROOT_ID).getChildCount());
        assertEquals("Deadly 60", provider.createAccessibilityNodeInfo(12).getContentDescription().toString());

        // A touchscreen hover enter at (50, 50) lands on item 11; the loop keeps the last
        // hover-enter event sent, which must carry the story cube's title.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 50, 50, 0);
        hover.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        renderView.dispatchGenericMotionEvent(hover);
        AccessibilityEvent enter = null;
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) enter = event;
        }
        assertEquals("Giant panda cub takes first steps", enter.getContentDescription().toString());

        // Focusing by cube id reaches the item whose group ends with that id, 12, and only that
        // item reports focus.
        MenuNativeInterface.setAccessibilityFocusCubeByID(brand);
        assertTrue(provider.createAccessibilityNodeInfo(12).isAccessibilityFocused());
        assertFalse(provider.createAccessibilityNodeInfo(11).isAccessibilityFocused());
    }

    /** A first unlock while the menu shows pops up the achievement's text, dismissing it tells the engine, a repeat shows nothing. */
    @Test
    public void achievementPopupOnce() throws Exception {
        SampleExpansionFile.install();
        MainMenuActivity activity = startMenu(null);
        // The first unlock returns true; the popup appears only after the main looper runs the
        // work that was posted.
        assertTrue(MenuNativeInterface.unlockAchievement("pe_saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.dropdown_popup_window));
        assertEquals("Achievement: you saved your first photo!", text(activity, R.id.dropdown_label));

        activity.findViewById(R.id.dropdown_popup_window).performClick();
        // Clicking the popup hides it and records NotificationDropdownDismissed; a second unlock
        // of the same id returns false and, after idling, the popup stays hidden.
        assertFalse(MenuNativeInterface.unlockAchievement("pe_saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(activity, R.id.dropdown_popup_window));
        assertTrue(RecordingEngine.s_calls.contains("NotificationDropdownDismissed"));
    }
}
