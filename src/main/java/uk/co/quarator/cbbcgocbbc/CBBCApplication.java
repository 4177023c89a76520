package uk.co.quarator.cbbcgocbbc;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.jalraria.basicapp.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;
import uk.co.quarator.cbbcgocbbc.menu.CubeView;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;
import uk.co.quarator.cbbcgocbbc.model.ClipItem;
import uk.co.quarator.cbbcgocbbc.model.IPlayerItem;
import uk.co.quarator.cbbcgocbbc.model.StoryItem;
import uk.co.quarator.cbbcgocbbc.model.config.Brand;
import uk.co.quarator.cbbcgocbbc.model.config.Configuration;
import uk.co.quarator.cbbcgocbbc.model.config.Resources;
import uk.co.quarator.cbbcgocbbc.service.DataService;
import uk.co.quarator.cbbcgocbbc.service.IServiceResponse;
import uk.co.quarator.cbbcgocbbc.transformer.BrandTransformer;
import uk.co.quarator.cbbcgocbbc.transformer.ClipItemTransformer;
import uk.co.quarator.cbbcgocbbc.transformer.IPlayerItemTransformer;
import uk.co.quarator.cbbcgocbbc.transformer.StoryItemTransformer;
import uk.co.quarator.echo.EchoClient;

/**
 * The application: joins the configuration and content feeds into the cube items the menus show,
 * holds the app-wide pause, screen and mute state, the profile pictures, and reads the assets of
 * the expansion file.
 */
public class CBBCApplication extends Application {

    /**
     * Told when a feed refresh begins and when all its content feeds have reported. Called on the
     * UI thread.
     */
    public interface FeedCompletedListener {
        void onFeedStarted();
        void onFeedCompleted();
    }

    /**
     * Data files inside the expansion file, read through DataService.getLocalData.
     */
    private static final String k_AchievementsFile = "data/achievements.xml";
    private static final String k_UnlockablesFile = "data/unlockables.xml";

    /**
     * Downloaded cube thumbnails wider than this are shrunk to it.
     */
    private static final int k_MaxThumbnailWidth = 192;

    /**
     * The number of content feeds (newsround, clips, iPlayer) a refresh waits for.
     */
    private static final int k_ContentFeedCount = 3;

    private static CBBCApplication s_SharedApp;
    private static boolean s_RegisteredForCrashes = false;

    public String m_KillReason = "";
    private Activity m_CurrentActivity;

    private DataService m_DataService;
    private Configuration m_Config;
    private ArrayList<Map<String, Object>> m_BuiltinItems;
    private ArrayList<StoryItem> m_Stories = new ArrayList<StoryItem>();
    private ArrayList<ClipItem> m_Clips = new ArrayList<ClipItem>();
    private ArrayList<IPlayerItem> m_Episodes = new ArrayList<IPlayerItem>();
    private Map<Integer, Map<String, String>> m_CubeItems;
    private ArrayList<Map<String, Object>> m_Achievements;
    private ArrayList<Map<String, Object>> m_Unlockables;

    private final ArrayList<FeedCompletedListener> m_FeedListeners = new ArrayList<FeedCompletedListener>();
    private Runnable m_OnReady;
    private boolean m_InitialisationStarted = false;
    private boolean m_CompletedInitialisation = false;
    /**
     * Each start of the content feeds is a new round; a round completes once all its feeds have
     * reported, success or failure. Reports that come later (retries) only update the cubes.
     */
    private int m_FeedRound = 0;
    private int m_PendingFeeds = 0;

    private boolean m_Paused = false;
    private boolean m_ScreenOn = true;

    private ZipFile m_ExpansionZip;

