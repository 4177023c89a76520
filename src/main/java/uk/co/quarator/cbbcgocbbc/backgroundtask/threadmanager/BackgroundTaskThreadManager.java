/*
 * Runs a provider's tasks one at a time on a dedicated looper thread, while the thread that builds
 * the manager does the scheduling. Its Handler picks each next task and runs onPostExecute, and
 * doInBackground runs on the worker thread in between. A null task from the provider stops the
 * manager, so start must be called again before it takes more work.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

import android.os.Handler;
import android.os.Looper;

public class BackgroundTaskThreadManager {

	protected BackgroundTaskThreadManager() {

	}

	public BackgroundTaskThreadManager(BackgroundTaskProvider taskProvider) {
		this();
		mTaskProvider = taskProvider;

	}

	protected BackgroundTaskProvider mTaskProvider;
	private Worker mWorker;
	private Handler mScheduleHandler = new Handler();
	private static int mCreationCount;

	public void start() {
		if (mWorker == null) {
			mWorker = new Worker();
		}
	}

	private void nextTask(Worker requester) {
		// Requests from a worker that was stopped or replaced are ignored, so a late post cannot
		// hand a task to a dead thread.
		if (mWorker == requester) {
			BackgroundTask task = mTaskProvider.getNextTask();
			if (task != null) {
				mWorker.doTask(task);
			} else {
				stop();
			}
		}
	}

	public void stop() {
		if (mWorker != null) {
			// mWorker is cleared before the old worker stops, so isRunning turns false at once and
			// any pending request from that worker is dropped.
			Worker worker = mWorker;
			mWorker = null;
			worker.stop();
		}
	}

	public boolean isRunning() {
		return mWorker != null;
	}

	private class Worker {
		private BackgroundTask mCurrentTask = null;
		private volatile Handler mWorkerHandler;
		private volatile boolean mStopped = false;

		public Worker() {

			mWorkerThread = new Thread(mWorkerThreadRunnable);

			mWorkerThread.setName("BackgroundTaskConsumer thread "
					+ mCreationCount);
			mWorkerThread.setPriority(mWorkerThread.getPriority() - 1);
			mCreationCount++;
			mWorkerThread.start();
		}

		public void doTask(BackgroundTask task) {
			// A worker holds at most one task, and the post-execute step clears it before asking
			// for the next.
			if (mCurrentTask != null) {
				throw new IllegalStateException(
						"new task posted while one in progress");
			}
			mCurrentTask = task;

			mWorkerHandler.post(mDoBackgroundTaskRunnable);
		}

		public void stop() {
			if (!mStopped) {
				mStopped = true;
				if (mWorkerHandler != null) {
					mWorkerHandler.postAtFrontOfQueue(new Runnable() {

						@Override
						public void run() {
							// This runs on the worker thread, so it quits that thread's own looper
							// ahead of any task still queued there.
							Looper.myLooper().quit();

						}
					});
					mWorkerHandler = null;
				}
				mWorkerThread = null;
			}
		}

		private Runnable mDoBackgroundTaskRunnable = new Runnable() {

			@Override
			public void run() {
				mCurrentTask.doInBackground();
				mScheduleHandler.post(mPostExecuteRunnable);

			}
		};
		private Runnable mWorkerThreadRunnable = new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				mWorkerHandler = new Handler();
				mScheduleHandler.post(mNextTaskRunnable);
				// A stop that came before the handler existed could post no quit
				if (!mStopped)
					Looper.loop();
			}
		};
		protected Runnable mNextTaskRunnable = new Runnable() {

			@Override
			public void run() {
				nextTask(Worker.this);

			}
		};
		private Runnable mPostExecuteRunnable = new Runnable() {

			@Override
			public void run() {
				mCurrentTask.onPostExecute();
				mCurrentTask = null;
				if (!mStopped) {
					nextTask(Worker.this);
				}

			}
		};

		private Thread mWorkerThread;

	}
}
