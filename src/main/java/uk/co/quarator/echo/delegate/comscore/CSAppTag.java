/*
 * Puts comScore's static API behind instance methods, which ComScoreDelegate calls. Each method
 * passes its arguments unchanged to the comScore method of the same name and returns nothing of
 * its own. The class holds no state, so every instance reaches the same library-wide comScore
 * state and calls made through one instance show through any other.
 */
package uk.co.quarator.echo.delegate.comscore;

import android.content.Context;

import com.comscore.analytics.comScore;
import com.comscore.utils.TransmissionMode;

import java.util.HashMap;

/**
 * The comScore application tag that ComScoreDelegate drives. Each call goes on to comScore's library.
 */
public class CSAppTag {

    public void setAppContext(Context context) {
        comScore.setAppContext(context);
    }

    public void setAppName(String name) {
        comScore.setAppName(name);
    }

    public void setCustomerC2(String c2) {
        comScore.setCustomerC2(c2);
    }

    public void setPixelURL(String url) {
        comScore.setPixelURL(url);
    }

    public void setPublisherSecret(String secret) {
        comScore.setPublisherSecret(secret);
    }

    public void setKeepAliveEnabled(boolean enabled) {
        comScore.setKeepAliveEnabled(enabled);
    }

    public void allowLiveTransmission(TransmissionMode mode) {
        comScore.allowLiveTransmission(mode);
    }

    public void allowOfflineTransmission(TransmissionMode mode) {
        comScore.allowOfflineTransmission(mode);
    }

    public void flushCache() {
        comScore.flushCache();
    }

    public void setLabel(String name, String value) {
        comScore.setLabel(name, value);
    }

    /**
     * The map itself is handed on, the same way view and hidden hand on theirs.
     */
    public void setLabels(HashMap<String, String> labels) {
        comScore.setLabels(labels);
    }

    /**
     * The foreground and UX-activity calls take no arguments, so only the order in which the
     * delegate calls them carries meaning.
     */
    public void onEnterForeground() {
        comScore.onEnterForeground();
    }

    public void onExitForeground() {
        comScore.onExitForeground();
    }

    public void onUxActive() {
        comScore.onUxActive();
    }

    public void onUxInactive() {
        comScore.onUxInactive();
    }

    /**
     * view and hidden both take only per-event labels; the app's tests see a page view arrive as
     * view and a user action as hidden.
     */
    public void view(HashMap<String, String> labels) {
        comScore.view(labels);
    }

    public void hidden(HashMap<String, String> labels) {
        comScore.hidden(labels);
    }
}
