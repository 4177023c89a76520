/*
 * Source of tasks for worker threads, which poll getNextTask until it returns null and are woken
 * through the tasks-added listener.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

public interface BackgroundTaskProvider {
	public static interface OnTasksAddedListener{
		public void onTasksAdded(int numberOfTasksAdded);
		
	}
	
	public void setOnTasksAddedListener(OnTasksAddedListener onTasksAddedListener);
	
	public void clearOnTasksAddedListener();
	
	public BackgroundTask getNextTask();
	
	public int getWaitingTaskCount();

}
