/*
 * Runs the menu screen: the native engine draws into the render view and this activity lays
 * Android views over it, changing them when the engine calls the public methods. onCreate reads
 * the startup mode from the intent and shows that mode's overlays. It waits for the first layout,
 * then builds the engine app on the render thread, with its size taken from the measured view.
 * Photo requests go out to the camera or gallery and come back through onActivityResult into the
 * photo editor. The whack-a-mole clock polls the engine from a timer thread, reading on the render
 * thread and drawing on the UI thread.
 */
package uk.co.quarator.cbbcgocbbc.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalraria.basicapp.AccessibilityExtensionManager;
import com.jalraria.basicapp.BasicAndroidApp;
import com.jalraria.basicapp.PotentialRenderView;
import com.jalraria.basicapp.VirtualView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.dumpingground.DumpingGroundMenuActivity;
import uk.co.quarator.cbbcgocbbc.games.ClockView;
import uk.co.quarator.cbbcgocbbc.photoeditor.PhotoEditorActivity;

/**
 * The main menu screen. The native engine draws the menu into the render view; this activity starts
 * it in its startup mode and shows the menu's own views over it (popups, menu bar, profile editor,
 * the Micro Mania, selfies and whack-a-mole screens) as MenuNativeInterface hands on the engine's
 * calls.
 */
public class MainMenuActivity extends CBBCActivity implements AccessibilityExtensionManager.AccessibilityExtensionManagerInterface {

    /**
     * Sent as an ordinal in the "StartupMode" extra; a missing extra gives the plain main menu.
     */
    public enum StartupMode {
        /**
         * The intent carries these as ordinals, so a new mode must go at the end; reordering would
         * send existing callers to a different screen.
         */
        StartupMode_MainMenu,
        StartupMode_SelfiesMenu,
        StartupMode_Camera,
        StartupMode_MicroManiaMenu,
    }

    /**
     * onCreate indexes values() directly with the "CameraMode" extra, so a sender may only pass 0,
     * the one ordinal here.
     */
    public enum CameraMode {
        CameraMode_Selfies,
    }

    /**
     * Request codes must be nonzero, because openLink treats 0 as "no result wanted" and calls
     * startActivity instead.
     */
    static final int k_RequestCamera = 1;
    static final int k_RequestGallery = 2;
    static final int k_RequestNewsround = 3;

    /**
     * BasicAndroidApp.getAccessibilityInfo gives one record of this many ints per item: virtual view
     * id, left, top, right, bottom (pixels in the render view), selectable (1 or 0) and the id of the
     * cube item whose voice-assist text is read out.
     */
    static final int k_AccessibilityRecordSize = 7;

    private StartupMode m_StartupMode;
    private CameraMode m_CameraMode;
    /**
     * The engine draws here, and it is also the host view for the accessibility virtual views.
     */
    private PotentialRenderView m_RenderView;
    private AccessibilityExtensionManager m_Accessibility;
    private EditText m_ProfileNameEditor;
    /**
     * Non-null only while the clock is running; updateWhackAMoleClock reads null as "stopped" and
     * drops late readings.
     */
    private Timer m_WhackAMoleClockTimer;
    /**
     * 0 means the next clock reading sets the clock's full span. Only whackAMolePlayPressed resets
     * it, so resuming after a pause keeps the original span.
     */
    private float m_WhackAMoleMaxTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // With no extra the default ordinal is 0, the plain main menu; an ordinal outside the enum
        // would throw here.
        m_StartupMode = StartupMode.values()[getIntent().getIntExtra("StartupMode", StartupMode.StartupMode_MainMenu.ordinal())];
        m_CameraMode = CameraMode.values()[getIntent().getIntExtra("CameraMode", CameraMode.CameraMode_Selfies.ordinal())];

        m_RenderView = (PotentialRenderView) findViewById(R.id.potentialRenderView);
        setGLView(m_RenderView);

