/*
 * Tests CBBCApplication across several areas: the kill switch driven by a local FeedServer's
 * config, achievement and unlock popup texts read from the sample expansion file, music and
 * sound-effect volume under mute and the SoundOn value, profile pictures kept until their profile
 * is deleted, and accelerometer values rotated to match the screen. setUp takes the Robolectric
 * application and registers a feed listener that records each callback in events. tearDown stops
 * any server a test started.
 */
package uk.co.quarator.cbbcgocbbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.quarator.cbbcgocbbc.feeds.FeedServer;
import uk.co.quarator.cbbcgocbbc.menu.KillSwitchActivity;
import uk.co.quarator.cbbcgocbbc.menu.MainMenuActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** The kill switch decision, the achievements and unlockables data, sound, and the profile picture storage. */
@RunWith(RobolectricTestRunner.class)
public class CBBCApplicationTest {

    CBBCApplication app;
    FeedServer server;
    /**
     * The listener callbacks in order; a killed start records "started" and never "completed".
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = (CBBCApplication) RuntimeEnvironment.getApplication();
        app.registerFeedCompleteListener(new CBBCApplication.FeedCompletedListener() {
            public void onFeedStarted() { events.add("started"); }
            public void onFeedCompleted() { events.add("completed"); }
        });
    }

    @After
    public void tearDown() {
        // Only the kill-switch test starts a server, so the field stays null in the other tests.
        if (server != null) server.stop();
    }

    /** A feed folder whose config kills this version (1.0). */
    public static File killingConfigFolder() throws Exception {
        // The sample config.json is copied with one rule rewritten from version 0.9 with "lt" to
        // version 1.0 with "eq"; if the sample's text does not match the search string exactly,
        // the copy is written unchanged and waitFor in the test times out.
        File folder = Files.createTempDirectory("feeds").toFile();
        String config = new String(Files.readAllBytes(new File(FeedServer.SAMPLE_FILES, "config.json").toPath()), StandardCharsets.UTF_8);
        config = config.replace("\"version-key\": \"0.9\", \"operator\": \"lt\"", "\"version-key\": \"1.0\", \"operator\": \"eq\"");
        Files.write(new File(folder, "config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, running the main looper's pending work before
        // each check so results posted to it can land.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void aConfigThatKillsThisVersionShowsTheKillSwitch() throws Exception {
        server = FeedServer.start(killingConfigFolder());

        CBBCActivity screen = Robolectric.buildActivity(CBBCActivity.class).setup().get();
        final boolean[] ready = {false};
        // ready must stay false: once the config kills the app, the callback passed to
        // initialiseApp is not run.
        app.initialiseApp(() -> ready[0] = true);
        waitFor(() -> app.m_KillReason.length() > 0);

        assertEquals("Please update the app from the store.", app.m_KillReason);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(KillSwitchActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ready[0]);
        assertEquals(List.of("started"), events);
        // The config is the only thing requested, so no other feed is fetched after the kill.
        assertEquals(List.of("/config.json"), server.getRequests());
    }

    /** A menu screen that keeps the text of the last popup. */
    public static class PopupMenu extends MainMenuActivity {
        /**
         * Records the popup text instead of showing it, so a test can compare it.
         */
        String popup;

        @Override
        public void showAchievementNotificationPopup(String text) {
            popup = text;
        }
    }

    @Test
    public void unlocksFindTheirTextInTheExpansionData() throws Exception {
        SampleExpansionFile.install();
        PopupMenu menu = Robolectric.buildActivity(PopupMenu.class).get();
        app.setCurrentActivity(menu);
        MenuNativeInterface.setActiveProfile(0);

        assertTrue(MenuNativeInterface.unlockAchievement("pe_saved"));
        // The popup is posted to the main looper, so that looper is run before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Achievement: you saved your first photo!", menu.popup);

        assertTrue(MenuNativeInterface.unlockUnlockable("unlock:pe_brand_friday"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unlocked: the Friday sticker pack", menu.popup);
        // Unlocking the same item a second time returns false, and the item is stored in profile
        // 0's PendingUnlocks value.
        assertFalse(MenuNativeInterface.unlockUnlockable("unlock:pe_brand_friday"));
        assertEquals("unlock:pe_brand_friday", MenuNativeInterface.loadSavedValue(0, "PendingUnlocks"));
    }

    @Test
    public void soundsComeFromTheExpansionFileAtTheSoundOnVolume() throws Exception {
        SampleExpansionFile.install();
        // An empty MediaInfo is returned for every source, so the shadow player accepts any data
        // source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        CBBCActivity screen = Robolectric.buildActivity(CBBCActivity.class).setup().get();

        // A file the expansion data lacks leaves no music player at all.
        screen.playMusic("missing.mp3");
        assertNull(screen.m_Music);
        screen.playMusic("mid_tutorial_VO_01.wav");
        assertEquals(1.0f, shadowOf(screen.m_Music).getLeftVolume(), 0);
        MediaPlayer first = screen.m_Music;
        // Starting the same music again ends the previous player rather than reusing it.
        screen.playMusic("mid_tutorial_VO_01.wav");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        CBBCApplication.onMuteMP();
        assertEquals(0.0f, shadowOf(screen.m_Music).getLeftVolume(), 0);
        CBBCApplication.onUnMuteMP();
        assertEquals(1.0f, shadowOf(screen.m_Music).getLeftVolume(), 0);

        // With SoundOn set to "false", a new sound starts silent, and unmute leaves the music at 0
        // as well.
        MenuNativeInterface.saveValue(MenuNativeInterface.getActiveProfile(), "SoundOn", "false");
        screen.playSound("mid_tutorial_VO_01.wav");
        assertEquals(0.0f, shadowOf(screen.m_SoundEffects.get(0)).getLeftVolume(), 0);
        CBBCApplication.onUnMuteMP();
        assertEquals(0.0f, shadowOf(screen.m_Music).getLeftVolume(), 0);
    }

    @Test
    public void aProfilePictureIsKeptUntilTheProfileIsDeleted() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        app.setUserProfilePicture(0, picture);
        assertTrue(app.doesUserHaveProfileImage(0));
        assertEquals(100, app.getUserProfilePicture(0).getWidth());
        assertFalse(app.doesUserHaveProfileImage(1));

        MenuNativeInterface.saveValue(0, "Name", "Sam");
        MenuNativeInterface.setActiveProfile(0);
        // Deleting the active profile removes its picture and sets the active profile to -1.
        MenuNativeInterface.deleteProfile(0);
        assertFalse(app.doesUserHaveProfileImage(0));
        assertNull(app.getUserProfilePicture(0));
        assertEquals(-1, MenuNativeInterface.getActiveProfile());
    }

    @Test
    public void accelerometerValuesFollowTheScreenRotation() {
        float[] out = new float[3];
        CBBCApplication.rotateAccelerometerValues(new float[] {1, 2, 3}, out);
        assertEquals("[1.0, 2.0, 3.0]", java.util.Arrays.toString(out));

        // At ROTATION_90 the output is (−y, x, z), so (1, 2, 3) becomes (−2, 1, 3); the default
        // rotation copies the values unchanged.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CBBCApplication.rotateAccelerometerValues(new float[] {1, 2, 3}, out);
        assertEquals("[-2.0, 1.0, 3.0]", java.util.Arrays.toString(out));
    }
}
