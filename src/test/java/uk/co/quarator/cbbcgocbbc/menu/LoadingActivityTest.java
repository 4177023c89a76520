package uk.co.quarator.cbbcgocbbc.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;


import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.CBBCExpansionDownloaderService;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SampleExpansionFile;
import uk.co.quarator.cbbcgocbbc.CBBCApplicationTest;
import uk.co.quarator.cbbcgocbbc.feeds.FeedServer;

/** The launcher with and without the expansion file, and the kill switch it leads to. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    FeedServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Idles the UI thread until the app has started an activity of this class, and returns its intent. */
    static Intent started(Class<?> cls) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next.getComponent().getClassName().equals(cls.getName())) return next;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A first-time user sees the intro video, then the main menu. */
    @Test
    public void firstTimeUserSeesTheIntroThenTheMainMenu() throws Exception {
        SampleExpansionFile.install();
        server = FeedServer.start(FeedServer.SAMPLE_FILES);

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.intro_video));
        long end = System.currentTimeMillis() + 20000;
        while (video.getCurrentVideoState() != ShadowVideoView.START) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the device's player reports the end of the video
        video.getOnCompletionListener().onCompletion(null);
        started(MainMenuActivity.class);
    }

    /** With an active profile (a saved name and picture) the video is skipped. */
    @Test
    public void activeProfileSkipsTheIntro() throws Exception {
        SampleExpansionFile.install();
        server = FeedServer.start(FeedServer.SAMPLE_FILES);
        MenuNativeInterface.setActiveProfile(0);
        MenuNativeInterface.saveValue(0, "Name", "Sam");
        CBBCApplication.getSharedApp().setUserProfilePicture(0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        started(MainMenuActivity.class);
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.intro_video)).getVideoURIString());
    }

    /** No expansion file: the download UI shows and the refused licence keeps the app there. */
    @Test
    public void missingExpansionFileWaitsOnTheDownloadScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the declared download service runs, and binding to it reaches it
        ServiceController<CBBCExpansionDownloaderService> service =
                Robolectric.buildService(CBBCExpansionDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CBBCExpansionDownloaderService.class), service.get().onBind(null));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CBBCExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.state_downloading), ((TextView) root.getChildAt(0)).getText().toString());
        assertNull(activity.findViewById(R.id.loading_spinner));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A config that kills this version shows its message; a new feed goes back to the start. */
    @Test
    public void killSwitchShowsTheReasonUntilANewFeedStarts() throws Exception {
        server = FeedServer.start(CBBCApplicationTest.killingConfigFolder());
        SampleExpansionFile.install();

        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent kill = started(KillSwitchActivity.class);
        KillSwitchActivity screen = Robolectric.buildActivity(KillSwitchActivity.class, kill).setup().get();
        assertEquals("Please update the app from the store.",
                ((TextView) screen.findViewById(R.id.kill_reason)).getText().toString());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        started(LoadingActivity.class);
    }
}
