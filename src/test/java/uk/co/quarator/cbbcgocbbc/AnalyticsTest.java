/*
 * Checks that page views and user actions registered through MenuNativeInterface reach comScore.
 * It reads the Robolectric log lines tagged "comScore", one per event, each holding the event kind
 * followed by its labels. A view arrives as "view" and an action as "hidden", both carrying
 * profile_id. Nothing arrives when the AnalyticsEnabled preference is false.
 */
package uk.co.quarator.cbbcgocbbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/** Page views and user actions reach comScore through the Echo client, honouring AnalyticsEnabled. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Runs what was posted to the echo thread, then reads what the comScore stand-in would have sent. */
    private static List<String> sentToComScore() {
        // Events are posted to the echo handler's looper, so it is run to empty first; without
        // that step the log would still be empty.
        shadowOf(CBBCApplication.getSharedApp().getEchoHandler().getLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("comScore")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** The labels of a logged event: "type url {key=value, ...}". */
    private static Map<String, String> labels(String event) {
        Map<String, String> labels = new HashMap<>();
        // The text between the first '{' and the last '}' is split on ", ", and each pair on its
        // first '=', so "view u {name=a, profile_id=2}" gives name→a and profile_id→2, and a value
        // may itself contain '='.
        for (String pair : event.substring(event.indexOf('{') + 1, event.lastIndexOf('}')).split(", ")) {
            String[] kv = pair.split("=", 2);
            labels.put(kv[0], kv[1]);
        }
        return labels;
    }

    @Test
    public void homePageViewThenActionReachComScore() {
        // Profile index 1 is reported as profile_id "2", and saving the last-use time just now
        // keeps time_since_last_use under 60.
        MenuNativeInterface.setActiveProfile(1);
        MenuNativeInterface.saveLastUseTime();

        MenuNativeInterface.registerAnalyticsPage("cbbc.central.home.page");
        MenuNativeInterface.registerAnalyticsEvent("help", "game_click");

        List<String> sent = sentToComScore();
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("view "));
        Map<String, String> view = labels(sent.get(0));
        assertEquals("cbbc.central.home.page", view.get("name"));
        assertEquals("2", view.get("profile_id"));
        assertTrue(Long.parseLong(view.get("time_since_last_use")) < 60);

        assertTrue(sent.get(1), sent.get(1).startsWith("hidden "));
        Map<String, String> action = labels(sent.get(1));
        assertEquals("help", action.get("action_type"));
        assertEquals("game_click", action.get("action_name"));
        assertEquals("2", action.get("profile_id"));
    }

    @Test
    public void analyticsDisabledSendsNoViewOrAction() {
        // apply updates the in-memory preferences at once, so the calls that follow already see
        // analytics turned off.
        CBBCApplication.getSharedApp().getAppPrefs().edit().putBoolean("AnalyticsEnabled", false).apply();

        MenuNativeInterface.registerAnalyticsPage("cbbc.central.intro.page");
        MenuNativeInterface.registerAnalyticsEvent("skip", "intro");

        assertTrue(sentToComScore().isEmpty());
    }
}
