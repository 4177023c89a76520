/*
 * Stores strings in SharedPreferences as JSON objects that carry an expiry timestamp, and reads
 * them back. saveToCache stamps each entry with the current time plus the configured duration.
 * hasExpired and getContent parse that same JSON again on every call. A missing key counts as
 * expired and yields null content.
 */
package uk.co.quarator.cbbcgocbbc.cache;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class CacheService {

    private SharedPreferences appPrefs;
    private Type cacheType;
    private long cacheDuration; //Duration before resource expires, in milliseconds

    public CacheService(SharedPreferences appPrefs, Type cacheType, long cacheDuration){
        this.appPrefs = appPrefs;
        this.cacheType = cacheType;
        this.cacheDuration = cacheDuration;
    }

    public void saveToCache(String key, String content){
        // Store the serialized cached object
        SharedPreferences.Editor editor = appPrefs.edit();
        // Expiry is fixed at write time, so setCacheDuration only affects entries saved
        // afterwards. For example, a duration of 60000 saved at time 1000 expires at 61000.
        CacheObject cacheObj = new CacheObject(System.currentTimeMillis()+ cacheDuration, content);
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(cacheObj));
        editor.apply();
    }

    public boolean contains(String key){
        return appPrefs.contains(key);
    }

    public boolean hasExpired(String key){
        //Deserialize the cached object then
        if(contains(key)){
            String serializedCachedObject = appPrefs.getString(key, "");
            Gson gson = new Gson();
            CacheObject cachedObject = gson.fromJson(serializedCachedObject, CacheObject.class);
            long curr_time = System.currentTimeMillis();
            Log.d("CacheService", key + " - TTL: " + (cachedObject.expiryTime - curr_time) + " ms");
            // Equality counts as expired, so an entry is stale from its expiry millisecond onward.
            return curr_time >= cachedObject.expiryTime;
        }
        return true;
    }

    public String getContent(String key){
        if(contains(key)){
            String serializedCachedObject = appPrefs.getString(key, "");
            Gson gson = new Gson();
            CacheObject cachedObject = gson.fromJson(serializedCachedObject, CacheObject.class);
            return cachedObject.content;
        }
        return null;
    }

    /**
     * Only returned here; the methods above always deserialize CacheObject itself.
     */
    public Type getCacheType(){return this.cacheType;}

    public void setCacheDuration(long cacheDuration){ this.cacheDuration = cacheDuration;}
}
