/*
 * Accepts tasks either at the back or ahead of all waiting ones.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

public interface BackgroundTaskQueue {
    public void addTask(BackgroundTask task);

    public void addTaskAtFront(BackgroundTask task);
}
