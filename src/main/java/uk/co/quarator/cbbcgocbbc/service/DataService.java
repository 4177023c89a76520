/*
 * Keeps the app Configuration, starts background downloads for the config, clips, Newsround and
 * iPlayer feeds, and throttles image downloads. It also reads local item lists from an expansion
 * asset. Each feed start method builds a CacheService and a parser from the current configuration,
 * drops that feed's entry from the retry timer map, and runs a ServiceTask on the thread pool
 * executor, passing this service along. Image downloads go through queueImageTask, and each task's
 * callback must call nextImageTask to free its slot. The image counter and pending list are
 * static, so they are shared by every instance and guarded by a lock on s_image_tasks.
 */
package uk.co.quarator.cbbcgocbbc.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.Constants;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.backgroundtask.ImageTask;
import uk.co.quarator.cbbcgocbbc.backgroundtask.ServiceTask;
import uk.co.quarator.cbbcgocbbc.backgroundtask.TaskCallback;
import uk.co.quarator.cbbcgocbbc.cache.CacheService;
import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;
import uk.co.quarator.cbbcgocbbc.model.ClipItem;
import uk.co.quarator.cbbcgocbbc.model.IPlayerItem;
import uk.co.quarator.cbbcgocbbc.model.StoryItem;
import uk.co.quarator.cbbcgocbbc.model.config.Configuration;
import uk.co.quarator.cbbcgocbbc.parser.ClipsFeedParser;
import uk.co.quarator.cbbcgocbbc.parser.ConfigurationParser;
import uk.co.quarator.cbbcgocbbc.parser.IPlayerFeedParser;
import uk.co.quarator.cbbcgocbbc.parser.NewsroundFeedParser;
import uk.co.quarator.cbbcgocbbc.parser.sax.SaxParser;

public class DataService
{
    static final int MaxActiveImageTasks = 4;   // Allow N active image tasks to run concurrently
    /**
     * Pending image tasks waiting for a free slot, started oldest first; also the lock object for
     * s_active_tasks.
     */
    static ArrayList<ImageTask> s_image_tasks = new ArrayList<ImageTask>();
    /**
     * Tasks started but not yet reported back through nextImageTask; it stays between 0 and
     * MaxActiveImageTasks while every started task calls back exactly once.
     */
    static int s_active_tasks = 0;

    private Configuration mConfig;
    /**
     * Retry timers keyed by feed identifier, exposed through getRetryTimerMap; every access in
     * this class holds the map's own lock.
     */
    private Map<String, Timer> m_retry_timers = new HashMap<String, Timer>();
    private SharedPreferences appPrefs;
    /**
     * These identifiers are handed to each ServiceTask and used as keys into m_retry_timers.
     */
    private final String FeedIdentifier_Config = "configfeed";
    private final String FeedIdentifier_Clips = "clipsfeed";
    private final String FeedIdentifier_Newsround = "newsroundfeed";
    private final String FeedIdentifier_iPlayer = "iplayerfeed";

    public DataService(Context context, SharedPreferences prefs) {
        appPrefs = prefs;
        // loadDefaultConfiguration returns null on any read or parse error, leaving mConfig null
        // until setConfiguration is called.
        mConfig = loadDefaultConfiguration(context);
    }

    public Map<String, Timer> getRetryTimerMap() {
        return m_retry_timers;
    }

