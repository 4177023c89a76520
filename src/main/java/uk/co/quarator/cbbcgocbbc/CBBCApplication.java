package uk.co.quarator.cbbcgocbbc;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import uk.co.quarator.echo.EchoClient;

/**
 * SKELETON (to be completed by the application issue): the members the app's code calls.
 */
public class CBBCApplication extends Application {

    public interface FeedCompletedListener {
        void onFeedStarted();
        void onFeedCompleted();
    }

    private static CBBCApplication s_SharedApp;
    public String m_KillReason = "";
    private Activity m_CurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        s_SharedApp = this;
    }

    public static CBBCApplication getSharedApp() { return s_SharedApp; }
    public SharedPreferences getAppPrefs() { return getSharedPreferences("CBBCPrefs", MODE_PRIVATE); }
    public Activity getCurrentActivity() { return m_CurrentActivity; }
    public void setCurrentActivity(Activity activity) { m_CurrentActivity = activity; }
    public Map<Integer, Map<String, String>> getCubeItems() { return null; }
    public ArrayList<Map<String, Object>> getAchievements() { return null; }
    public ArrayList<Map<String, Object>> getUnlockables() { return null; }
    public String getConfigUrl(String key) { return null; }
    public void initialiseApp(Runnable onReady) { }
    public boolean hasCompletedInitialisation() { return false; }
    public void registerFeedCompleteListener(FeedCompletedListener listener) { }
    public void removeFeedCompleteListener(FeedCompletedListener listener) { }
    public void registerForCrashes() { }
    public static void onResume() { }
    public static void onPause() { }
    public static boolean isPaused() { return false; }
    public static boolean isScreenOn() { return true; }
    public static void onMuteMP() { }
    public static void onUnMuteMP() { }
    public void onScreenOn() { }
    public void onScreenOff() { }
    public Bitmap getUserProfilePicture(int profile_id) { return null; }
    public void setUserProfilePicture(int profile_id, Bitmap picture) { }
    public boolean doesUserHaveProfileImage(int profile_id) { return false; }
    public void deleteUserProfilePicture(int profile_id) { }
    public static boolean expansionFilesDelivered() { return false; }
    public static InputStream getExpansionAssetInputStream(String path) { return null; }
    public static AssetFileDescriptor getExpansionAssetFileDescriptor(String path) { return null; }
    public static String getExpansionAssetPath(String path) { return null; }
    public static Typeface getFontFromExpansionFile(String path) { return null; }
    public static void rotateAccelerometerValues(float[] in, float[] out) { }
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
