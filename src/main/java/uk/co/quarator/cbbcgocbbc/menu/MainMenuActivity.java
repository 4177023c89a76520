package uk.co.quarator.cbbcgocbbc.menu;

import android.graphics.Rect;

import java.util.Map;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;

/** SKELETON (to be completed by the main menu issue): the members its callers use. */
public class MainMenuActivity extends CBBCActivity {

    public enum StartupMode {
        StartupMode_MainMenu,
        StartupMode_SelfiesMenu,
        StartupMode_Camera,
        StartupMode_MicroManiaMenu,
    }

    public enum CameraMode {
        CameraMode_Selfies,
    }

    public void showNotificationPopup(String notification) { }
    public void showAchievementNotificationPopup(String text) { }
    public void hideMenuBar(boolean animated) { }
    public void showMenuBar(boolean animated) { }
    public void updateNavMenu(boolean visible, float shadowalpha, float icon_spin) { }
    public void resetNavMenu() { }
    public void playIntroVideo(boolean full_intro) { }
    public void showStartScreenItems() { }
    public void hideStartScreenItems() { }
    public void showProfileNameEditor(String text, Rect frame) { }
    public void showProfileOKButton() { }
    public void showProfileDeleteButton() { }
    public void itemSelected(Map<String, String> itemInfo) { }
    public void onTransitionStarted() { }
    public void onTransitionCompleted() { }
    public void onSetMenuMode(int menu_mode, int old_mode) { }
    public void whackAMoleBrandSelected(int brand_ix) { }
    public void whackAMoleScoreUpdated(int score, int level) { }
    public void whackAMoleGameOver(int score, int level) { }
    public void whackAMoleTimeUp(int score, int level) { }
    public void notifyWindowContentChanged(int select_ix) { }
    public void announceForAccessibility(String announcement) { }
    public void setAccessibilityFocusCubeByID(int cube_id) { }
    public void setAccessibilityFocus(int event_type, int cube_ix) { }
}
