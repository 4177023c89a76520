/*
 * A single instance made at class load wires one FIFO queue into a retrying handler, so addTask
 * appends work that starts idle worker threads.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask.threadmanager;

public class TaskController {

    private static TaskController taskController = new TaskController();
    private LinkedListTaskQueue mTaskQueue;
    private RetryableBgTaskHandler bgTaskHandler;

    public static void addTask(BackgroundTask task) {
        taskController.mTaskQueue.addTask(task);
    }

    private TaskController() {
        mTaskQueue = new LinkedListTaskQueue();
        bgTaskHandler = new RetryableBgTaskHandler();
        bgTaskHandler.addTaskProvider(mTaskQueue);
    }

}
