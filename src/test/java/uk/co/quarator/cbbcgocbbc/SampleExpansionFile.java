package uk.co.quarator.cbbcgocbbc;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts the sample expansion file (target/expansion.zip, zipped by the build) where a device keeps
 * it: the app's OBB folder, as main.<versionCode>.<package>.obb.
 */
public class SampleExpansionFile {

    public static File install() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts without the shared storage that holds a device's OBB folders
        if (context.getObbDir() == null) {
            ShadowEnvironment.addExternalDir("storage");
        }
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File obb = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        Files.copy(new File("target/expansion.zip").toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return obb;
    }
}
