/*
 * Runs PhotoEditorActivity under Robolectric in landscape, from a temporary selfie to a saved JPEG
 * and a profile picture. The open helper seeds profile preferences, writes a PNG to the cache
 * folder and launches the activity with it. touch and idle feed events and drain the main looper,
 * so queued UI work finishes before each check. The EngineName shadow captures the profile name
 * passed to SubApplicationWrapper. Button tags show which accessories are locked.
 */
package uk.co.quarator.cbbcgocbbc.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SampleExpansionFile;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.menu.MainMenuActivity;

/** The photo editor from a picture to a saved photo and a profile picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PhotoEditorActivityTest.EngineName.class)
public class PhotoEditorActivityTest {

    /** Plays the engine's part for the one call checked here: the profile name it is sent. */
    @Implements(SubApplicationWrapper.class)
    public static class EngineName {
        /**
         * Holds the last name passed to UpdateProfileName. It is static, so it keeps its value
         * from one test to the next.
         */
        static String s_name;

        /**
         * Stores the name in place of the real static method, so the test can read it back.
         */
        @Implementation
        protected static void UpdateProfileName(String name) {
            s_name = name;
        }
    }

    /**
     * Runs every task queued on the main looper, so posted UI work is done before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reuses the gesture test's event builder and dispatches through the activity, so the event
     * passes through the activity's own touch handling.
     */
    private static void touch(PhotoEditorActivity a, int action, float... xy) {
        a.dispatchTouchEvent(GestureDetectorsTest.event(action, xy));
        idle();
    }

    private static PhotoEditorActivity open(boolean unlockFriday) throws Exception {
        SampleExpansionFile.install();
        SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
        // Profile 1, named Sam, is active. Its selfie launch count of 9 is one below the 10 in the
        // Profile1_pe_opened_10 key that the first test expects after opening.
        prefs.edit().putInt("ActiveProfile", 1).putString("Profile1_Name", "Sam")
                .putInt("Profile1_NumSelfiesLaunches", 9).commit();
        if (unlockFriday) {
            prefs.edit().putBoolean("Profile1_unlock:pe_brand_friday", true).commit();
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "selfie.png");
        // A 300 x 200 bitmap of one colour, saved as PNG, is the picture to edit.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // IsTempImage is true, and the check after setup expects the activity to have deleted the
        // file.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
                .putExtra("ImagePath", "file://" + photo.getAbsolutePath()).putExtra("IsTempImage", true);
        // setup() takes the activity through create, start and resume and makes it visible.
        PhotoEditorActivity a = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        idle();
        assertFalse(photo.exists());
        return a;
    }

    private static int[] buttonTags(PhotoEditorActivity a) {
        ViewGroup buttons = a.findViewById(R.id.accessories_scroll_buttons);
        int[] tags = new int[buttons.getChildCount()];
        for (int i = 0; i < tags.length; i++) {
            // Each button's tag must be an Integer; a missing or different tag fails the cast.
            tags[i] = (Integer) buttons.getChildAt(i).getTag();
        }
        return tags;
    }

    @Test
    public void addMoveRotateSaveAndUseAsProfile() throws Exception {
        PhotoEditorActivity a = open(false);
        SharedPreferences prefs = CBBCApplication.getSharedApp().getAppPrefs();
        assertNotNull(((ImageView) a.findViewById(R.id.photo_view)).getDrawable());
        assertTrue(prefs.contains("Profile1_pe_opened_10"));
        // the first 8 place accessories, the Friday ones (tag 2) and Dumping Ground ones (tag 3) are locked
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 2, 2, 2, 2, 3, 3, 3, 3]", java.util.Arrays.toString(buttonTags(a)));

        ViewGroup layer = a.findViewById(R.id.accessories_view);
        ViewGroup buttons = a.findViewById(R.id.accessories_scroll_buttons);
        // The third button, tag 2, adds an accessory to the layer and shows the add-accessory
        // controls.
        buttons.getChildAt(2).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_accessory_view).getVisibility());
        PhotoEditorActivity.AccessoryView acc = (PhotoEditorActivity.AccessoryView) layer.getChildAt(0);
        // the 128 px accessory starts at the top left
        assertTrue(acc.PointInside(20, 20));
        assertFalse(acc.PointInside(200, 150));

        // two fingers drag it by (100, 50)
        touch(a, MotionEvent.ACTION_DOWN, 40, 60);
        // The second finger makes a two-pointer gesture. The focus moves from (60,60) to (110,85)
        // to (160,110), a total of (100,50).
        touch(a, GestureDetectorsTest.pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 40, 60, 80, 60);
        touch(a, MotionEvent.ACTION_MOVE, 90, 85, 130, 85);
        touch(a, MotionEvent.ACTION_MOVE, 140, 110, 180, 110);
        touch(a, GestureDetectorsTest.pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 140, 110, 180, 110);
        touch(a, MotionEvent.ACTION_UP, 140, 110);
        // The 128 px square at (0,0) now spans (100,50) to (228,178), centred at (164,114). So
        // (20,20) is outside and (200,150) is inside.
        assertFalse(acc.PointInside(20, 20));
        assertTrue(acc.PointInside(200, 150));

        // two fingers turn 30 degrees anticlockwise about its centre (164, 114): so does the accessory.
        // 80 px from the centre at 75 degrees lies outside the square before, inside after.
        float px = 164 + 80 * (float) Math.cos(Math.toRadians(75));
        float py = 114 - 80 * (float) Math.sin(Math.toRadians(75));
        // The point is near (184.7, 36.7), above the square's top edge at y 50. After a 30 degree
        // turn it lies 45 degrees off the square's axes. At 80 px along a diagonal, it falls
        // within the 90.5 px half-diagonal.
        assertFalse(acc.PointInside(px, py));
        touch(a, MotionEvent.ACTION_DOWN, 124, 114);
        touch(a, GestureDetectorsTest.pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 124, 114, 204, 114);
        // The fingers start 40 px either side of the centre at 0 degrees, then go to 10, 20 and 30
        // degrees anticlockwise. The right finger's y is reduced because screen y grows downward.
        // The focus stays at (164,114), so the accessory turns without moving.
        for (int deg = 10; deg <= 30; deg += 10) {
            float dx = 40 * (float) Math.cos(Math.toRadians(deg));
            float dy = 40 * (float) Math.sin(Math.toRadians(deg));
            touch(a, MotionEvent.ACTION_MOVE, 164 - dx, 114 + dy, 164 + dx, 114 - dy);
        }
        assertTrue(acc.PointInside(px, py));

        // OK keeps it; another one, cancelled, goes
        a.findViewById(R.id.add_accessory_ok_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_accessories_view).getVisibility());
        // Button 5 adds a second accessory. The cancel button removes it, leaving the one already
        // confirmed.
        buttons.getChildAt(5).performClick();
        assertEquals(2, layer.getChildCount());
        a.findViewById(R.id.add_accessory_cancel_button).performClick();
        assertEquals(1, layer.getChildCount());

        // done, save: a JPEG in the editor's folder, a MediaStore row, pe_saved
        a.findViewById(R.id.add_accessories_done_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.done_editing_view).getVisibility());
        a.findViewById(R.id.done_editing_save_button).performClick();
        // Saved photos go to the gocbbc folder under the package name on external storage, and
        // exactly one file must be there.
        File[] saved = new File(Environment.getExternalStorageDirectory() + "/uk.co.quarator.cbbcgocbbc/gocbbc/").listFiles();
        assertEquals(1, saved.length);
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the photo was written as JPEG.
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
        // The first insert made through the content resolver is the MediaStore row, and its DATA
        // column holds the saved path.
        ContentValues row = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[0].getAbsolutePath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
        // DATE_TAKEN, in milliseconds, must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - row.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN)) < 60000);
        assertTrue(prefs.contains("Profile1_pe_saved"));
        assertFalse(a.findViewById(R.id.done_editing_save_button).isEnabled());

        // use as profile: the name is offered, OK makes a square profile picture and unlocks the brand
        a.findViewById(R.id.done_editing_set_as_profile_button).performClick();
        idle();
        EditText name = a.findViewById(R.id.save_as_profile_user_name_button);
        assertEquals("Sam", name.getText().toString());
        name.setText("Alex");
        a.findViewById(R.id.save_as_profile_ok_button).performClick();
        // The profile picture for profile 1 is square even though the source is 300 x 200. The
        // edited name reaches the shadowed engine call.
        Bitmap picture = CBBCApplication.getSharedApp().getUserProfilePicture(1);
        assertTrue(picture.getWidth() > 0);
        assertEquals(picture.getWidth(), picture.getHeight());
        assertEquals("Alex", EngineName.s_name);
        // Using the photo as a profile unlocks the Dumping Ground brand for profile 1.
        assertTrue(prefs.contains("Profile1_unlock:pe_brand_dumpingground"));
        assertEquals(View.GONE, a.findViewById(R.id.save_as_profile_view).getVisibility());

        // start over asks first, then goes to the selfies menu
        a.findViewById(R.id.done_editing_start_over_button).performClick();
        // Start over first shows a confirmation. Yes then starts MainMenuActivity, passing the
        // selfies menu as the StartupMode ordinal.
        assertEquals(View.VISIBLE, a.findViewById(R.id.confirm_quit_view).getVisibility());
        a.findViewById(R.id.confirm_quit_yes).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainMenuActivity.StartupMode.StartupMode_SelfiesMenu.ordinal(), next.getIntExtra("StartupMode", -1));
    }

    @Test
    public void unlockedBrandAccessoriesJoinTheUnlockedOnes() throws Exception {
        // With Friday unlocked, its four buttons carry tags 8 to 11, their own positions, while
        // the four Dumping Ground buttons still carry 3.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 3, 3, 3, 3]", java.util.Arrays.toString(buttonTags(open(true))));
    }
}
