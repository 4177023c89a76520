package uk.co.quarator.cbbcgocbbc.games;

import android.app.Activity;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;

/**
 * Static entry points that pass game events on to the current GameActivity. They can be called
 * from any thread, and the work is posted to the UI thread because views may only be changed
 * there. Every method follows the same pattern, so a new event should copy it.
 */
public class GameNativeInterface {
	
    public static void onLoadStarted() {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            // If there is no current activity, or it is not a GameActivity, the event is dropped
            // without any error and is not queued for later.
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.onLoadStarted();
                    }
                });
            }
        }
    }

    public static void onLoadComplete() {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.onLoadComplete();
                    }
                });
            }
        }
    }

    public static void showIntroVideo() {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
        	if(currentActivity instanceof GameActivity) {
        		// Get the current game activity
        		final GameActivity activity = (GameActivity)currentActivity;
	        	
	        	// Forward the call to the game activity on the UI thread
	        	activity.runOnUiThread(new Runnable() {
	        	    public void run() {
	        	    	activity.showIntroVideo();
	        	    }
	        	});
        	}
        }
	}
	
    /**
     * Parameters are final so that the anonymous Runnable can capture them. The value is read when
     * the method is called, not when the runnable runs.
     */
    public static void updateScoreDisplay(final int score) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.updateScoreDisplay(score);
                    }
                });
            }
        }
    }

    public static void updateTimeDisplay(final int time) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.updateTimeDisplay(time);
                    }
                });
            }
        }
    }

    public static void updateDistanceDisplay(final int distance) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.updateDistanceDisplay(distance);
                    }
                });
            }
        }
    }

    public static void setActionButton(final String buttonName) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.setActionButton(buttonName);
                    }
                });
            }
        }
    }

    /**
     * The scores array reference is passed on as it is. Any change made to the array before the
     * runnable runs will be seen by the activity.
     */
    public static void onMainGameComplete(final int[] scores) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.onMainGameComplete(scores);
                    }
                });
            }
        }
    }

    /**
     * Both values are captured together, so the activity always receives the died flag and the
     * score from the same call.
     */
    public static void onMicroGameComplete(final boolean died, final int score) {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.onMicroGameComplete(died, score);
                    }
                });
            }
        }
    }

    public static void startMicrophoneMonitoring() {
        CBBCApplication app = CBBCApplication.getSharedApp();
        Activity currentActivity = app.getCurrentActivity();
        if(currentActivity != null) {
            if(currentActivity instanceof GameActivity) {
                // Get the current game activity
                final GameActivity activity = (GameActivity)currentActivity;

                // Forward the call to the game activity on the UI thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.startMicrophoneMonitoring();
                    }
                });
            }
        }
    }
}
