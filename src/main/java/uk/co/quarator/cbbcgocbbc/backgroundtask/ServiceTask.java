/*
 * Loads a feed on a background thread, parses it into a list of T, and reports the result to an
 * IServiceResponse. A cached copy that has not expired is used without any network call. Otherwise
 * the feed is downloaded, its timing is reported through MenuNativeInterface, the parsed items are
 * cached as JSON, and an expired cache is used as a fallback if the download fails. If no items at
 * all are available, onPostExecute schedules a fresh task on a Timer with increasing back-off
 * delays. The DataService's timer map, keyed by feed identifier, ensures that only the most
 * recently scheduled retry for a feed actually runs.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.Constants;
import uk.co.quarator.cbbcgocbbc.cache.CacheService;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;
import uk.co.quarator.cbbcgocbbc.parser.IParser;
import uk.co.quarator.cbbcgocbbc.service.DataService;
import uk.co.quarator.cbbcgocbbc.service.IServiceResponse;
import uk.co.quarator.cbbcgocbbc.service.NetworkService;

public class ServiceTask<T> extends AsyncTask<Void, Void, Void> {
  private DataService m_data_service;
  private IParser<T> parser;
  private ArrayList<T> mItems;
  private IServiceResponse<T> eventListener;
  private NetworkService networkHelper;
  private HashMap<String, String> headers;
  private CacheService cacheService;
  private String m_feed_identifier;

  /**
   * Counts attempts and is copied into each replacement task, so the back-off index keeps growing
   * across retries.
   */
  private int retrys;
  private String feedUrl;
  private int urlTimeout;
  private boolean isSuccessful;

  public ServiceTask(String feedUrl, int urlTimeoutMs, DataService dataService, CacheService cacheService, IParser<T> parser, IServiceResponse<T> eventListener, String feed_identifier) {
    // Delegates with an empty header map, which is also handed on to every retry.
    this(feedUrl, urlTimeoutMs, dataService, cacheService, parser, eventListener, feed_identifier, new HashMap<String, String>());
  }

  public ServiceTask(String feedUrl, int urlTimeoutMs, DataService dataService, CacheService cacheService, IParser<T> parser, IServiceResponse<T> eventListener, String feed_identifier, HashMap<String, String> headers) {
    this.feedUrl = feedUrl;
    this.m_data_service = dataService;
    this.cacheService = cacheService;
    this.parser = parser;
    this.eventListener = eventListener;
    this.urlTimeout = urlTimeoutMs;
    this.headers = headers;
    this.m_feed_identifier = feed_identifier;
    this.networkHelper = new NetworkService(urlTimeout, headers);
    this.isSuccessful = false;
  }

  @Override
  public Void doInBackground(Void... params) {
    // Incremented before any work, so the first attempt runs with retrys equal to 1.
    retrys++;
    Log.d("ServiceTask", "Attempt: " + retrys + " URL:" + feedUrl);
    if (cacheService.contains(feedUrl) && !cacheService.hasExpired(feedUrl)) {
      mItems = getItemsFromCache();
      isSuccessful = true;

      Log.d("ServiceTask", "Retrieving cached data for URL:" + feedUrl);

      // Even an empty or null cached list counts as success here, so no retry is scheduled from
      // this path.
      if (mItems == null || mItems.size() == 0) {
        Log.d("ServiceTask", "Cache is empty for URL:" + feedUrl);
      }
    } else {
    	try {
        Log.d("ServiceTask", "Attemtping to fetch URL:" + feedUrl);
    		String feed = networkHelper.getStringFromNetworkFeed(feedUrl);
    		int download_time_ms = networkHelper.getDownloadTimeMS();
    		MenuNativeInterface.registerRumDownloadFeedEvent( this.m_feed_identifier, download_time_ms);
    		mItems = parser.getItems(feed);
        // An empty parse result is not cached and leaves isSuccessful false, but mItems is a
        // non-null list, so onPostExecute still calls success with it and does not retry.
        if (mItems.size() > 0) {
          String content = new Gson().toJson(mItems, this.cacheService.getCacheType());
          cacheService.saveToCache(feedUrl, content);
          isSuccessful = true;
        } else {
          Log.d("ServiceTask", "Received no items for URL:" + feedUrl);
        }
      } catch (Exception e) {
        Log.d("ServiceTask", "Failed to get string from network for URL:" + feedUrl +
                  "\n\nCaught Exception - " + e.toString());
        // An expired cache is still returned on failure; this makes mItems non-null, so listeners
        // get the stale items through success() and no retry is scheduled.
        if (cacheService.contains(feedUrl)) {
          mItems = getItemsFromCache();
        }
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public void onPostExecute(Void params) {
    // Only a null item list counts as failure here; isSuccessful is used only inside shouldRetry.
    if (mItems != null) {
      eventListener.success(mItems);
    } else {
      eventListener.failure();

      if (this.shouldRetry()) {
        // Run the task again after a delay
        final int retry_delay =  this.getRetryDelay();
        Log.d("ServiceTask", "Task failed for URL:" + feedUrl +"\nRescheduling in " + retry_delay + "ms");

        // One Timer per retry; it is stored under this feed's identifier so that a later retry for
        // the same feed replaces it in the map.
        Timer t = new Timer();
        final Map<String, Timer> tmap = m_data_service.getRetryTimerMap();
        t.schedule(new TimerTask() {
          @Override
          public void run() {
            // One run per timer, so its thread ends after this
            t.cancel();
            // Remove and ensure that we're the scheduled retry callback. If not abort.
            synchronized(tmap)
            {
              Timer tcurr = tmap.get(m_feed_identifier);

              if(tcurr != t) {
                Log.d("ServiceTask", "Aborting retry task due to scheduled replacement" + feedUrl);
                return;
              } else {
                tmap.remove(m_feed_identifier);
              }
            }

            //Otherwise we must be the correct active task. Reschedule it.
            Log.d("ServiceTask", "Rescheduling service task for URL:" + feedUrl);
            // The new task gets its own NetworkService, so one set through setNetworkService is
            // not carried over into retries.
            ServiceTask<T> st = new ServiceTask<>(feedUrl, urlTimeout, m_data_service, cacheService, parser, eventListener, m_feed_identifier, headers);
            st.retrys = retrys;
            st.execute();
          }
        }, retry_delay);

        // Registering this timer makes any earlier pending timer for the feed fail the identity
        // check in its run(), so it aborts.
        synchronized(tmap) {
          tmap.put(m_feed_identifier, t);
        }
      }
    }
  }

  /**
   * Example: if BACK_OFF_TIMES has 4 entries, tasks with retrys 1 to 3 may retry and the task with
   * retrys 4 stops, giving at most 4 attempts in all.
   */
  public boolean shouldRetry() {
    return !this.isSuccessful && (this.retrys < Constants.BACK_OFF_TIMES.length);
  }

  /**
   * Indexed by the current attempt count, so the first retry waits BACK_OFF_TIMES[1] seconds and
   * element 0 is never used; the value is multiplied by 1000 to get milliseconds for Timer.
   */
  public int getRetryDelay() {
    Log.d("ServiceTask", feedUrl + " : backing off for: " + Constants.BACK_OFF_TIMES[this.retrys] + " seconds");
    return Constants.BACK_OFF_TIMES[this.retrys] * 1000;
  }

  public String getId() {
    return this.feedUrl;
  }

  public void setNetworkService(NetworkService service) {
    networkHelper = service;
  }

  public boolean isSuccessful() {
    return isSuccessful;
  }

  public ArrayList<T> getItems() {
    return mItems;
  }

  /**
   * Deserializes the cached JSON using the same type the content was serialized with in
   * doInBackground.
   */
  private ArrayList<T> getItemsFromCache(){
    String content = cacheService.getContent(feedUrl);
    return new Gson().fromJson(content, this.cacheService.getCacheType());
  }
}
