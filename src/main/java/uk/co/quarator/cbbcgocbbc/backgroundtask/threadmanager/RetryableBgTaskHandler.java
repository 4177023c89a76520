/*
 * Merges several task providers into one provider for a three-thread consumer and adds delayed
 * retries. Each fresh task is wrapped, so that after its onPostExecute, if it asks to retry, the
 * wrapper goes into a timed queue for getRetryDelay milliseconds. When that delay passes, the
 * wrapper moves to a ready list and the consumer is told of one new task. getNextTask drains that
 * list before asking the providers again.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

import java.util.LinkedList;

public class RetryableBgTaskHandler {

	private static final String TAG = RetryableBgTaskHandler.class.getCanonicalName();

	private BackgroundTaskConsumer mBackgroundTaskConsumer;

	private LinkedList<BackgroundTaskProvider> mTaskProviders;

	private BackgroundTaskProvider.OnTasksAddedListener mOnTaskAddedListener = new BackgroundTaskProvider.OnTasksAddedListener() {
		@Override
		public void onTasksAdded(int taskCount) {
			mBackgroundTaskConsumer.tasksAdded(taskCount);
		}
	};

	private BackgroundTaskProvider mBgTaskProvider = new BackgroundTaskProvider() {
		@Override
		public int getWaitingTaskCount() {
			return RetryableBgTaskHandler.this.getWaitingTaskCount();
		}

		@Override
		public void setOnTasksAddedListener(OnTasksAddedListener onTasksAddedListener) {
			RetryableBgTaskHandler.this.setOnTasksAddedListener(onTasksAddedListener);
		}

		@Override
		public void clearOnTasksAddedListener() {
			RetryableBgTaskHandler.this.clearOnTasksAddedListener();
		}

		@Override
		public BackgroundTask getNextTask() {

			// Retry-ready tasks come first and are already wrappers, so they are returned as they
			// are.
			BackgroundTask task = getRetryQueueTask();
			if (task == null) {
				BackgroundTask nextRetryableTask = RetryableBgTaskHandler.this.getNextTask();

				if (nextRetryableTask != null) {
					task = createBackgroundTask(nextRetryableTask);
				}

			}
			return task;

		}

		private BackgroundTask createBackgroundTask(BackgroundTask nextTask) {
			return new BackgroundTask() {
				BackgroundTask mTask;
				{
					mTask = nextTask;
				}

				@Override
				public void onPostExecute() {
					mTask.onPostExecute();

					if (mTask.shouldRetry()) {
						int waitTime = mTask.getRetryDelay();

						// The wrapper itself is queued, so each retried run checks shouldRetry
						// again and can repeat; a task that keeps asking with a delay of 5000
						// reruns 5000 ms after each finish.
						mRetryQueue.addTask(this, waitTime);
					}
				}

				@Override
				public void doInBackground() {
					mTask.doInBackground();

				}

				@Override
				public boolean shouldRetry() {
					return false;
				}

				@Override
				public int getRetryDelay() {
					return 0;
				}

				@Override
				public String getId() {
					return "BackgroundTask";
				}
			};
		}

	};

	private final RetryQueue mRetryQueue = new RetryQueue();

	private final LinkedList<BackgroundTask> mRetryExpiredTasks = new LinkedList<BackgroundTask>();

	public RetryableBgTaskHandler() {
		mTaskProviders = new LinkedList<BackgroundTaskProvider>();
		mBackgroundTaskConsumer = new BackgroundTaskConsumer();
		mBackgroundTaskConsumer.setBackgroundTaskProvider(mBgTaskProvider);

		TaskReadyListener taskReadyListener = new TaskReadyListener() {

			@Override
			public void taskReady(BackgroundTask task) {
				retryTaskReady(task);

			}

		};
		mRetryQueue.setTaskReadyListener(taskReadyListener);
	}

	private void clearOnTasksAddedListener() {
		for (BackgroundTaskProvider btp : mTaskProviders) {
			btp.clearOnTasksAddedListener();
		}
	}

	private void setOnTasksAddedListener(BackgroundTaskProvider.OnTasksAddedListener onTasksAddedListener) {
		for (BackgroundTaskProvider btp : mTaskProviders) {
			btp.setOnTasksAddedListener(onTasksAddedListener);
		}
	}

	/**
	 * Counts only tasks still held by the providers; retry-ready tasks are not included.
	 */
	private int getWaitingTaskCount() {
		int count = 0;
		for (BackgroundTaskProvider btp : mTaskProviders) {
			count += btp.getWaitingTaskCount();
		}

		return count;
	}

	/**
	 * Providers are asked in the order they were added and the first non-null task wins, so a
	 * later provider only gets a turn when every earlier one is empty.
	 */
	private BackgroundTask getNextTask() {
		BackgroundTask task = null;

		for (BackgroundTaskProvider btp : mTaskProviders) {
			task = btp.getNextTask();
			if (task != null) {
				break;
			}
		}
		return task;
	}

	public void addTaskProvider(BackgroundTaskProvider provider) {
		// Adding the same provider twice is ignored, so it is never polled or wired twice.
		if (!mTaskProviders.contains(provider)) {
			mTaskProviders.add(provider);
			provider.setOnTasksAddedListener(mOnTaskAddedListener);
		}
	}

	public void removeTaskProvider(BackgroundTaskProvider provider) {
		mTaskProviders.remove(provider);
	}

	protected void retryTaskReady(BackgroundTask task) {
		mRetryExpiredTasks.add(task);
		mBackgroundTaskConsumer.tasksAdded(1);
	}

	public final void tasksAdded(int count) {
		mBackgroundTaskConsumer.tasksAdded(count);
	}

	private BackgroundTask getRetryQueueTask() {
		BackgroundTask task = null;
		if (mRetryExpiredTasks.size() > 0) {
			task = mRetryExpiredTasks.removeFirst();
		}

		return task;
	}

	private interface TaskReadyListener extends BackgroundTaskTimedQueue.TaskReadyListener<BackgroundTask> {

	}

	private static class RetryQueue extends BackgroundTaskTimedQueue<BackgroundTask> {

	}

	public void stop() {
		// Clearing the listener leaves pending retries in the timed queue but keeps them from
		// moving to the ready list.
		mRetryQueue.setTaskReadyListener(null);
		mBackgroundTaskConsumer.stop();
	}

	public boolean hasTaskProvider() {
		return mTaskProviders != null && mTaskProviders.size() > 0;
	}

}
