/*
 * Static bridge between Java and a native library: each public method forwards its arguments
 * unchanged to a private native counterpart and adds no logic of its own. The three menu calls,
 * goToEndOfGame and goToNativeGame receive a long handle from native code and wrap it in a new
 * BasicAndroidApp. All other calls are one-way notifications or simple queries. Arguments are
 * matched by position, not by name, so the public parameter names (cubeCountX, menuWidth,
 * numLives) differ from the native ones (cubePaddingX, brandIconSize, livesOrTime) without effect.
 * Any change to a native signature here must match the native library exactly, or the call fails
 * at run time.
 */
package uk.co.quarator.cbbcgocbbc;

import com.jalraria.basicapp.BasicAndroidApp;

import java.util.Map;

public class SubApplicationWrapper {
  /**
   * These native methods are bound by name and signature to functions in the loaded native
   * library, so renaming any of them or changing its parameter types breaks that binding.
   */
  private static native long GoToMainMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize);
  private static native long GoToSelfiesMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize);
  private static native long GoToMicroManiaMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, int brandIconSize);
  /**
   * Unlike the three menu entries, this takes no relatedBrands map, and brand sits between
   * cubeSize and brandIconSize; callers must keep this argument order.
   */
  private static native long GoToEndOfGame(Map<Integer, Map<String, String>> items, int width, int height, int cubeWidth, int cubeHeight, int cubePaddingX, int cubePaddingY, int cubeSize, String brand, int brandIconSize);

  private static native void ShutdownApp();
  private static native void ChangeMainMenuMode(int newMode);
  private static native void UpdateMenuCubes(Map<Integer, Map<String, String>> items);
  private static native void UpdateOnlineState(boolean isOnline);
  private static native void CubeItemDownloaded(int itemId);
  private static native void IntroVideoComplete();
  private static native void MenuItemSelected(int teamID);
  private static native void StartInteractiveExperience();
  private static native void ExitInteractiveExperience();
  private static native void NewsroundBrowserClosed();
  private static native void NotificationDropdownDismissed();

  private static native void PlaySound(String url);
  private static native void UpdateSoundSetting();
  private static native void PlayGameWithLink(String url);

  private static native void WhackAMoleGameStarted();
  private static native void WhackAMoleGamePaused();
  private static native void WhackAMoleGameUnpaused();
  private static native void WhackAMoleGameOver();

  private static native void SetSoundboardBrand(String brand);
  private static native void ToggleNavMenu();
  private static native void SetNavMenuOffsets(int xOffset, int yOffset);
  private static native void ScrollToNextBrand();
  private static native void ScrollToPreviousBrand();

  private static native void UpdateProfileName(String name);
  private static native void UpdateProfileImage();
  private static native void ProfileContinuePressed();
  private static native void DeleteProfile();

  private static native void GameIntroFinished();

  /**
   * The game is identified by an int, which the Java wrapper derives from
   * NativeGameType.ordinal(); the wrapper passes its numLives value in the livesOrTime slot.
   */
  private static native long GoToNativeGame(int gameType, int level, int livesOrTime, int screenWidth, int screenHeight);
  private static native void PauseGame();
  private static native void ResumeGame();
  /**
   * Returns the native game's remaining time as a float, passed back to Java unchanged.
   */
  private static native float GameTimeRemaining();
  private static native void GameActionPressed();

  /**
   * Raw accelerometer axes and a microphone amplitude are forwarded as floats, with no filtering
   * or scaling on the Java side.
   */
  private static native void OnAccelerate(float x, float y, float z);
    private static native void OnMicrophoneLevel(float amplitude);

    private static native int GetMainMenuMode();
  private static native int GetCPUFamily();

  public static void shutdownApp() {
    ShutdownApp();
  }

  public static void setNavMenuOffsets(int xOffset, int yOffset) {
    SetNavMenuOffsets(xOffset, yOffset);
  }

  /**
   * The ten arguments are passed straight through in order, so cubeCountX, cubeCountY and
   * menuWidth arrive natively as cubePaddingX, cubePaddingY and brandIconSize; the returned handle
   * is wrapped in a new BasicAndroidApp on every call.
   */
  public static BasicAndroidApp goToMainMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubeCountX, int cubeCountY, int cubeSize, int menuWidth) {
    long nativeAppID = GoToMainMenu(items, relatedBrands, width, height, cubeWidth, cubeHeight, cubeCountX, cubeCountY, cubeSize, menuWidth);
    return new BasicAndroidApp(nativeAppID);
  }
  
  public static BasicAndroidApp goToSelfiesMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubeCountX, int cubeCountY, int cubeSize, int menuWidth) {
    long nativeAppID = GoToSelfiesMenu(items, relatedBrands, width, height, cubeWidth, cubeHeight, cubeCountX, cubeCountY, cubeSize, menuWidth);
    return new BasicAndroidApp(nativeAppID);
  }

  public static BasicAndroidApp goToMicroManiaMenu(Map<Integer, Map<String, String>> items, Map<String, Integer> relatedBrands, int width, int height, int cubeWidth, int cubeHeight, int cubeCountX, int cubeCountY, int cubeSize, int menuWidth) {
    long nativeAppID = GoToMicroManiaMenu(items, relatedBrands, width, height, cubeWidth, cubeHeight, cubeCountX, cubeCountY, cubeSize, menuWidth);
    return new BasicAndroidApp(nativeAppID);
  }

  /**
   * Same pattern as the menu calls, but with the brand string forwarded in the ninth position and
   * no related-brands map.
   */
  public static BasicAndroidApp goToEndOfGame(Map<Integer, Map<String, String>> items, int width, int height, int cubeWidth, int cubeHeight, int cubeCountX, int cubeCountY, int cubeSize, String brand, int menuWidth) {
    long nativeAppID = GoToEndOfGame(items, width, height, cubeWidth, cubeHeight, cubeCountX, cubeCountY, cubeSize, brand, menuWidth);
    return new BasicAndroidApp(nativeAppID);
  }

  public static void changeMainMenuMode(int mode) {
    ChangeMainMenuMode(mode);
  }

  public static void introVideoComplete() {
    IntroVideoComplete();
  }

  public static void updateMenuCubes(Map<Integer, Map<String, String>> items) {
    UpdateMenuCubes(items);
  }

  public static void menuItemSelected(int itemID) {
    MenuItemSelected(itemID);
  }

  public static void cubeItemDownloaded(int itemID) {
    CubeItemDownloaded(itemID);
  }

  public static void updateOnlineState(boolean online) {
    UpdateOnlineState(online);
  }

  public static void exitInteractiveExperience() {
    ExitInteractiveExperience();
  }

  public static void startInteractiveExperience() {
    StartInteractiveExperience();
  }

  public static void newsroundBrowserClosed() {
    NewsroundBrowserClosed();
  }

  public static void notificationDropdownDismissed() {
    NotificationDropdownDismissed();
  }

  public static void playSound(String sound) {
    PlaySound(sound);
  }

  public static void updateSoundSetting() {
    UpdateSoundSetting();
  }

  public static void playGameWithLink(String link) {
    PlayGameWithLink(link);
  }

  public static void whackAMoleGameStarted() {
    WhackAMoleGameStarted();
  }

  public static void whackAMoleGamePaused() {
    WhackAMoleGamePaused();
  }

  public static void whackAMoleGameUnpaused() {
    WhackAMoleGameUnpaused();
  }

  public static void whackAMoleGameOver() {
    WhackAMoleGameOver();
  }

  public static void setSoundboardBrand(String name) {
    SetSoundboardBrand(name);
  }

  public static void toggleNavMenu() {
    ToggleNavMenu();
  }

  public static void scrollToNextBrand() {
    ScrollToNextBrand();
  }

  public static void scrollToPreviousBrand() {
    ScrollToPreviousBrand();
  }

  public static void updateProfileName(String name) {
    UpdateProfileName(name);
  }

  public static void updateProfileImage() {
    UpdateProfileImage();
  }

  public static void profileContinuePressed() {
    ProfileContinuePressed();
  }

  public static void deleteProfile() {
    DeleteProfile();
  }

  public static void gameIntroFinished() {
    GameIntroFinished();
  }

  /**
   * Passing null for gameType throws a NullPointerException when ordinal() is called, before
   * anything reaches native code.
   */
  public static BasicAndroidApp goToNativeGame(NativeGameType gameType, int level, int numLives, int screenWidth, int screenHeight) {
    // The native side identifies the game by the enum's ordinal
    long nativeAppID = GoToNativeGame(gameType.ordinal(), level, numLives, screenWidth, screenHeight);
    return new BasicAndroidApp(nativeAppID);
  }

  public static void pauseGame() {
    PauseGame();
  }

  public static void resumeGame() {
    ResumeGame();
  }

  /**
   * Returns the native value as is; the Java side does no caching or conversion.
   */
  public static float gameTimeRemaining() {
    return GameTimeRemaining();
  }

  public static void gameActionPressed() {
    GameActionPressed();
  }

  public static void onAccelerate(float x, float y, float z) {
    OnAccelerate(x, y, z);
  }

    public static void onMicrophoneLevel(float level) {
        OnMicrophoneLevel(level);
    }

    /**
     * The mode is an int whose meaning is defined by the native side, paired with
     * changeMainMenuMode.
     */
    public static int getMainMenuMode() {
    return GetMainMenuMode();
  }

  public static int getCPUFamily() {
    return GetCPUFamily();
  }
   
  /**
   * Only the position of each constant matters to native code: ordinals run from 0
   * (ChaosManagementDumpingGround) to 26 (ShaunTheSheep_SizeOrder); for example, Deadly60_Cheetah
   * is 2. Inserting, removing or reordering constants shifts every later ordinal and makes native
   * code start a different game.
   */
  public enum NativeGameType {
    NativeGameType_ChaosManagementDumpingGround,
    NativeGameType_Deadly60DeadlyDash,
    NativeGameType_Deadly60_Cheetah,
    NativeGameType_Deadly60_FeedLion,
    NativeGameType_Deadly60_HawkDuck,
    NativeGameType_Deadly60_Shake,
    NativeGameType_Deadly60_WipeSnow,
    NativeGameType_DumpingGround_Plane,
    NativeGameType_DumpingGround_SliceCake,
    NativeGameType_DumpingGround_Silhouettes,
    NativeGameType_DumpingGround_SimonSays,
    NativeGameType_DumpingGround_Shake,
    NativeGameType_HorribleHistories_Tilt,
    NativeGameType_HorribleHistories_Corset,
    NativeGameType_HorribleHistories_FireLondon,
    NativeGameType_HorribleHistories_Vikings,
    NativeGameType_HorribleHistories_Castle,
    NativeGameType_Wolfblood_AvoidObstacles,
    NativeGameType_Wolfblood_Run,
    NativeGameType_Wolfblood_FindWolfbloods,
    NativeGameType_Wolfblood_HideWolfbloods,
    NativeGameType_Wolfblood_LineDrawing,
    NativeGameType_ShaunTheSheep_Balloons,
    NativeGameType_ShaunTheSheep_Mud,
    NativeGameType_ShaunTheSheep_Sorting,
    NativeGameType_ShaunTheSheep_Restack,
    NativeGameType_ShaunTheSheep_SizeOrder
  }
}