    /**
     * Expects the parse result to hold an "items" entry that is a list of maps, takes its first
     * map and returns that map's "item" list. If "items" has no "item" entry, the result is an
     * empty list. Any exception (parse error, missing key, failed cast) is printed and also yields
     * an empty list.
     */
    public ArrayList<Map<String, Object>> getLocalData(InputStream inStream) {
        ArrayList<Map<String, Object>> achievements = new ArrayList<Map<String, Object>>();
        SaxParser saxParser = new SaxParser();
        try{
            Map<String, Object> itemsInfo = ((ArrayList<Map<String, Object>>)saxParser.parse(inStream).get("items")).get(0);
            if (itemsInfo.containsKey("item"))
                achievements = (ArrayList<Map<String, Object>>)itemsInfo.get("item");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return achievements;
    }

    public ArrayList<Map<String, Object>> getLocalData(String location) {
        ArrayList<Map<String, Object>> achievements = new ArrayList<Map<String, Object>>();
        try{
            // The stream is closed only when parsing returns normally; any exception here leads to
            // an empty result.
            InputStream inStream = CBBCApplication.getExpansionAssetInputStream(location);

            achievements = getLocalData(inStream);
            if (inStream != null)
                inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return achievements;
    }

    /**
     * Only this feed passes extra HTTP headers, built by Constants for the platform named in the
     * feed's resource entry. The parser also gets the base path and the story types from the
     * app-specific settings.
     */
    public void startNewsroundFeedTask(IServiceResponse<StoryItem> eventListener) {
        Type cacheType = new TypeToken<ArrayList<StoryItem>>(){}.getType();

        String basePath = mConfig.getResourceFor("newsround-base-path").m_url;
        String feedUrl = mConfig.getResourceFor("newsround-feed-v2").m_url;
        String[] storyTypes = mConfig.appSpecificSettings.newsroundStoryTypes;
        String platform = mConfig.getResourceFor("newsround-feed-v2").m_platform;
        int timeout = mConfig.getFeedTimeoutMS();

        // Cache entries are typed as a list of StoryItem so Gson can rebuild them, with the cache
        // time taken from the configuration.
        CacheService cache = new CacheService(appPrefs, cacheType, mConfig.getCacheTimeMS());
        HashMap<String, String> newsroundHeaders = Constants.getNewsroundFeedHeaders(platform);

        NewsroundFeedParser parser = new NewsroundFeedParser(basePath, storyTypes);

        // A new request replaces any retry scheduled earlier for the same feed, so its timer entry
        // is dropped first.
        synchronized(m_retry_timers) {
            m_retry_timers.remove(FeedIdentifier_Newsround);
        }

        ServiceTask<StoryItem> serviceTask =
                new ServiceTask<StoryItem>(feedUrl, timeout, this,  cache, parser, eventListener, FeedIdentifier_Newsround, newsroundHeaders);
        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as the Newsround feed, but with no extra headers and a parser that needs no
     * settings.
     */
    public void startClipsFeedTask(IServiceResponse<ClipItem> eventListener) {
        Type cacheType = new TypeToken<ArrayList<ClipItem>>(){}.getType();

        String feedUrl = mConfig.getResourceFor("clips-feed").m_url;
        int timeout = mConfig.getFeedTimeoutMS();

        CacheService cache = new CacheService(appPrefs, cacheType, mConfig.getCacheTimeMS());
        ClipsFeedParser parser = new ClipsFeedParser();

        synchronized(m_retry_timers) {
            m_retry_timers.remove(FeedIdentifier_Clips);
        }

        ServiceTask<ClipItem> serviceTask =
                new ServiceTask<ClipItem>(feedUrl, timeout, this,  cache, parser, eventListener, FeedIdentifier_Clips);
        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as the clips feed, using the iPlayer resource URL and parser.
     */
    public void startIPlayerFeedTask(IServiceResponse<IPlayerItem> eventListener) {
        Type cacheType = new TypeToken<ArrayList<IPlayerItem>>(){}.getType();

        String feedUrl = mConfig.getResourceFor("iplayer-feed").m_url;
        int timeout = mConfig.getFeedTimeoutMS();

        CacheService cache = new CacheService(appPrefs, cacheType, mConfig.getCacheTimeMS() );
        IPlayerFeedParser parser = new IPlayerFeedParser();

        synchronized(m_retry_timers) {
            m_retry_timers.remove(FeedIdentifier_iPlayer);
        }

        ServiceTask<IPlayerItem> serviceTask =
                new ServiceTask<IPlayerItem>(feedUrl, timeout, this,  cache, parser, eventListener, FeedIdentifier_iPlayer);
        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The URL comes from Constants rather than mConfig, but the timeout and cache time still come
     * from the configuration currently held.
     */
    public void startConfigurationFeedDownload(final IServiceResponse<Configuration> eventListener) {
        Type cacheType = new TypeToken<ArrayList<Configuration>>(){}.getType();

        final String feedUrl = Constants.GetAppConfigUrl();
        int timeout = mConfig.getFeedTimeoutMS();

        CacheService cache = new CacheService(appPrefs, cacheType, mConfig.getCacheTimeMS() );
        ConfigurationParser parser = new ConfigurationParser();

        synchronized(m_retry_timers) {
            m_retry_timers.remove(FeedIdentifier_Config);
        }

        // intercept the calls from the ServiceTask so that on failure we fall back
        // to either the cached or the default configuration
        IServiceResponse<Configuration> eventHandler = new IServiceResponse<Configuration>() {
            @Override
            public void success(ArrayList<Configuration> items) {
                // Success is passed straight through to the caller's listener.
                eventListener.success(items);
            }

            @Override
            public void failure() {

                // Failure never reaches the caller's listener: the cached config for feedUrl is
                // decoded with Gson if the cache holds one, else the current mConfig is wrapped in
                // a one-item list, and either list is delivered as success. This cache is built
                // with a cache time of 0.
                ArrayList<Configuration> items = new ArrayList<Configuration>();
                Type cacheType = new TypeToken<ArrayList<Configuration>>(){}.getType();
                CacheService cache = new CacheService(appPrefs, cacheType, 0L);
                if (cache.contains(feedUrl)) {
                    String content = cache.getContent(feedUrl);
                    items = new Gson().fromJson(content, cache.getCacheType());
                }
                else {
                    items.add(mConfig);
                }

                eventListener.success(items);
            }
        };

        ServiceTask<Configuration> serviceTask =
                new ServiceTask<Configuration>(feedUrl, timeout, this,  cache, parser, eventHandler, FeedIdentifier_Config);
        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads R.raw.appconfig line by line and joins the lines without separators before Gson maps
     * the JSON to a Configuration. Any exception is printed and null is returned.
     */
    private Configuration loadDefaultConfiguration(Context context) {
        String json = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.appconfig);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            reader.close();
            json = sb.toString();
            return new Gson().fromJson(json, Configuration.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The counter is raised before execution inside the lock, so concurrent callers see the slot
     * as taken. Example: with 4 active, a fifth task is appended to the pending list instead of
     * starting.
     */
    static void queueImageTask(ImageTask task) {
        synchronized (s_image_tasks) {
            if (s_active_tasks < MaxActiveImageTasks) {
                s_active_tasks++;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                s_image_tasks.add(task);
            }
        }
    }

    /**
     * Must run once per finished task. It frees a slot, clears all pending tasks after a
     * CaptivePortal or NoConnection result, then starts the oldest pending task and takes the slot
     * again. Example: 4 active and 2 pending, one ends normally, so the count goes 3 then 4 and 1
     * stays pending. If it ends with CaptivePortal, both pending tasks are dropped and the count
     * stays at 3.
     */
    static void nextImageTask(ImageTask.ResultCode last_result) {
        ImageTask next_task;

        // Kick off the next image task (if there is one)
        synchronized (s_image_tasks) {
            s_active_tasks--;

            // If a previous image task encountered a captive portal or lost the connection,
            // remove any pending requests
            if (last_result == ImageTask.ResultCode.CaptivePortal) {
                s_image_tasks.clear();
                Log.d("DataService","Captive portal detected - flushing pending image tasks");
            }
            if (last_result == ImageTask.ResultCode.NoConnection) {
                s_image_tasks.clear();
                Log.d("DataService","Lost internet connection - flushing pending image tasks");
            }

            if (s_image_tasks.size() > 0) {
                next_task = s_image_tasks.get(0);
                s_image_tasks.remove(0);
                s_active_tasks++;

                next_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d("DataService","Image Task queue is empty.");
            }
        }
    }

    public static void ImageRequest(File cacheDir, int maxThumbnailWidth, String thumbnailUrl, final Integer primaryCubeId)
    {
        int maxWidth = 192;

        // The file under cacheDir is named by ImageHelper from the thumbnail URL.
        File destinationFile = new File(cacheDir, ImageHelper.getFilePathForItemURL(thumbnailUrl));
        ImageTask backTask = new ImageTask(maxWidth,
                thumbnailUrl,
                destinationFile,
                new TaskCallback<ImageTask>() {

                    @Override
                    public void onComplete(ImageTask task) {
                        SubApplicationWrapper.cubeItemDownloaded(primaryCubeId);
                        DataService.nextImageTask(task.getResultCode());
                    }

                    @Override
                    public void onError(ImageTask task) {
                        SubApplicationWrapper.cubeItemDownloaded(primaryCubeId);
                        DataService.nextImageTask(task.getResultCode());
                    }
                }
        );
        DataService.queueImageTask(backTask);
    }

    /**
     * Affects only feed tasks started afterwards; tasks already running keep the values read when
     * they began.
     */
    public void setConfiguration(Configuration config) {
        mConfig = config;
    }

}
