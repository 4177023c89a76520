package uk.co.quarator.cbbcgocbbc.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.quarator.cbbcgocbbc.CBBCExpansionDownloaderService;
import uk.co.quarator.cbbcgocbbc.R;

/** J1, J2: the launcher's two ways on, with and without the expansion file. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /** J2: no expansion file: the download UI shows and the refused licence keeps the app there. */
    @Test
    public void missingExpansionFileWaitsOnTheDownloadScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the declared download service runs, and binding to it reaches it
        ServiceController<CBBCExpansionDownloaderService> service =
                Robolectric.buildService(CBBCExpansionDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CBBCExpansionDownloaderService.class), service.get().onBind(null));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CBBCExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.state_downloading), ((TextView) root.getChildAt(0)).getText().toString());
        assertNull(activity.findViewById(R.id.loading_spinner));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
