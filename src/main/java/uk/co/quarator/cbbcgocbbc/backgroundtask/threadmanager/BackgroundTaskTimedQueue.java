/*
 * Holds items sorted by due time and, through a single delayed Handler callback, hands the
 * earliest one to the listener when it is due, then rearms the callback for the next one.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

import android.os.Handler;

import java.util.LinkedList;

public class BackgroundTaskTimedQueue<E> {
	private static final String TAG = BackgroundTaskTimedQueue.class
			.getCanonicalName();
	TaskReadyListener<E> mTaskReadyListener = null;
	LinkedList<QueueEntry<E>> mEntries = new LinkedList<BackgroundTaskTimedQueue.QueueEntry<E>>();
	Handler mHandler = new Handler();

	public void setTaskReadyListener(TaskReadyListener<E> listener) {
		mTaskReadyListener = listener;
	}

	public void addTask(E task, long interval) {
		long timenow = System.currentTimeMillis();
		QueueEntry<E> entry = new QueueEntry<E>();
		entry.task = task;
		entry.time = timenow + interval;
		int location = 0;

		// Inserts after every entry due at or before the new one, so equal times keep arrival
		// order: with entries due at 100 and 200, a new entry due at 200 goes to index 2.
		for (QueueEntry<E> next : mEntries) {
			if (next.time > entry.time) break;
			location++;
		}

		mEntries.add(location, entry);

		postExpirationTrigger();

	}

	protected void onRetryPeriodExpired() {
		// With no listener set nothing is removed and no new trigger is posted, so entries wait
		// until a later addTask rearms the callback.
		if (mTaskReadyListener != null && mEntries.size() > 0) {
			E task = mEntries.removeFirst().task;
			mTaskReadyListener.taskReady(task);
			postExpirationTrigger();
		}

	}

	private void postExpirationTrigger() {
		mHandler.removeCallbacks(mRetryPeriodExpiredRunnable);
		if (mEntries.size() > 0) {
			long time = mEntries.getFirst().time;
			long waitDuration = Math.max(1, time - System.currentTimeMillis());
			mHandler.postDelayed(mRetryPeriodExpiredRunnable, waitDuration);
		}
	}

	private final Runnable mRetryPeriodExpiredRunnable = new Runnable() {

		@Override
		public void run() {
			onRetryPeriodExpired();
		}
	};

	private static class QueueEntry<E> {
		public E task;
		public long time;

	}

	public static interface TaskReadyListener<E> {
		public void taskReady(E task);

	}

}
