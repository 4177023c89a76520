/*
 * Runs each feed parser on a sample file from the stubs folder and checks the items it builds:
 * Newsround stories filtered by type, clips, iPlayer episodes and the JSON configuration. Each
 * test builds its own parser, passes the whole file text to getItems and inspects the returned
 * list. The tests share no state, so they can run in any order. The expected strings and counts
 * depend on the sample files' contents.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.quarator.cbbcgocbbc.model.ClipItem;
import uk.co.quarator.cbbcgocbbc.model.IPlayerItem;
import uk.co.quarator.cbbcgocbbc.model.StoryItem;
import uk.co.quarator.cbbcgocbbc.model.config.Configuration;

/** The sample feeds that the stand-in server serves turn into items. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {

    /**
     * Reads the named sample as UTF-8 from a path relative to the working directory, so the tests
     * must run from the folder that holds stubs.
     */
    static String feed(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/feeds/files", name)), StandardCharsets.UTF_8);
    }

    @Test
    public void newsroundKeepsOnlyConfiguredStoryTypes() throws Exception {
        ArrayList<StoryItem> items = new NewsroundFeedParser("http://localhost/news", new String[] {"STY", "CSP"})
                .getItems(feed("newsround.xml"));
        assertEquals(2, items.size());
        assertEquals("Giant panda cub takes first steps", items.get(0).getTitle());
        // The link is the base URL given to the constructor with the story's path after it.
        assertEquals("http://localhost/news/newsround/40001", items.get(0).getLink());
        assertEquals("http://localhost:8157/images/robot.png", items.get(1).getThumbnailUrl());

        // With CSP alone, one of the two kept stories remains, so the sample holds one kept story
        // of each type. An empty type array keeps nothing rather than everything.
        assertEquals(1, new NewsroundFeedParser("", new String[] {"CSP"}).getItems(feed("newsround.xml")).size());
        assertTrue(new NewsroundFeedParser("", new String[0]).getItems(feed("newsround.xml")).isEmpty());
    }

    @Test
    public void clipsNeedEveryRequiredAttribute() throws Exception {
        ArrayList<ClipItem> items = new ClipsFeedParser().getItems(feed("clips.xml"));
        assertEquals(2, items.size());
        assertEquals("Tracy & friends", items.get(0).getTitle());
        assertEquals("http://localhost:8157/clips/p002", items.get(1).getPageLink());
        assertEquals("deadly", items.get(1).getBrandId());
    }

    @Test
    public void iplayerEpisodesAndBrokenFeed() throws Exception {
        ArrayList<IPlayerItem> items = new IPlayerFeedParser().getItems(feed("iplayer.xml"));
        assertEquals(2, items.size());
        assertEquals("b0000001", items.get(0).getGuid());
        assertEquals("The Big Day & After", items.get(0).presentationTitle);
        assertEquals("the-dumping-ground", items.get(0).getBrand());
        assertTrue(items.get(0).getThumbnailUrl().startsWith("http://localhost:8157/images/ep1_"));

        // Input that is not XML gives an empty list instead of an exception.
        assertTrue(new IPlayerFeedParser().getItems("<not-xml").isEmpty());
    }

    @Test
    public void configurationAddsFallbackBrandsAndKillsOldVersions() throws Exception {
        Configuration config = new ConfigurationParser().getItems(feed("config.json")).get(0);
        // The brand list holds five entries, and the fourth has category fallback. getBrand finds
        // an entry by its id.
        assertEquals(5, config.getBrands().size());
        assertEquals("fallback", config.getBrands().get(3).category);
        assertEquals("builtin", config.getBrand("cbbc_builtin").category);
        // 300000 ms is five minutes.
        assertEquals(300000, config.getCacheTimeMS());
        assertEquals("http://localhost:8157/clips.xml", config.getResourceFor("clips-feed").getURL());

        // A running version of 0.8 is told to stop with the store message. At 1.0 nothing is
        // killed and the message is the empty string.
        assertTrue(config.shouldKillApp(0.8f));
        assertEquals("Please update the app from the store.", config.getKillMessage(0.8f));
        assertFalse(config.shouldKillApp(1.0f));
        assertEquals("", config.getKillMessage(1.0f));
    }
}
