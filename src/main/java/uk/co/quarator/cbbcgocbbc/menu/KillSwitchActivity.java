package uk.co.quarator.cbbcgocbbc.menu;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;

/**
 * Shows the kill reason and waits for a feed to start, then returns to the loading screen.
 */
public class KillSwitchActivity extends CBBCActivity implements CBBCApplication.FeedCompletedListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kill_switch);

        // Display the text show the user
        TextView reason = (TextView) findViewById(R.id.kill_reason);
        reason.setText(CBBCApplication.getSharedApp().m_KillReason);

        // Register for feed completion
        CBBCApplication.getSharedApp().registerFeedCompleteListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Quit the app when it leaves the foreground
        System.exit(0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove the feed listener
        CBBCApplication.getSharedApp().removeFeedCompleteListener(this);
    }

    /**
     * The listener is removed before leaving, so later feed events no longer reach this screen.
     */
    @Override
    public void onFeedStarted() {
        // Remove the feed listener
        CBBCApplication.getSharedApp().removeFeedCompleteListener(this);

        // Try and go back to the loading screen
        goToScreen(LoadingActivity.class, true);
    }

    /**
     * Nothing to do; only a feed start moves on from this screen.
     */
    @Override
    public void onFeedCompleted() {

    }

}
