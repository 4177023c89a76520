/*
 * Tests CacheService over SharedPreferences: a key that was never saved counts as expired with
 * null content, while a saved entry is fresh within its duration. Content is still returned after
 * the entry expires.
 */
package uk.co.quarator.cbbcgocbbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cached feeds are served until their time runs out. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    @Test
    public void entryExpiresAfterItsDuration() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cache", Context.MODE_PRIVATE);
        // The third argument is the duration that hasExpired measures a saved entry against.
        CacheService cache = new CacheService(prefs, String.class, 60000);
        assertTrue(cache.hasExpired("feed"));
        assertNull(cache.getContent("feed"));

        cache.saveToCache("feed", "<items/>");
        assertFalse(cache.hasExpired("feed"));
        assertEquals("<items/>", cache.getContent("feed"));

        // Both caches share the same prefs and key, so this save overwrites "feed". With a
        // duration of 0 the entry is expired as soon as it is written.
        CacheService shortLived = new CacheService(prefs, String.class, 0);
        shortLived.saveToCache("feed", "<new/>");
        assertTrue(shortLived.hasExpired("feed"));
        // Stale content is still there to fall back on.
        assertEquals("<new/>", shortLived.getContent("feed"));
    }
}
