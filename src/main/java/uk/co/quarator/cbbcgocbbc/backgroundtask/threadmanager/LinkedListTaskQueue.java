/*
 * Unbounded FIFO list of tasks that acts as both provider and queue, and tells its listener about
 * each single addition so idle workers can start.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

import java.util.LinkedList;

public class LinkedListTaskQueue implements BackgroundTaskProvider, BackgroundTaskQueue {

	private OnTasksAddedListener mOnTaskAddedListener;
	LinkedList<BackgroundTask> mLinkedList = new LinkedList<BackgroundTask>();

	public LinkedListTaskQueue() {

	}

	@Override
	public void setOnTasksAddedListener(OnTasksAddedListener onTasksAddedListener) {
		mOnTaskAddedListener = onTasksAddedListener;
	}

	@Override
	public void clearOnTasksAddedListener() {
		mOnTaskAddedListener = null;
	}

	public BackgroundTask getNextTask() {
		// Returns null when the list is empty, which is what makes a polling thread manager stop.
		return mLinkedList.pollFirst();
	}

	public int getWaitingTaskCount() {
		return mLinkedList.size();
	}
	
	@Override
	public void addTask(BackgroundTask task) {
		mLinkedList.addLast(task);
		notifyTaskAdded();
	}

	@Override
	public void addTaskAtFront(BackgroundTask task) {
		mLinkedList.addFirst(task);
		notifyTaskAdded();
	}

	private void notifyTaskAdded() {
		if (mOnTaskAddedListener != null) {
			// The count is 1 on every call, since each add inserts exactly one task.
			mOnTaskAddedListener.onTasksAdded(1);
		}
	}

	public void clearTasks() {
		// Drops all waiting tasks without notifying the listener.
		mLinkedList.clear();
	}

	

}
