/*
 * Tests that TaskController runs a BackgroundTask's doInBackground on a worker and its
 * onPostExecute on the main looper's thread, then runs it again after getRetryDelay for as long as
 * shouldRetry holds. CountingTask records the thread of every call. The test idles the main looper
 * itself so that posted work runs, and it advances the looper's clock with idleFor to reach the
 * retry.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager.BackgroundTask;
import uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager.TaskController;

/** A task runs on a worker, posts back to the main thread, and is retried after its delay. */
@RunWith(RobolectricTestRunner.class)
public class TaskControllerTest {

    static class CountingTask implements BackgroundTask {
        /**
         * This list is synchronized because doInBackground appends to it from a worker while the
         * test thread reads it; postThreads is only appended on the main looper's thread, as the
         * assertions require.
         */
        final List<Thread> backgroundThreads = Collections.synchronizedList(new ArrayList<>());
        final List<Thread> postThreads = new ArrayList<>();
        final int runsWanted;

        CountingTask(int runsWanted) {
            this.runsWanted = runsWanted;
        }

        @Override public void doInBackground() { backgroundThreads.add(Thread.currentThread()); }
        @Override public void onPostExecute() { postThreads.add(Thread.currentThread()); }
        /**
         * Called after each post. With runsWanted 2 it is true after the first post (1 < 2) and
         * false after the second (2 < 2), so the task runs exactly twice.
         */
        @Override public boolean shouldRetry() { return postThreads.size() < runsWanted; }
        /**
         * 5000 ms, which idleFor(5000) below must cover before the retry can run.
         */
        @Override public int getRetryDelay() { return 5000; }
        @Override public String getId() { return "counting"; }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about 5 s), idling the main looper each time so the
     * worker's post can run. It returns quietly on timeout and leaves the failure to the
     * assertions.
     */
    private static void waitForPosts(CountingTask task, int posts) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && task.postThreads.size() < posts; i++) {
            Thread.sleep(10);
            main.idle();
        }
    }

    @Test
    public void runsTaskOnWorkerAndRetriesAfterItsDelay() throws Exception {
        CountingTask task = new CountingTask(2);
        TaskController.addTask(task);
        waitForPosts(task, 1);

        assertEquals(1, task.postThreads.size());
        assertNotEquals(Looper.getMainLooper().getThread(), task.backgroundThreads.get(0));
        assertEquals(Looper.getMainLooper().getThread(), task.postThreads.get(0));

        // The retry waits for its delay: nothing runs before it has passed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Real sleeping does not move the looper's clock, so the delayed retry has not started and
        // there is still one background run.
        assertEquals(1, task.backgroundThreads.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The retry has to run on a worker and post back, so the test waits for the second post
        // again.
        waitForPosts(task, 2);
        assertEquals(2, task.backgroundThreads.size());
        assertEquals(2, task.postThreads.size());

        // Once shouldRetry is false, the task is not run again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // idleFor(10000) covers two more delays, and the sleep gives any worker that started time
        // to finish before the count is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.backgroundThreads.size() == 2);
    }
}