    /**
     * On a network change the captive portal seen on the last network is forgotten and the engine
     * is told whether the app is online. Coming online after initialisation refreshes the feeds.
     */
    private final BroadcastReceiver m_ConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppConnectivityManager.setCaptivePortal(null);
            boolean online = AppConnectivityManager.hasInternetConnection();
            SubApplicationWrapper.updateOnlineState(online);
            if (online && m_InitialisationStarted) {
                refreshFeeds();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        s_SharedApp = this;

        // Hand the engine its context and the expansion file it reads its assets from
        Platform.setApplicationContext(this);
        Platform.registerOBBPath(getPackageName(), getExpansionFilePath());

        m_DataService = new DataService(this, getAppPrefs());
        m_BuiltinItems = m_DataService.getLocalData(getResources().openRawResource(R.raw.builtin_items));
        m_CubeItems = buildCubeItems();

        registerReceiver(m_ConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static CBBCApplication getSharedApp() { return s_SharedApp; }
    public SharedPreferences getAppPrefs() { return getSharedPreferences("CBBCPrefs", MODE_PRIVATE); }
    public Activity getCurrentActivity() { return m_CurrentActivity; }
    public void setCurrentActivity(Activity activity) { m_CurrentActivity = activity; }

    /**
     * Cube id to the cube's string map (CubeView's keys). Secondary sides name their main side in
     * CubeMainSideID.
     */
    public Map<Integer, Map<String, String>> getCubeItems() { return m_CubeItems; }

    /**
     * Sections, each holding its "achievement" list (id, title, description, dropdown).
     */
    public ArrayList<Map<String, Object>> getAchievements() {
        if (m_Achievements == null) {
            m_Achievements = m_DataService.getLocalData(k_AchievementsFile);
        }
        return m_Achievements;
    }

    /**
     * Unlockables (id, title).
     */
    public ArrayList<Map<String, Object>> getUnlockables() {
        if (m_Unlockables == null) {
            m_Unlockables = m_DataService.getLocalData(k_UnlockablesFile);
        }
        return m_Unlockables;
    }

    /**
     * The URL of the current configuration's resource with this key, or "" when there is none.
     */
    public String getConfigUrl(String key) {
        Resources resource = (m_Config != null) ? m_Config.getResourceFor(key) : null;
        return (resource != null) ? resource.getURL() : "";
    }

    /**
     * Starts the first refresh. onReady is posted to the UI thread once the configuration is in
     * and does not kill this version; the content feeds then follow.
     */
    public void initialiseApp(Runnable onReady) {
        m_OnReady = onReady;
        m_InitialisationStarted = true;
        refreshFeeds();
    }

    /**
     * True once the first round of content feeds has reported.
     */
    public boolean hasCompletedInitialisation() { return m_CompletedInitialisation; }

    public void registerFeedCompleteListener(FeedCompletedListener listener) {
        if (!m_FeedListeners.contains(listener)) {
            m_FeedListeners.add(listener);
        }
    }

    public void removeFeedCompleteListener(FeedCompletedListener listener) {
        m_FeedListeners.remove(listener);
    }

    /**
     * The configuration feed first; DataService falls back to the cached or bundled one, so it
     * always reports success.
     */
    private void refreshFeeds() {
        // Listeners may remove themselves while being told, so tell a copy
        for (FeedCompletedListener listener : new ArrayList<FeedCompletedListener>(m_FeedListeners)) {
            listener.onFeedStarted();
        }

        m_DataService.startConfigurationFeedDownload(new IServiceResponse<Configuration>() {
            @Override
            public void success(ArrayList<Configuration> items) {
                onConfigurationLoaded(items.get(0));
            }

            @Override
            public void failure() {
            }
        });
    }

    private void onConfigurationLoaded(Configuration config) {
        m_Config = config;
        m_DataService.setConfiguration(config);

        float version = getVersionNumber();
        if (config.shouldKillApp(version)) {
            m_KillReason = config.getKillMessage(version);
            Log.d("CBBCApplication", "Killed by the configuration: " + m_KillReason);
            if (m_CurrentActivity instanceof CBBCActivity) {
                ((CBBCActivity) m_CurrentActivity).goToKillSwitch();
            }
            return;
        }

        if (m_OnReady != null) {
            new Handler(Looper.getMainLooper()).post(m_OnReady);
            m_OnReady = null;
        }

        startContentFeeds();
    }

    private void startContentFeeds() {
        final int round = ++m_FeedRound;
        m_PendingFeeds = k_ContentFeedCount;

        // A failed feed keeps the items it had before
        m_DataService.startNewsroundFeedTask(new IServiceResponse<StoryItem>() {
            @Override
            public void success(ArrayList<StoryItem> items) {
                m_Stories = items;
                onFeedReported(round);
            }

            @Override
            public void failure() {
                onFeedReported(round);
            }
        });

        m_DataService.startClipsFeedTask(new IServiceResponse<ClipItem>() {
            @Override
            public void success(ArrayList<ClipItem> items) {
                m_Clips = items;
                onFeedReported(round);
            }

            @Override
            public void failure() {
                onFeedReported(round);
            }
        });

        m_DataService.startIPlayerFeedTask(new IServiceResponse<IPlayerItem>() {
            @Override
            public void success(ArrayList<IPlayerItem> items) {
                m_Episodes = items;
                onFeedReported(round);
            }

            @Override
            public void failure() {
                onFeedReported(round);
            }
        });
    }

    private void onFeedReported(int round) {
        if (round == m_FeedRound && m_PendingFeeds > 0) {
            m_PendingFeeds--;
            if (m_PendingFeeds > 0) {
                return;
            }

            updateCubeItems();
            m_CompletedInitialisation = true;
            SubApplicationWrapper.updateOnlineState(AppConnectivityManager.hasInternetConnection());

            for (FeedCompletedListener listener : new ArrayList<FeedCompletedListener>(m_FeedListeners)) {
                listener.onFeedCompleted();
            }
        } else {
            updateCubeItems();
        }
    }

    /**
     * Rebuilds the cubes, tells the engine, and fetches the thumbnails of the main sides and the
     * brands' backgrounds.
     */
    private void updateCubeItems() {
        m_CubeItems = buildCubeItems();
        SubApplicationWrapper.updateMenuCubes(m_CubeItems);

        for (Map.Entry<Integer, Map<String, String>> entry : m_CubeItems.entrySet()) {
            Map<String, String> cubeItem = entry.getValue();
            String thumbnailUrl = cubeItem.get("CubeThumbnailImageName");
            if (thumbnailUrl != null && thumbnailUrl.startsWith("http") && !cubeItem.containsKey("CubeMainSideID")) {
                DataService.ImageRequest(getCacheDir(), k_MaxThumbnailWidth, thumbnailUrl, entry.getKey());
            }
            if ("brand".equals(cubeItem.get(CubeView.k_CubeCategoryKey))) {
                String backgroundUrl = ImageHelper.GetBackgroundImageURLForBrand(cubeItem.get(CubeView.k_CubeBrandKey), getConfigUrl("brand-images-base-path"));
                DataService.ImageRequest(getCacheDir(), k_MaxThumbnailWidth, backgroundUrl, entry.getKey());
            }
        }
    }

    /**
     * Built-in items first, then each brand, story, clip and episode as a main side followed by
     * its secondary side. Every cube gets a voice-assist text: a brand's name, else its title.
     */
    private Map<Integer, Map<String, String>> buildCubeItems() {
        Map<Integer, Map<String, String>> cubeItems = new HashMap<Integer, Map<String, String>>();
        int cubeId = 0;

        for (Map<String, Object> item : m_BuiltinItems) {
            Map<String, String> cubeItem = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                cubeItem.put(entry.getKey(), (String) entry.getValue());
            }
            cubeItems.put(cubeId++, cubeItem);
        }

        if (m_Config != null) {
            String imageBaseUrl = getConfigUrl("brand-images-base-path");
            for (Brand brand : m_Config.getBrands()) {
                int mainSideId = cubeId++;
                cubeItems.put(mainSideId, BrandTransformer.toBrandShowCube(brand, imageBaseUrl));
                cubeItems.put(cubeId++, BrandTransformer.toSecondaryBrandCube(brand, mainSideId));
                cubeItems.get(mainSideId).put(CubeView.k_CubeVoiceAssistTextKey, brand.name);
                cubeItems.get(mainSideId + 1).put(CubeView.k_CubeVoiceAssistTextKey, brand.name);
            }
        }

        for (StoryItem story : m_Stories) {
            int mainSideId = cubeId++;
            cubeItems.put(mainSideId, StoryItemTransformer.toNewsroundPrimaryCubeItem(story));
            cubeItems.put(cubeId++, StoryItemTransformer.toNewsroundSecondaryCubeItem(story, mainSideId));
        }

        for (ClipItem clip : m_Clips) {
            int mainSideId = cubeId++;
            cubeItems.put(mainSideId, ClipItemTransformer.toClipPrimaryCubeItem(clip));
            cubeItems.put(cubeId++, ClipItemTransformer.toClipSecondaryCubeItem(clip, mainSideId));
        }

        String episodeBaseUrl = getConfigUrl("iplayer-base-path");
        for (IPlayerItem episode : m_Episodes) {
            int mainSideId = cubeId++;
            cubeItems.put(mainSideId, IPlayerItemTransformer.toIPlayerPrimaryCubeItem(episode, episodeBaseUrl));
            cubeItems.put(cubeId++, IPlayerItemTransformer.toIPlayerSecondaryCubeItem(episode, mainSideId));
        }

        for (Map<String, String> cubeItem : cubeItems.values()) {
            if (!cubeItem.containsKey(CubeView.k_CubeVoiceAssistTextKey)) {
                cubeItem.put(CubeView.k_CubeVoiceAssistTextKey, cubeItem.get(CubeView.k_CubeTitleKey));
            }
        }

        return cubeItems;
    }

    /**
     * The manifest's versionName as a number, as the kill switch compares versions.
     */
    private float getVersionNumber() {
        return Float.parseFloat(getPackageInfo().versionName);
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs a crash before the default handling ends the process. Registered once per process.
     */
    public void registerForCrashes() {
        if (s_RegisteredForCrashes) {
            return;
        }
        s_RegisteredForCrashes = true;

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("CBBCApplication", "Crash in thread " + thread.getName(), ex);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    /**
     * The app is paused while none of its screens is between onResume and onPause.
     */
    public static void onResume() { s_SharedApp.m_Paused = false; }
    public static void onPause() { s_SharedApp.m_Paused = true; }
    public static boolean isPaused() { return s_SharedApp.m_Paused; }
    public static boolean isScreenOn() { return s_SharedApp.m_ScreenOn; }

    /**
     * Silences the current screen's music and sound effects.
     */
    public static void onMuteMP() {
        setCurrentScreenVolume(0.0f);
    }

    /**
     * Gives the current screen's music and sound effects back the volume the active profile's
     * SoundOn setting gives.
     */
    public static void onUnMuteMP() {
        boolean sound_enabled = !MenuNativeInterface.loadSavedValue(
                MenuNativeInterface.getActiveProfile(), "SoundOn", "true").equalsIgnoreCase("false");
        setCurrentScreenVolume(sound_enabled ? 1.0f : 0.0f);
    }

    private static void setCurrentScreenVolume(float volume) {
        Activity activity = s_SharedApp.getCurrentActivity();
        if (activity instanceof CBBCActivity) {
            CBBCActivity screen = (CBBCActivity) activity;
            if (screen.m_Music != null) {
                screen.m_Music.setVolume(volume, volume);
            }
            for (MediaPlayer sound : screen.m_SoundEffects) {
                sound.setVolume(volume, volume);
            }
        }
    }

    public void onScreenOn() { m_ScreenOn = true; }
    public void onScreenOff() { m_ScreenOn = false; }

    private File getProfilePictureFile(int profile_id) {
        return new File(getFilesDir(), "profile_" + profile_id + ".png");
    }

    /**
     * A new bitmap each call (callers may recycle it), or null when the profile has no picture.
     */
    public Bitmap getUserProfilePicture(int profile_id) {
        File file = getProfilePictureFile(profile_id);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Saved at once, so the caller may recycle the picture afterwards.
     */
    public void setUserProfilePicture(int profile_id, Bitmap picture) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(getProfilePictureFile(profile_id));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    public boolean doesUserHaveProfileImage(int profile_id) {
        return getProfilePictureFile(profile_id).exists();
    }

    public void deleteUserProfilePicture(int profile_id) {
        getProfilePictureFile(profile_id).delete();
    }

    /**
     * Where a device keeps the main expansion file: the app's OBB folder, under
     * main.<versionCode>.<package>.obb.
     */
    private String getExpansionFilePath() {
        String fileName = "main." + getPackageInfo().versionCode + "." + getPackageName() + ".obb";
        return new File(getObbDir(), fileName).getAbsolutePath();
    }

    public static boolean expansionFilesDelivered() {
        return new File(s_SharedApp.getExpansionFilePath()).exists();
    }

    private synchronized ZipFile getExpansionZip() throws IOException {
        if (m_ExpansionZip == null) {
            m_ExpansionZip = new ZipFile(getExpansionFilePath());
        }
        return m_ExpansionZip;
    }

    /**
     * The asset at this path inside the expansion file, or null when it is not there.
     */
    public static InputStream getExpansionAssetInputStream(String path) {
        try {
            ZipFile zip = s_SharedApp.getExpansionZip();
            ZipEntry entry = zip.getEntry(path);
            return (entry != null) ? zip.getInputStream(entry) : null;
        } catch (IOException e) {
            Log.d("CBBCApplication", "No expansion file asset " + path + ": " + e);
            return null;
        }
    }

    /**
     * Media players, video views and fonts need a file of their own: the asset is copied out to
     * the cache folder once. Returns the copy's path, or null when the asset is not there.
     */
    public static String getExpansionAssetPath(String path) {
        File file = new File(s_SharedApp.getCacheDir(), "expansion/" + path);
        if (!file.exists()) {
            InputStream in = getExpansionAssetInputStream(path);
            if (in == null) {
                return null;
            }
            OutputStream out = null;
            boolean copied = false;
            try {
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(out);
                closeQuietly(in);
            }
            if (!copied) {
                file.delete();
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    public static AssetFileDescriptor getExpansionAssetFileDescriptor(String path) {
        String filePath = getExpansionAssetPath(path);
        if (filePath == null) {
            return null;
        }
        try {
            File file = new File(filePath);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, 0, file.length());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getFontFromExpansionFile(String path) {
        String filePath = getExpansionAssetPath(path);
        return (filePath != null) ? Typeface.createFromFile(filePath) : null;
    }

    private static void closeQuietly(java.io.Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Turns accelerometer values from the device's natural axes into the current screen's axes.
     */
    public static void rotateAccelerometerValues(float[] in, float[] out) {
        WindowManager windowManager = (WindowManager) s_SharedApp.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                out[0] = -in[1];
                out[1] = in[0];
                break;
            case Surface.ROTATION_180:
                out[0] = -in[0];
                out[1] = -in[1];
                break;
            case Surface.ROTATION_270:
                out[0] = in[1];
                out[1] = -in[0];
                break;
            default:
                out[0] = in[0];
                out[1] = in[1];
                break;
        }
        out[2] = in[2];
    }
    private Handler m_EchoHandler;
    public synchronized Handler getEchoHandler() {
        if (m_EchoHandler == null) {
            android.os.HandlerThread echo_thread = new android.os.HandlerThread("Echo");
            echo_thread.start();
            m_EchoHandler = new Handler(echo_thread.getLooper());
        }
        return m_EchoHandler;
    }
    private EchoClient m_EchoComScoreClient;
    public EchoClient getEchoComScoreClient() {
        if (m_EchoComScoreClient == null) {
            m_EchoComScoreClient = new EchoClient(new uk.co.quarator.echo.delegate.comscore.ComScoreDelegate(
                    getString(R.string.app_name), uk.co.quarator.echo.enumerations.ApplicationType.MOBILE_APP,
                    "cbbc.central.app.start", this, new uk.co.quarator.echo.device.EchoDeviceDataProvider(this),
                    new com.comscore.streaming.StreamSense(), new uk.co.quarator.echo.delegate.comscore.CSAppTag(),
                    uk.co.quarator.echo.delegate.comscore.ComScoreDelegate.getDefaultConfig()));
        }
        return m_EchoComScoreClient;
    }
}