        // The engine's items are presented to accessibility services as virtual views of the render view
        m_Accessibility = new AccessibilityExtensionManager(m_RenderView, this);
        // Accessibility services query the render view through m_Accessibility, which calls back
        // into getVirtualViews and uses this class as its interface.
        ViewCompat.setAccessibilityDelegate(m_RenderView, m_Accessibility);

        // The native menu needs the view's size, so it is started once the view has been laid out
        m_RenderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layouts don't start the
                // menu again; the getApp() check stops an existing app from being replaced.
                m_RenderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (getApp() == null) {
                    setupApp();
                }
            }
        });

        // Only the overlays and analytics page are set up here; the engine menu for the same mode
        // is chosen later in setupApp.
        switch (m_StartupMode) {
            case StartupMode_SelfiesMenu:
                MenuNativeInterface.registerAnalyticsPage("cbbc.central.game.selfies.page");
                findViewById(R.id.photoeditor_start).setVisibility(View.VISIBLE);
                break;
            case StartupMode_Camera:
                MenuNativeInterface.registerAnalyticsPage("cbbc.central.game.selfies.page");
                findViewById(R.id.photoeditor_start).setVisibility(View.VISIBLE);
                // savedInstanceState is null only on a fresh start, so recreating the activity
                // does not open the camera a second time.
                if (savedInstanceState == null && m_CameraMode == CameraMode.CameraMode_Selfies) {
                    takePhoto();
                }
                break;
            case StartupMode_MicroManiaMenu:
                MenuNativeInterface.registerAnalyticsPage("cbbc.central.game.micromania.page");
                showScores(R.id.micromania_last_score_text, "MicroMania_LastScore", R.id.micromania_best_score_text, "MicroMania_BestScore");
                findViewById(R.id.microgame_start).setVisibility(View.VISIBLE);
                break;
            default:
                MenuNativeInterface.registerAnalyticsPage("cbbc.central.home.page");
                break;
        }
    }

    /**
     * Starts the native menu for the startup mode on the render thread and holds it as the app.
     */
    void setupApp() {
        // The cube items and brand map are built on the UI thread and captured as finals before
        // the work moves to the render thread.
        final Map<Integer, Map<String, String>> items = getCBBCApplication().getCubeItems();
        final Map<String, Integer> brands = getBrandCubeIDs(items);
        runOnGLThread(new Runnable() {
            public void run() {
                // The size is read on the render thread when the runnable runs, which is after the
                // layout that triggered setupApp.
                int viewWidth = m_RenderView.getMeasuredWidth();
                int viewHeight = m_RenderView.getMeasuredHeight();
                int cubeSize = MenuNativeInterface.getCubeImageSize();
                // A width of 0 means the view was never measured, and then no app is created.
                if (viewWidth > 0) {
                    // Integer division counts only whole cubes: a 1080x1920 view with a cube size
                    // of 120 gives 9 cubes across and 16 down, and any remainder is dropped.
                    int cubeCountX = viewWidth / cubeSize;
                    int cubeCountY = viewHeight / cubeSize;
                    BasicAndroidApp menuApp;
                    switch (m_StartupMode) {
                        case StartupMode_SelfiesMenu:
                        case StartupMode_Camera:
                            // The three menus take identical arguments; cubeSize is passed as both
                            // cube width and cube height, so the cubes are square.
                            menuApp = SubApplicationWrapper.goToSelfiesMenu(items, brands, viewWidth, viewHeight, cubeSize, cubeSize, cubeCountX, cubeCountY, cubeSize, viewWidth);
                            break;
                        case StartupMode_MicroManiaMenu:
                            menuApp = SubApplicationWrapper.goToMicroManiaMenu(items, brands, viewWidth, viewHeight, cubeSize, cubeSize, cubeCountX, cubeCountY, cubeSize, viewWidth);
                            break;
                        default:
                            menuApp = SubApplicationWrapper.goToMainMenu(items, brands, viewWidth, viewHeight, cubeSize, cubeSize, cubeCountX, cubeCountY, cubeSize, viewWidth);
                            break;
                    }
                    setApp(menuApp);

                    // This runs after setApp, so a screen that is already off when the menu starts
                    // is handled with the new app in place.
                    if (!isScreenOn()) {
                        onScreenOff();
                    }
                }
            }
        });
    }

    /**
     * Each brand's name with the id of its brand cube.
     */
    static Map<String, Integer> getBrandCubeIDs(Map<Integer, Map<String, String>> items) {
        // Keyed by brand name. If two brand cubes share a name, only one id is kept, and which one
        // depends on the order the items map iterates in.
        Map<String, Integer> brands = new HashMap<String, Integer>();
        for (Map.Entry<Integer, Map<String, String>> item : items.entrySet()) {
            // The constant is written first, so an item with no category is skipped rather than
            // failing.
            if ("brand".equals(item.getValue().get(CubeView.k_CubeCategoryKey))) {
                brands.put(item.getValue().get(CubeView.k_CubeBrandKey), item.getKey());
            }
        }
        return brands;
    }

    //////////////////////////////////////////////////////////////////////////
    // Popups

    public void showNotificationPopup(String notification) {
        // Both popups share one view, so a second call before dismissal replaces the first popup's
        // text and background.
        showDropdown(notification, R.drawable.dropdown_popup_background);
    }

    public void showAchievementNotificationPopup(String text) {
        showDropdown(text, R.drawable.notification_achievement);
    }

    void showDropdown(String text, int background) {
        View popup = findViewById(R.id.dropdown_popup_window);
        popup.setBackgroundResource(background);
        ((TextView) findViewById(R.id.dropdown_label)).setText(text);
        popup.setVisibility(View.VISIBLE);
        // Announcing the text means screen-reader users hear the popup without having to find it.
        popup.announceForAccessibility(text);
    }

    public void notificationPopupPressed(View view) {
        // The popup is hidden before the engine hears of the dismissal, so the engine can show the
        // next popup straight away.
        findViewById(R.id.dropdown_popup_window).setVisibility(View.GONE);
        SubApplicationWrapper.notificationDropdownDismissed();
    }

    //////////////////////////////////////////////////////////////////////////
    // Menu bar and nav menu

    public void hideMenuBar(boolean animated) {
        final View menuBar = findViewById(R.id.nav_bar_view);
        if (animated) {
            // Slides the bar up by its own height and hides it only when the animation ends;
            // showMenuBar makes it visible first and then slides it back to 0.
            menuBar.animate().translationY(-menuBar.getHeight()).withEndAction(new Runnable() {
                public void run() {
                    menuBar.setVisibility(View.GONE);
                }
            });
        } else {
            // Sets the same end state as the animated path, offset and GONE, so a later animated
            // show starts from the same place.
            menuBar.setTranslationY(-menuBar.getHeight());
            menuBar.setVisibility(View.GONE);
        }
    }

    public void showMenuBar(boolean animated) {
        View menuBar = findViewById(R.id.nav_bar_view);
        // Made visible before it moves, otherwise the slide back into place could not be seen.
        menuBar.setVisibility(View.VISIBLE);
        if (animated) {
            menuBar.animate().translationY(0);
        } else {
            menuBar.setTranslationY(0);
        }
    }

    /**
     * The engine draws the nav menu; this shades the screen behind it and turns the menu button.
     */
    public void updateNavMenu(boolean visible, float shadowalpha, float icon_spin) {
        View shadow = findViewById(R.id.nav_bg);
        shadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        // shadowalpha is a view alpha from 0 to 1, and icon_spin is a rotation in degrees for the
        // menu button.
        shadow.setAlpha(shadowalpha);
        findViewById(R.id.findMenuButton).setRotation(icon_spin);
    }

    public void resetNavMenu() {
        // Clears the shade and turns the button back to 0 degrees.
        updateNavMenu(false, 0.0f, 0.0f);
    }

    public void toggleNavMenuPressed(View view) {
        SubApplicationWrapper.toggleNavMenu();
    }

    //////////////////////////////////////////////////////////////////////////
    // Intro video and start screen

    public void playIntroVideo(boolean full_intro) {
        final VideoView videoView = (VideoView) findViewById(R.id.intro_video);
        // The first-time intro plays when full_intro is true; otherwise the returning-user intro
        // plays.
        String path = CBBCApplication.getExpansionAssetPath(full_intro ? "fmv/intro_1_firsttimeuser.mp4" : "fmv/intro_2_returninguser.mp4");
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                onIntroVideoComplete();
            }
        });
        // A missing or broken video ends the intro at once
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, and MediaPlayer then skips the
                // completion listener, so only this path runs.
                onIntroVideoComplete();
                return true;
            }
        });
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse("file://" + path));
        videoView.requestFocus();
        videoView.start();
    }

    void onIntroVideoComplete() {
        VideoView videoView = (VideoView) findViewById(R.id.intro_video);
        // The visibility check lets only the first call get through, so introVideoComplete reaches
        // the engine once per playback.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            SubApplicationWrapper.introVideoComplete();
        }
    }

    public void showStartScreenItems() {
        findViewById(R.id.press_start_items).setVisibility(View.VISIBLE);
    }

    public void hideStartScreenItems() {
        findViewById(R.id.press_start_items).setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////////////////
    // Profiles

    /**
     * Places the name editor over the engine's name field; frame is in render view pixels.
     */
    public void showProfileNameEditor(String text, Rect frame) {
        // The editor is created on the first call and reused after that. It is added to
        // profile_items, whose FrameLayout params place it by margins.
        if (m_ProfileNameEditor == null) {
            m_ProfileNameEditor = new EditText(this);
            m_ProfileNameEditor.setSingleLine();
            m_ProfileNameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            m_ProfileNameEditor.setContentDescription("Enter your name");
            m_ProfileNameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done sends the name and closes the keyboard, but the editor stays visible
                    // until the profile items are hidden.
                    SubApplicationWrapper.updateProfileName(v.getText().toString());
                    hideKeyboard();
                    return true;
                }
            });
            ((ViewGroup) findViewById(R.id.profile_items)).addView(m_ProfileNameEditor);
        }
        // Example: a frame of (100, 200, 500, 260) gives a 400x60 editor whose top-left corner is
        // at 100, 200.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width(), frame.height());
        params.leftMargin = frame.left;
        params.topMargin = frame.top;
        m_ProfileNameEditor.setLayoutParams(params);
        m_ProfileNameEditor.setText(text);
        m_ProfileNameEditor.setVisibility(View.VISIBLE);
        m_ProfileNameEditor.requestFocus();
    }

    public void showProfileOKButton() {
        findViewById(R.id.profile_ok_button).setVisibility(View.VISIBLE);
    }

    public void showProfileDeleteButton() {
        findViewById(R.id.profile_delete_button).setVisibility(View.VISIBLE);
    }

    public void profileOkPressed(View view) {
        // The name is sent only when the editor is showing. It goes before profileContinuePressed
        // so the engine has it when it continues.
        if (m_ProfileNameEditor != null && m_ProfileNameEditor.getVisibility() == View.VISIBLE) {
            SubApplicationWrapper.updateProfileName(m_ProfileNameEditor.getText().toString());
        }
        hideProfileItems();
        SubApplicationWrapper.profileContinuePressed();
    }

    public void profileDeletePressed(View view) {
        findViewById(R.id.delete_profile_popup).setVisibility(View.VISIBLE);
    }

    public void profileDeleteYesPressed(View view) {
        findViewById(R.id.delete_profile_popup).setVisibility(View.GONE);
        // The overlays are hidden before the engine is told, so they are gone whatever screen the
        // engine moves to next.
        hideProfileItems();
        SubApplicationWrapper.deleteProfile();
    }

    public void profileDeleteNoPressed(View view) {
        findViewById(R.id.delete_profile_popup).setVisibility(View.GONE);
    }

    void hideProfileItems() {
        // hideKeyboard uses the editor's window token, so it is called only once the editor
        // exists.
        if (m_ProfileNameEditor != null) {
            hideKeyboard();
            m_ProfileNameEditor.setVisibility(View.GONE);
        }
        findViewById(R.id.profile_ok_button).setVisibility(View.GONE);
        findViewById(R.id.profile_delete_button).setVisibility(View.GONE);
    }

    void hideKeyboard() {
        // Only the name editor's keyboard is dismissed, because the token comes from
        // m_ProfileNameEditor.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_ProfileNameEditor.getWindowToken(), 0);
    }

    //////////////////////////////////////////////////////////////////////////
    // Cube selection

    /**
     * Built-in game cubes carry the category "game" and the game's name as their link; media cubes
     * open their link with the device's browser or player.
     */
    public void itemSelected(Map<String, String> itemInfo) {
        String category = itemInfo.get(CubeView.k_CubeCategoryKey);
        String link = itemInfo.get(CubeView.k_CubeLinkKey);

        // A category or game link not listed here does nothing.
        if ("game".equals(category)) {
            if ("midnightsneak".equals(link)) {
                goToScreen(DumpingGroundMenuActivity.class, true);
            } else if ("micromania".equals(link)) {
                goToMicroManiaMenu();
            } else if ("selfies".equals(link)) {
                goToSelfiesMenu();
            } else if ("whackattack".equals(link)) {
                showWhackAMoleStart();
            }
        } else if ("newsround".equals(category) || "newsround_secondary".equals(category)) {
            // The engine is told when the story's browser returns
            openLink(link, k_RequestNewsround);
        } else if ("watch".equals(category) || "watch_secondary".equals(category) || "iplayer".equals(category)) {
            // requestCode 0 opens the link with no result wanted, so the engine is not told when
            // it closes.
            openLink(link, 0);
        }
    }

    void openLink(String link, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            if (requestCode != 0) {
                startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            // If no app can open the link, the failure is only logged and no result comes back.
            ex.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Transitions and menu modes

    /**
     * While the engine moves between screens its items change: the profile items go and the
     * accessibility views wait for the engine's next notifyWindowContentChanged.
     */
    public void onTransitionStarted() {
        hideProfileItems();
        // The menu button stays disabled until onTransitionCompleted, so the nav menu can't be
        // toggled mid-transition.
        findViewById(R.id.findMenuButton).setEnabled(false);
        m_Accessibility.clearAndBlockUntilNotify(0);
    }

    public void onTransitionCompleted() {
        findViewById(R.id.findMenuButton).setEnabled(true);
    }

    public void onSetMenuMode(int menu_mode, int old_mode) {
        // Calling again with the same mode leaves the delete popup and profile items as they are.
        if (menu_mode != old_mode) {
            findViewById(R.id.delete_profile_popup).setVisibility(View.GONE);
            hideProfileItems();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Micro Mania and selfies screens

    public void microManiaPlayPressed(View view) {
        // The best score belongs to the current profile and is 0 if none has been saved.
        int best_score = MenuNativeInterface.loadSavedIntForCurrentProfile("MicroMania_BestScore", 0);
        goToMicroGames(null, new ArrayList(), 3, 0, best_score, 0);
    }

    public void closePressed(View view) {
        goToMainMenu();
    }

    public void cameraPressed(View view) {
        takePhoto();
    }

    public void galleryPressed(View view) {
        pickPhoto();
    }

    /**
     * Takes a photo with the device's camera app, or picks one from the gallery when there is none.
     */
    void takePhoto() {
        // Without EXTRA_OUTPUT, the camera app returns a small Bitmap in the "data" extra, which
        // onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent, k_RequestCamera);
        } catch (ActivityNotFoundException ex) {
            pickPhoto();
        }
    }

    void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, k_RequestGallery);
        } catch (ActivityNotFoundException ex) {
            // With no gallery either, nothing opens and the failure is only logged.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Newsround is checked before the result code because a browser seldom returns RESULT_OK;
        // the engine is told the browser closed whatever the result.
        if (requestCode == k_RequestNewsround) {
            SubApplicationWrapper.newsroundBrowserClosed();
        } else if (resultCode == RESULT_OK && data != null) {
            if (requestCode == k_RequestCamera && data.getExtras() != null) {
                // The camera app hands back the photo itself; it is kept in a temporary file
                // that the photo editor deletes once it has read it
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                try {
                    // The file goes in the app's cache directory with a unique name, so photos
                    // taken one after another don't overwrite each other.
                    File file = File.createTempFile("selfie", ".png", getCacheDir());
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 makes no difference to the
                    // output.
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The stream is closed before the editor starts, so the editor reads a
                    // complete file.
                    out.close();
                    openPhotoEditor(Uri.fromFile(file).toString(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == k_RequestGallery && data.getData() != null) {
                // A gallery image is passed on as its content URI and flagged as not temporary, so
                // the editor leaves it alone.
                openPhotoEditor(data.getData().toString(), false);
            }
        }
    }

    void openPhotoEditor(String imagePath, boolean isTempImage) {
        Bundle bundle = new Bundle();
        bundle.putString("ImagePath", imagePath);
        // IsTempImage tells the editor whether it owns the file at ImagePath.
        bundle.putBoolean("IsTempImage", isTempImage);
        goToScreen(PhotoEditorActivity.class, true, bundle);
    }

    /**
     * Both values are read for the current profile, with 0 when nothing is saved.
     */
    void showScores(int lastScoreID, String lastScoreKey, int bestScoreID, String bestScoreKey) {
        ((TextView) findViewById(lastScoreID)).setText(String.format("%d", MenuNativeInterface.loadSavedIntForCurrentProfile(lastScoreKey, 0)));
        ((TextView) findViewById(bestScoreID)).setText(String.format("%d", MenuNativeInterface.loadSavedIntForCurrentProfile(bestScoreKey, 0)));
    }

    //////////////////////////////////////////////////////////////////////////
    // Whack-a-mole, played by the engine inside the menu

    void showWhackAMoleStart() {
        // The scores are refreshed each time the start screen opens, so they show the results of
        // the last game.
        showScores(R.id.whack_a_mole_last_score, "WhackAMole_LastScore", R.id.whack_a_mole_best_score, "WhackAMole_BestScore");
        findViewById(R.id.whack_a_mole_start).setVisibility(View.VISIBLE);
    }

    public void whackAMolePlayPressed(View view) {
        // Order matters here: overlays are cleared and the score reset before the engine starts,
        // and the span is reset before the clock's first reading.
        findViewById(R.id.whack_a_mole_start).setVisibility(View.GONE);
        findViewById(R.id.whack_a_mole_popup_window).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.whack_a_mole_score)).setText("0");
        SubApplicationWrapper.whackAMoleGameStarted();
        m_WhackAMoleMaxTime = 0.0f;
        startWhackAMoleClock();
    }

    public void whackAMoleClosePressed(View view) {
        findViewById(R.id.whack_a_mole_start).setVisibility(View.GONE);
        findViewById(R.id.whack_a_mole_popup_window).setVisibility(View.GONE);
    }

    /**
     * The brand the player has to hit is shown beside the score for the whole game.
     */
    public void whackAMoleBrandSelected(int brand_ix) {
        // brand_ix must be from 0 to 3, or the array lookup throws.
        final int[] brand_cubes = {
                R.drawable.whackattack_cube_brand1_good1,
                R.drawable.whackattack_cube_brand2_good1,
                R.drawable.whackattack_cube_brand3_good1,
                R.drawable.whackattack_cube_brand4_good1,
        };
        ((ImageView) findViewById(R.id.whack_a_mole_hit_image)).setImageResource(brand_cubes[brand_ix]);
        findViewById(R.id.whack_a_mole_score_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Only the score is shown; level is not used.
     */
    public void whackAMoleScoreUpdated(int score, int level) {
        ((TextView) findViewById(R.id.whack_a_mole_score)).setText(String.format("%d", score));
    }

    public void whackAMolePausePressed(View view) {
        // The clock stops before the engine pauses, so no reading arrives while paused; resuming
        // restarts it with the span it already has.
        stopWhackAMoleClock();
        SubApplicationWrapper.whackAMoleGamePaused();
        findViewById(R.id.whack_a_mole_paused).setVisibility(View.VISIBLE);
    }

    public void whackAMoleResumePressed(View view) {
        findViewById(R.id.whack_a_mole_paused).setVisibility(View.GONE);
        SubApplicationWrapper.whackAMoleGameUnpaused();
        startWhackAMoleClock();
    }

    public void whackAMoleExitPressed(View view) {
        findViewById(R.id.whack_a_mole_paused).setVisibility(View.GONE);
        findViewById(R.id.whack_a_mole_score_layout).setVisibility(View.GONE);
        // Leaving from the pause screen stops the clock and ends the game without saving a score.
        stopWhackAMoleClock();
        SubApplicationWrapper.whackAMoleGameOver();
    }

    public void whackAMoleTimeUp(int score, int level) {
        // game_over is false, so the popup shows the score but hides the best score and the play
        // and close buttons; no score is saved here.
        stopWhackAMoleClock();
        showWhackAMolePopup("Time up!", score, false);
    }

    /**
     * Saves the last and best scores and offers another game.
     */
    public void whackAMoleGameOver(int score, int level) {
        stopWhackAMoleClock();
        int best_score = MenuNativeInterface.loadSavedIntForCurrentProfile("WhackAMole_BestScore", 0);
        // The test is strict: with a best of 40, a score of 55 saves 55 and shows "New high
        // score!", but a score of 40 shows "Game over". The last score is saved either way.
        boolean new_high_score = score > best_score;
        if (new_high_score) {
            best_score = score;
            MenuNativeInterface.saveIntForCurrentProfile("WhackAMole_BestScore", best_score);
        }
        MenuNativeInterface.saveIntForCurrentProfile("WhackAMole_LastScore", score);
        ((TextView) findViewById(R.id.whack_a_mole_best_score_box)).setText(String.format("%d", best_score));
        showWhackAMolePopup(new_high_score ? "New high score!" : "Game over", score, true);
    }

    /**
     * Reads the engine's time left on the render thread ten times a second and shows it on the
     * clock; the first reading of a game is the clock's whole time.
     */
    void startWhackAMoleClock() {
        // Stopping first means there is never more than one timer, even when resume or play is
        // pressed twice.
        stopWhackAMoleClock();
        m_WhackAMoleClockTimer = new Timer();
        // The first run is at once and then every 100 ms on the Timer's own thread. The reading is
        // taken on the render thread and shown on the UI thread.
        m_WhackAMoleClockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnGLThread(new Runnable() {
                    public void run() {
                        final float time = SubApplicationWrapper.gameTimeRemaining();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateWhackAMoleClock(time);
                            }
                        });
                    }
                });
            }
        }, 0, 100);
    }

    void stopWhackAMoleClock() {
        if (m_WhackAMoleClockTimer != null) {
            // cancel stops future runs, but a reading already posted can still arrive, which is
            // why updateWhackAMoleClock checks the field.
            m_WhackAMoleClockTimer.cancel();
            m_WhackAMoleClockTimer = null;
        }
    }

    void updateWhackAMoleClock(float time) {
        // A reading taken as the clock stopped is not shown
        if (m_WhackAMoleClockTimer == null) {
            return;
        }
        ClockView clock = (ClockView) findViewById(R.id.whack_a_mole_clock_fg);
        // Example: if the first reading after play is 30.0, the span is set to 30.0 and later
        // readings such as 15.0 are passed as they are. A first reading of 0 leaves the span unset
        // for the next reading.
        if (m_WhackAMoleMaxTime <= 0.0f) {
            m_WhackAMoleMaxTime = time;
            clock.SetMaxTime(time);
        }
        clock.UpdateTime(time);
    }

    void showWhackAMolePopup(String header, int score, boolean game_over) {
        findViewById(R.id.whack_a_mole_score_layout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.whack_a_mole_popup_header)).setText(header);
        ((TextView) findViewById(R.id.whack_a_mole_score_box)).setText(String.format("%d", score));
        // The best score and both buttons are shown only at game over and are hidden together
        // after a time-up.
        int buttons = game_over ? View.VISIBLE : View.GONE;
        findViewById(R.id.whack_a_mole_best_score_box).setVisibility(buttons);
        findViewById(R.id.whack_a_mole_game_over_play_button).setVisibility(buttons);
        findViewById(R.id.whack_a_mole_game_over_close_button).setVisibility(buttons);
        findViewById(R.id.whack_a_mole_popup_window).setVisibility(View.VISIBLE);
    }

    //////////////////////////////////////////////////////////////////////////
    // Accessibility: the engine calls these on its own thread

    /**
     * The running app's items, each with its cube's voice-assist text.
     */
    @Override
    public ArrayList<VirtualView> getVirtualViews() {
        ArrayList<VirtualView> views = new ArrayList<VirtualView>();
        BasicAndroidApp app = getApp();
        // The list is empty until setupApp has set an app, and also while the app reports no info.
        int[] info = (app != null) ? app.getAccessibilityInfo() : null;
        if (info != null) {
            Map<Integer, Map<String, String>> items = getCBBCApplication().getCubeItems();
            // Only whole records are read: with 15 ints, the records start at 0 and 7, and the 1
            // int left over is ignored.
            for (int ix = 0; ix + k_AccessibilityRecordSize <= info.length; ix += k_AccessibilityRecordSize) {
                // The cube id is at offset 6. An id with no cube item gives the view null text.
                Map<String, String> item = items.get(info[ix + 6]);
                String text = (item != null) ? item.get(CubeView.k_CubeVoiceAssistTextKey) : null;
                Rect bounds = new Rect(info[ix + 1], info[ix + 2], info[ix + 3], info[ix + 4]);
                // The cube id is also passed as user data, and setAccessibilityFocusCubeByID
                // matches on it.
                views.add(new VirtualView(info[ix], text, bounds, info[ix + 5] != 0, info[ix + 6]));
            }
        }
        return views;
    }

    public void notifyWindowContentChanged(final int select_ix) {
        // m_Accessibility and the render view are used only on the UI thread, so the engine's call
        // is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                m_Accessibility.notifyWindowContentChanged(select_ix);
            }
        });
    }

    public void announceForAccessibility(final String announcement) {
        runOnUiThread(new Runnable() {
            public void run() {
                m_RenderView.announceForAccessibility(announcement);
            }
        });
    }

    public void setAccessibilityFocusCubeByID(final int cube_id) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The list is rebuilt from the engine's current info, and the first view with that
                // cube id gets focus; if none matches, nothing happens.
                for (VirtualView view : getVirtualViews()) {
                    if (view.m_user_data == cube_id) {
                        focusVirtualView(view.m_id);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Focuses the item at cube_ix in the engine's list.
     */
    public void setAccessibilityFocus(int event_type, final int cube_ix) {
        runOnUiThread(new Runnable() {
            public void run() {
                ArrayList<VirtualView> views = getVirtualViews();
                // An index outside the current list is ignored, and event_type is not used.
                if (cube_ix >= 0 && cube_ix < views.size()) {
                    focusVirtualView(views.get(cube_ix).m_id);
                }
            }
        });
    }

    /**
     * Moves accessibility focus the way a service would, after reloading the items.
     */
    void focusVirtualView(int vvid) {
        AccessibilityNodeProviderCompat provider = m_Accessibility.getAccessibilityNodeProvider(m_RenderView);
        provider.createAccessibilityNodeInfo(AccessibilityExtensionManager.ROOT_ID);
        // Focus is requested through the provider the same way an accessibility service would
        // request it.
        provider.performAction(vvid, AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null);
    }
}
