/*
 * Checks two rules of ComScoreDelegate: how validateConfig treats a config without comscore.url,
 * and how the cache mode decides whether a view event is sent. Sending is observed through entries
 * under the comScore log tag.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.comscore.streaming.StreamSense;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uk.co.quarator.echo.delegate.comscore.CSAppTag;
import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.EchoCacheMode;

/** The rules ComScoreDelegate rests on: a config needs its URL; the cache mode governs transmission. */
@RunWith(RobolectricTestRunner.class)
public class ComScoreDelegateTest {

    @Test
    public void validateConfigRefusesConfigWithoutUrl() {
        HashMap<String, String> config = ComScoreDelegate.getDefaultConfig();
        assertTrue(ComScoreDelegate.validateConfig(config, false));

        // Without comscore.url the config is invalid. With the second argument false the result is
        // false; with true it throws IllegalArgumentException.
        config.remove("comscore.url");
        assertFalse(ComScoreDelegate.validateConfig(config, false));
        assertThrows(IllegalArgumentException.class, () -> ComScoreDelegate.validateConfig(config, true));
    }

    @Test
    public void cacheModeAllStopsTransmissionAndOfflineRestoresIt() {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> config = ComScoreDelegate.getDefaultConfig();
        // The string all selects EchoCacheMode.ALL.
        config.put("cache_mode", "all");
        ComScoreDelegate delegate = new ComScoreDelegate("test", ApplicationType.MOBILE_APP, "start", context,
                new EchoDeviceDataProvider(context), new StreamSense(), new CSAppTag(), config);
        assertEquals(EchoCacheMode.ALL, delegate.getCacheMode());

        // Under ALL, neither the event nor the flush writes a comScore log entry, and the test
        // takes that as nothing sent.
        delegate.viewEvent("held.page", null);
        delegate.flushCache();
        assertTrue(ShadowLog.getLogsForTag("comScore").isEmpty());

        // After switching to OFFLINE, the next event is logged straight away. Exactly one entry
        // appears and it names sent.page, so the held page is not sent with it.
        delegate.setCacheMode(EchoCacheMode.OFFLINE);
        delegate.viewEvent("sent.page", null);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("comScore");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).msg, sent.get(0).msg.contains(" name=sent.page"));
    }
}
