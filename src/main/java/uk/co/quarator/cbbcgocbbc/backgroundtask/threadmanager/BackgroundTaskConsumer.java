/*
 * Keeps a fixed pool of three thread managers that all pull from one shared provider, and starts
 * idle ones when work arrives. setBackgroundTaskProvider must run before stop, restart or
 * tasksAdded, because it builds the pool.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

public class BackgroundTaskConsumer {
	private static final int BACKGROUND_THREAD_COUNT = 3;
	private BackgroundTaskProvider mTaskProvider;
	
	protected BackgroundTaskThreadManager[] mBackgroundTaskThreads;
	
	public void setBackgroundTaskProvider(BackgroundTaskProvider taskProvider){
		mTaskProvider = taskProvider;
		
		mBackgroundTaskThreads = new BackgroundTaskThreadManager[BACKGROUND_THREAD_COUNT];
		for (int i = 0; i < BACKGROUND_THREAD_COUNT; i++) {
			mBackgroundTaskThreads[i] = new BackgroundTaskThreadManager(mTaskProvider);
		}
	}
	
	public void stop(){
		for (int i = 0; i < BACKGROUND_THREAD_COUNT; i++) {
			mBackgroundTaskThreads[i].stop();
		}
	}
	
	public void restart(){
		tasksAdded(mTaskProvider.getWaitingTaskCount());
	}
	
	protected int mTasksStarted = 0;
	
	/**
	 * Walks the pool starting idle managers, counting each start against numTasks and stopping
	 * once the count reaches zero; running managers are skipped without counting, so with two
	 * running and numTasks 1 the third one starts.
	 */
	public void tasksAdded(int numTasks) {
		for (BackgroundTaskThreadManager bttm : mBackgroundTaskThreads){
			if (!bttm.isRunning()){
				bttm.start();
				numTasks--;
			}
			if (numTasks <= 0){
				break;
			}
		}
	}
}
