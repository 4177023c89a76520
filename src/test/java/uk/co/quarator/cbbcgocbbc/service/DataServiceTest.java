/*
 * Exercises CBBCApplication's feed refresh against a local FeedServer that serves the sample
 * files, and runs ImageTask downloads on their own. Feed results are read as cube items, which are
 * maps keyed by side id; a secondary side names its main side in CubeMainSideID. The listener
 * registered in setUp logs each started and completed run. DataService's static image queue
 * outlives a test, so setUp clears it and waitForThumbnails waits for it to drain. tearDown stops
 * any server a test started.
 */
package uk.co.quarator.cbbcgocbbc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.quarator.cbbcgocbbc.CBBCApplicationTest.waitFor;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.Constants;
import uk.co.quarator.cbbcgocbbc.backgroundtask.ImageTask;
import uk.co.quarator.cbbcgocbbc.backgroundtask.TaskCallback;
import uk.co.quarator.cbbcgocbbc.feeds.FeedServer;
import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;

/** The application's feed refresh through DataService, the cache, the retry back-off and the thumbnails. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the retries of the failing feeds may still reach the next test's server
public class DataServiceTest {

    CBBCApplication app;
    FeedServer server;
    /**
     * Holds started and completed events in the order the application reports them, two per
     * refresh run.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        clearImageQueue();
        app = (CBBCApplication) RuntimeEnvironment.getApplication();
        app.registerFeedCompleteListener(new CBBCApplication.FeedCompletedListener() {
            public void onFeedStarted() { events.add("started"); }
            public void onFeedCompleted() { events.add("completed"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
    }

    /** The main side whose key has this value, or null. */
    Integer cubeWith(String key, String value) {
        for (Map.Entry<Integer, Map<String, String>> cube : app.getCubeItems().entrySet()) {
            // A main side is one without CubeMainSideID. The first match in the map's iteration
            // order is returned.
            if (value.equals(cube.getValue().get(key)) && !cube.getValue().containsKey("CubeMainSideID")) return cube.getKey();
        }
        return null;
    }

    boolean secondarySideOf(int mainSide, String category) {
        for (Map<String, String> cube : app.getCubeItems().values()) {
            // CubeMainSideID is stored as a string, so the main side's id is compared in that
            // form.
            if (String.valueOf(mainSide).equals(cube.get("CubeMainSideID")) && category.equals(cube.get("CubeCategory"))) return true;
        }
        return false;
    }

    /** A fresh process: no image task of an earlier test holds a slot of the shared queue. */
    public static void clearImageQueue() {
        // Resets the shared counter and queue directly, because static fields persist across tests
        // in the same JVM.
        DataService.s_active_tasks = 0;
        DataService.s_image_tasks.clear();
    }

    /**
     * Waits until every thumbnail of a main side and every brand background is downloaded and the
     * image queue is idle. A task of an earlier test that ends now frees a slot it no longer holds.
     */
    public static void waitForThumbnails(CBBCApplication app) throws InterruptedException {
        waitFor(() -> {
            for (Map<String, String> cube : app.getCubeItems().values()) {
                String url = cube.get("CubeThumbnailImageName");
                // Only http thumbnail URLs are checked, so other thumbnail names do not hold up
                // the wait.
                if (url != null && url.startsWith("http") && !ImageHelper.getFileForItemURL(url).exists()) return false;
                url = ImageHelper.GetBackgroundImageURLForBrand(cube.get("CubeBrand"), app.getConfigUrl("brand-images-base-path"));
                // Brand sides also wait for their background image, whose URL is built from the
                // brand and the brand-images-base-path config URL.
                if ("brand".equals(cube.get("CubeCategory")) && !ImageHelper.getFileForItemURL(url).exists()) return false;
            }
            return DataService.s_active_tasks <= 0;
        });
    }

    int feedRequests() {
        int count = 0;
        for (String feed : new String[] {"/config.json", "/newsround.xml", "/clips.xml", "/iplayer.xml"}) {
            // Counts requests for the four feed paths only, leaving out images, so a rerun served
            // from the cache shows no change.
            count += Collections.frequency(server.getRequests(), feed);
        }
        return count;
    }

    /** Runs an image download as its queue would, and says which callback it reached. */
    static String download(int maxWidth, String url, File file) {
        final String[] reached = {null};
        ImageTask task = new ImageTask(maxWidth, url, file, new TaskCallback<ImageTask>() {
            public void onComplete(ImageTask t) { reached[0] = "complete"; }
            public void onError(ImageTask t) { reached[0] = "error"; }
        });
        // Both steps run in order on the test thread, so the callback has fired by the time
        // download returns.
        task.doInBackground();
        task.onPostExecute(null);
        return reached[0];
    }

    @Test
    public void anImageKeptAtItsOwnSizeIsADownloadAndABrokenOneLeavesNoFile() throws Exception {
        server = FeedServer.start(FeedServer.SAMPLE_FILES);
        File file = new File(app.getCacheDir(), "images/panda.png");
        // Width 0 keeps the image as served, so the file's length equals the sample's.
        assertEquals("complete", download(0, "http://localhost:8157/images/panda.png", file));
        assertEquals(new File(FeedServer.SAMPLE_FILES, "images/panda.png").length(), file.length());

        // the connection drops after the first bytes of the image
        file.delete();
        // Port 0 picks a free port, and a backlog of 1 covers the single connection accepted.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            new Thread(() -> {
                try (Socket s = dropping.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The chunk header 400 is hex for 1024 bytes, but only ten bytes follow before
                    // the socket closes, so the body is cut short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes());
                } catch (IOException e) {
                }
            }).start();
            assertEquals("error", download(192, "http://localhost:" + dropping.getLocalPort() + "/images/panda.png", file));
        }
        // The failed download leaves no partial file, and a later download to the same path still
        // completes.
        assertFalse(file.exists());
        assertEquals("complete", download(192, "http://localhost:8157/images/panda.png", file));
    }

    @Test
    public void feedsBecomeCubeItemsAndASecondRunComesFromTheCache() throws Exception {
        server = FeedServer.start(FeedServer.SAMPLE_FILES);
        final boolean[] ready = {false};
        // The callback passed to initialiseApp has run by the time initialisation completes.
        app.initialiseApp(() -> ready[0] = true);
        waitFor(() -> app.hasCompletedInitialisation());

        assertTrue(ready[0]);
        assertEquals("", app.m_KillReason);
        assertEquals(List.of("started", "completed"), events);
        // Records the request count after the first run, to show that the second run makes no feed
        // request.
        int requests = feedRequests();

        Integer story = cubeWith("CubeTitle", "Giant panda cub takes first steps");
        Integer clip = cubeWith("CubeTitle", "Cheetah chase");
        Integer episode = cubeWith("CubeLink", "http://localhost:8157/iplayer/episode/b0000002");
        Integer brand = cubeWith("CubeBrand", "deadly");
        // Each kind of main side gets a secondary side with its own category: stories, clips and
        // episodes, and brands.
        assertTrue(secondarySideOf(story, "newsround_secondary"));
        assertTrue(secondarySideOf(clip, "watch_secondary"));
        assertTrue(secondarySideOf(episode, "watch_secondary"));
        assertTrue(secondarySideOf(brand, "brand_secondary"));
        assertNotNull(cubeWith("guid", "builtin_micromania"));
        waitForThumbnails(app);
        assertTrue(ImageHelper.getFileForItemURL("http://localhost:8157/images/panda.png").length() > 0);

        app.initialiseApp(null);
        // A second run logs two more events, four in all, and the feed request count stays the
        // same, so the feeds came from the cache.
        waitFor(() -> events.size() == 4);
        assertEquals(requests, feedRequests());
        assertNotNull(cubeWith("CubeTitle", "Giant panda cub takes first steps"));
        waitForThumbnails(app);
    }

    @Test
    public void feedsThatFailAreRetriedAfterTheBackOff() throws Exception {
        long start = System.currentTimeMillis();
        // No server is running yet, so the feeds fail. Initialisation still completes, and
        // built-in items such as builtin_selfies appear.
        app.initialiseApp(null);
        waitFor(() -> app.hasCompletedInitialisation());
        assertNull(cubeWith("CubeCategory", "newsround"));
        assertNotNull(cubeWith("guid", "builtin_selfies"));

        server = FeedServer.start(FeedServer.SAMPLE_FILES);
        waitFor(() -> cubeWith("CubeCategory", "newsround") != null);
        // The feeds arrived only after at least the second back-off entry, in seconds, had passed
        // since the test began.
        assertTrue(System.currentTimeMillis() - start >= Constants.BACK_OFF_TIMES[1] * 1000);
        waitForThumbnails(app);

        // Let the retries that were still queued reach the server before the next test
        int requests;
        // Polls every 500 ms, running the main looper each time, until the request count stops
        // changing. This lets queued retries reach this server rather than the next test's.
        do {
            requests = server.getRequests().size();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } while (requests != server.getRequests().size());
    }
}
