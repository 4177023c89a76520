package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

/**
 * doInBackground runs on a worker thread; onPostExecute follows on the thread that built the
 * manager.
 */
public interface BackgroundTask {
	
	void doInBackground();
	
	void onPostExecute();
	
	boolean shouldRetry();
	
	/**
	 * Called to see the retry delay length required. In Milliseconds
	 */
	int getRetryDelay();
	
	String getId();
}
