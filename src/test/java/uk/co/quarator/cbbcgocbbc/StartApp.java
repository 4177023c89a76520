package uk.co.quarator.cbbcgocbbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.quarator.cbbcgocbbc.feeds.FeedServer;

/**
 * The start command (README, "Start the app"; not in the default test run): mvn -B test -Pstart
 * Starts the app as Android would, with Robolectric as the host: Robolectric creates the application from the
 * manifest, with the feed server stand-in up and the sample expansion file where a device keeps it, the
 * launcher activity is started, and the run plays only the host's part (the screen is on, the
 * services and activities the app starts are started, a video that cannot play here is reported finished).
 * It prints each screen it reaches and writes target/start-screen.png of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<VideoView> m_Finished = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // the native graphics set themselves up on the first file decode: let that be on this thread, before
        // the app's workers decode the images they download
        File probe = File.createTempFile("probe", ".png");
        try (FileOutputStream out = new FileOutputStream(probe)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(probe.getPath());
        FeedServer server = FeedServer.start(FeedServer.SAMPLE_FILES);
        System.out.println("feed server stand-in: " + FeedServer.SAMPLE_FILES + " at " + Constants.GetAppConfigUrl());
        System.out.println("expansion file: " + SampleExpansionFile.install());
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);

        // the download service the manifest declares, should the app start or bind it
        ServiceController<CBBCExpansionDownloaderService> service =
                Robolectric.buildService(CBBCExpansionDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CBBCExpansionDownloaderService.class), service.get().onBind(null));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        ActivityController<? extends Activity> current = show(intent, 1);
        int screens = 1;
        boolean serviceStarted = false;

        long quiet = System.currentTimeMillis();
        long end = quiet + 60000;
        while (System.currentTimeMillis() - quiet < 3000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            // Robolectric records a bind like a start: only the first is the app's startService
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && !serviceStarted) {
                System.out.println("  host: starts service " + started.getComponent().getShortClassName());
                service.withIntent(started).startCommand(0, 1);
                serviceStarted = true;
                acted = true;
            }
            VideoView video = findPlayingVideo(current.get().getWindow().getDecorView());
            if (video != null) {
                ShadowVideoView shadow = shadowOf(video);
                System.out.println("  host: video " + shadow.getVideoURIString() + " cannot play here: reported finished");
                m_Finished.add(video);
                shadow.getOnCompletionListener().onCompletion(null);
                acted = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current.pause();
                boolean finishing = current.get().isFinishing();
                ActivityController<? extends Activity> previous = current;
                current = show(next, ++screens);
                if (finishing)
                    previous.stop().destroy();
                acted = true;
            }
            if (acted)
                quiet = System.currentTimeMillis();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("last screen: " + describe(current.get()));
        screenshot(current.get(), new File("target", "start-screen.png"));
    }

    private ActivityController<? extends Activity> show(Intent intent, int number) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen " + number + ": " + describe(controller.get()));
        return controller;
    }

    /** The activity, the ids of the views it shows and their texts. */
    private static String describe(Activity activity) {
        StringBuilder views = new StringBuilder();
        collect(activity.getWindow().getDecorView().findViewById(android.R.id.content), views);
        return activity.getClass().getSimpleName() + views;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() == View.GONE)
            return;
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content)
            out.append(" [").append(view.getResources().getResourceEntryName(view.getId())).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    private VideoView findPlayingVideo(View view) {
        if (view instanceof VideoView && !m_Finished.contains(view)
                && shadowOf((VideoView) view).getCurrentVideoState() == ShadowVideoView.START)
            return (VideoView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findPlayingVideo(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
