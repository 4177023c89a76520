package uk.co.quarator.echo.device;

import android.content.Context;
import android.content.res.Configuration;
import android.view.accessibility.AccessibilityManager;

import uk.co.quarator.echo.enumerations.Orientation;

/**
 * What the device tells about itself for the standard labels: its orientation and whether a screen
 * reader is on.
 */
public class EchoDeviceDataProvider {

    private final Context context;

    public EchoDeviceDataProvider(Context context) {
        this.context = context;
    }

    public Orientation getOrientation() {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return Orientation.PORTRAIT;
            case Configuration.ORIENTATION_LANDSCAPE:
                return Orientation.LANDSCAPE;
            default:
                return Orientation.UNKNOWN;
        }
    }

    /**
     * A screen reader explores the screen by touch, so it is on when touch exploration is.
     */
    public boolean isScreenReaderEnabled() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager.isEnabled() && manager.isTouchExplorationEnabled();
    }
}
