/*
 * Shows the end-of-game screen for one difficulty level. onCreate fills in the level name and
 * scores, stores a new best score and loads which levels are unlocked. When the best score meets a
 * level's threshold, onCreate also unlocks the next level with a padlock animation and sound.
 * While the activity is resumed, a Timer posts ticks to a Handler so updateAnims runs on the UI
 * thread, starting a repeating pulse on each playable level button and rocking the mike image.
 * onPause stops the Timer and cancels the pulses, and the button handlers start a level, show a
 * locked-level popup or return to the main menu.
 */
package uk.co.quarator.cbbcgocbbc.dumpingground;

import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

public class EndOfGameActivity extends CBBCActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_dumping_ground_game_over);
	    // Difficulties 0 to 2 map to level names; any other value leaves the name empty in the
	    // texts below.
	    String level = "";
	    switch (m_Difficulty) {
			case 0:
			    level = "CORRIDOR CHAOS";
				break;
				
			case 1:
			    level = "TOTAL TIP-TOE";
				break;
				
			case 2:
			    level = "MIDNIGHT MAYHEM";
				break;
			
			default:
				break;
	    }
	    
	    // Save best score, if needed
	    if (m_Scores[0] > m_BestScore) {
			// The key uses difficulty + 1, so difficulty 0 saves to DumpingGround_CM_Level1Score.
			// m_BestScore is updated as well, so the texts and unlock checks below use the new
			// best.
			MenuNativeInterface.saveIntForCurrentProfile(String.format("DumpingGround_CM_Level%dScore", m_Difficulty + 1), m_Scores[0]);
			m_BestScore = m_Scores[0];
	    }
	    
	    // Set score text
	    Typeface commonFont = CBBCApplication.getFontFromExpansionFile("fonts/KOMTXT.ttf");
	    Typeface commonFontBold = CBBCApplication.getFontFromExpansionFile("fonts/KOMTXTB.ttf");
	    TextView levelText = (TextView)findViewById(R.id.level_name);
	    levelText.setText(String.format("YOUR %s SCORE", level));
	    levelText.setTypeface(commonFont);
	    TextView scoreText = (TextView)findViewById(R.id.score_text);
	    scoreText.setText(Integer.toString(m_Scores[0]));
	    scoreText.setTypeface(commonFontBold);
	    TextView bestScoreText = (TextView)findViewById(R.id.best_score_text);
	    bestScoreText.setText(String.format("YOUR BEST %s SCORE: %d", level, m_BestScore));
	    bestScoreText.setTypeface(commonFont);
	    
	    // Unlock flags are stored as ints, and only the value 1 counts as unlocked; the default 0
	    // applies when nothing is saved.
	    int level2UnlockedInt = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level2Unlocked", 0);
	    m_Level2Unlocked = level2UnlockedInt == 1;
	    int level3UnlockedInt = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level3Unlocked", 0);
	    m_Level3Unlocked = level3UnlockedInt == 1;
	    
	    // An unlocked level shows the play image in its padlock view. A locked level shows the
	    // padlock image over a locked map.
	    if (!m_Level2Unlocked) {
	    	ImageButton levelButton = (ImageButton)findViewById(R.id.level_2_button);
	    	levelButton.setImageResource(R.drawable.dumpingground_map2_locked);
	    	ImageView padlock = (ImageView)findViewById(R.id.level_2_padlock);
	    	padlock.setImageResource(R.drawable.dumpingground_padlock_01);
		    padlock.setVisibility(View.VISIBLE);
	    }
	    else {
	    	ImageView padlock = (ImageView)findViewById(R.id.level_2_padlock);
	    	padlock.setImageResource(R.drawable.dumpingground_button_play);
		    padlock.setVisibility(View.VISIBLE);
	    }
	    
	    if (!m_Level3Unlocked) {
	    	ImageButton levelButton = (ImageButton)findViewById(R.id.level_3_button);
	    	levelButton.setImageResource(R.drawable.dumpingground_map3_locked);
	    	ImageView padlock = (ImageView)findViewById(R.id.level_3_padlock);
	    	padlock.setImageResource(R.drawable.dumpingground_padlock_01);
		    padlock.setVisibility(View.VISIBLE);
	    }
	    else {
			ImageView padlock = (ImageView)findViewById(R.id.level_3_padlock);
	    	padlock.setImageResource(R.drawable.dumpingground_button_play);
		    padlock.setVisibility(View.VISIBLE);
	    }
	    
	    // Level 2 unlocks only from difficulty 0 with a best score of at least 10. The flag is
	    // saved before the animation starts, so it persists even if the screen is left early.
	    if (!m_Level2Unlocked && m_BestScore >= 10 && m_Difficulty == 0) {
	    	m_Level2Unlocked = true;
	    	MenuNativeInterface.saveIntForCurrentProfile("DumpingGround_CM_Level2Unlocked", 1);
	    	
		    // Find the padlock and play the animation
		    final ImageView padlock = (ImageView)findViewById(R.id.level_2_padlock);
			// Setting this resource makes the padlock's drawable an AnimationDrawable. That also
			// keeps updateAnims from starting this button's pulse until the delayed Runnable below
			// swaps in the play image.
			padlock.setImageResource(R.drawable.dumpingground_padlock);
		    padlock.setVisibility(View.VISIBLE);
		    AnimationDrawable padlockAnim = (AnimationDrawable)padlock.getDrawable();
		    // Sum of all frame durations in milliseconds, used as the delay before swapping
		    // images; e.g. 10 frames of 50 ms give 500 ms.
		    int padlockAnimLength = 0;
		    for (int frame = 0; frame < padlockAnim.getNumberOfFrames(); ++frame) {
		    	padlockAnimLength += padlockAnim.getDuration(frame);
		    }
		    padlockAnim.start();
		    
	    	// Go back in and set the button and padlock images after the animation
		    final ImageButton levelButton = (ImageButton)findViewById(R.id.level_2_button);
	    	levelButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					padlock.setImageResource(R.drawable.dumpingground_button_play);
					levelButton.setImageResource(R.drawable.dumpingground_map2);
				}
			}, padlockAnimLength);
	    	
	    	// Play a sound to accompany the animation
			playSound("mid_LevelUnlock.mp3");
	    }
	    
	    // Mirrors the level 2 unlock above, but for level 3, from difficulty 1 with a best score
	    // of at least 15.
	    if (!m_Level3Unlocked && m_BestScore >= 15 && m_Difficulty == 1) {
	    	m_Level3Unlocked = true;
	    	MenuNativeInterface.saveIntForCurrentProfile("DumpingGround_CM_Level3Unlocked", 1);
	    	
		    // Find the padlock and play the animation
		    final ImageView padlock = (ImageView)findViewById(R.id.level_3_padlock);
			padlock.setImageResource(R.drawable.dumpingground_padlock);
		    padlock.setVisibility(View.VISIBLE);
		    AnimationDrawable padlockAnim = (AnimationDrawable)padlock.getDrawable();
		    int padlockAnimLength = 0;
		    for (int frame = 0; frame < padlockAnim.getNumberOfFrames(); ++frame) {
		    	padlockAnimLength += padlockAnim.getDuration(frame);
		    }
		    padlockAnim.start();
		    
	    	// Go back in and set the button and padlock images after the animation
		    final ImageButton levelButton = (ImageButton)findViewById(R.id.level_3_button);
	    	levelButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					padlock.setImageResource(R.drawable.dumpingground_button_play);
					levelButton.setImageResource(R.drawable.dumpingground_map3);
				}
			}, padlockAnimLength);
	    	
	    	// Play a sound to accompany the animation
			playSound("mid_LevelUnlock.mp3");
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Created here on the UI thread so that Timer ticks, which fire on the Timer's own thread,
		// run updateAnims on the UI thread. Each tick advances a fixed 1/30 s.
		// Ticks use their own copy, since onPause clears the field while a tick may be running.
		final Handler ui_handler = m_UIUpdateHandler = new Handler();
		m_AnimTimer = new Timer();
		int updateTime = 1000 / 30;	// ~30fps
		m_AnimTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ui_handler.post(new Runnable() {
					@Override
					public void run() {
						updateAnims(k_AnimUpdateSpeed);
					}
				});
			}
		}, updateTime, updateTime);
	}
	
	@Override
	public void onPause() {
		// Dereferences m_AnimTimer, which onResume sets before any pause. A tick already posted to
		// the Handler can still run after cancel.
		m_AnimTimer.cancel();
		m_AnimTimer.purge();
		m_AnimTimer = null;
		m_UIUpdateHandler = null;
		
		// Cancel any running animations
		int[] levelButtonIDs = {R.id.level_1_button, R.id.level_2_button, R.id.level_3_button};
		for (int levelButtonID : levelButtonIDs) {
		    View levelButton = findViewById(levelButtonID);
		    Animation levelButtonAnim = levelButton.getAnimation();
		    if (levelButtonAnim != null) {
			    levelButtonAnim.cancel();
		    }
		}
		
		super.onPause();
	}
	
	/**
	 * Picks one of the three click sounds at random for each press.
	 */
	void playClickSound() {
		String[] clickSounds = {"mid_Generic_01.mp3", "mid_Generic_02.mp3", "mid_Generic_03.mp3"};
		playSound(clickSounds[new Random().nextInt(clickSounds.length)]);
	}
	
	public void homePressed(View view) {
		playClickSound();
		// Records the last use time before leaving for the main menu.
		MenuNativeInterface.saveLastUseTime();
		goToMainMenu();
	}
	
	public void startLevel1Pressed(View view) {
		playClickSound();
		// The level buttons pass 0, 1 and 2 in this position, the same values onCreate maps to
		// level names.
		goToNativeGame(SubApplicationWrapper.NativeGameType.NativeGameType_ChaosManagementDumpingGround, 0, 1);
	}

	public void startLevel2Pressed(View view) {
		playClickSound();
		// A locked level shows the popup instead of starting.
		if (m_Level2Unlocked) {
			goToNativeGame(SubApplicationWrapper.NativeGameType.NativeGameType_ChaosManagementDumpingGround, 1, 1);
		}
		else {
			showLevelLocked(2);
		}
	}
	
	public void startLevel3Pressed(View view) {
		playClickSound();
		if (m_Level3Unlocked) {
			goToNativeGame(SubApplicationWrapper.NativeGameType.NativeGameType_ChaosManagementDumpingGround, 2, 1);
		}
		else {
			showLevelLocked(3);
		}
	}
	
	/**
	 * Only levels 2 and 3 set a popup image. Any other value shows the popup with whatever
	 * background it already has.
	 */
	void showLevelLocked(int level) {
		ImageView popupBG = ((ImageView)findViewById(R.id.locked_popup_bg));
		if (level == 2) {
			popupBG.setImageResource(R.drawable.dumpingground_popup_map2locked);
		}
		else if (level == 3) {
			popupBG.setImageResource(R.drawable.dumpingground_popup_map3locked);
		}
	    findViewById(R.id.locked_popup).setVisibility(View.VISIBLE);
	}
	
	public void closeLockedPopup(View view) {
		playClickSound();
        findViewById(R.id.locked_popup).setVisibility(View.GONE);
	}
	
	/**
	 * Called on every tick with updateTime 1/30 s. A button gets a new pulse only when it has no
	 * animation, and because the pulse repeats forever, each button keeps the first pulse it was
	 * given.
	 */
	void updateAnims(float updateTime) {
		int[] levelButtonIDs = {R.id.level_1_button, R.id.level_2_button, R.id.level_3_button};
		for (int levelButtonID : levelButtonIDs) {
		    View levelButton = findViewById(levelButtonID);
		    Animation levelButtonAnim = levelButton.getAnimation();
		    if (levelButtonAnim == null) {
		    	// Locked buttons never pulse. Unlocked ones wait until their padlock view holds a
		    	// still image.
		    	if (levelButtonID == R.id.level_2_button) {
		    		if (!m_Level2Unlocked) {
		    			continue;
		    		}
		    		ImageView padlock = (ImageView)findViewById(R.id.level_2_padlock);
		    		Drawable padlockDrawable = padlock.getDrawable();
		    		// Don't start the animation if the padlock unlocking animation is running
		    		if (padlockDrawable == null || padlockDrawable instanceof AnimationDrawable) {
		    			continue;
			    	}
		    	}
		    	if (levelButtonID == R.id.level_3_button) {
		    		if (!m_Level3Unlocked) {
		    			continue;
		    		}
		    		ImageView padlock = (ImageView)findViewById(R.id.level_3_padlock);
		    		Drawable padlockDrawable = padlock.getDrawable();
		    		// Don't start the animation if the padlock unlocking animation is running
		    		if (padlockDrawable == null || padlockDrawable instanceof AnimationDrawable) {
		    			continue;
			    	}
		    	}
		    	
	    		// Scales between 0.85 and 1.15 around the button's centre, 2 s each way, reversing
	    		// forever.
	    		ScaleAnimation scaleAnimation = new ScaleAnimation(1 - k_LevelButtonScale, 1 + k_LevelButtonScale,
			    		1 - k_LevelButtonScale, 1 + k_LevelButtonScale,
			    		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			    scaleAnimation.setDuration(2000);
			    scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			    scaleAnimation.setRepeatCount(Animation.INFINITE);
			    scaleAnimation.setRepeatMode(Animation.REVERSE);
			    levelButton.startAnimation(scaleAnimation);
		    }
		}
		
		// The phase stays in [0, 1) and advances 0.25 per second, so one rock takes 4 s, or 120
		// ticks of 1/30 s.
		m_MikeAnimTime += k_MikeAnimSpeed * updateTime;
		while (m_MikeAnimTime >= 1.0f) {
			m_MikeAnimTime -= 1.0f;
		}
		
		// Rotation is the sine of the phase times k_MikeMaxRotation, treated as radians.
		// postRotate takes degrees, hence the conversion.
		double mikeAnimProgress = m_MikeAnimTime * 2.0f * Math.PI;
		float mikeRotation = ((float)Math.sin(mikeAnimProgress)) * k_MikeMaxRotation;
		ImageView mikeImage = (ImageView)findViewById(R.id.mike);
		Drawable mikeDrawable = mikeImage.getDrawable();
		int viewWidth = getRootView().getMeasuredWidth();
		int viewHeight = getRootView().getMeasuredHeight();
	    int mikeWidth = mikeDrawable.getIntrinsicWidth();
	    int mikeHeight = mikeDrawable.getIntrinsicHeight();
	    Matrix mikeTransform = new Matrix();
	    // Moves the bottom-centre to the origin, rotates about it and moves it back. The last step
	    // offsets by the root view's size, so a quarter of the image's width and a third of its
	    // height fall beyond that size.
	    mikeTransform.postTranslate(-mikeWidth / 2, -mikeHeight);
	    mikeTransform.postRotate((float)((mikeRotation / Math.PI) * 180.0));
	    mikeTransform.postTranslate(mikeWidth / 2, mikeHeight);
	    mikeTransform.postTranslate(viewWidth - mikeWidth*0.75f, viewHeight - mikeHeight/1.5f);
	    mikeImage.setImageMatrix(mikeTransform);
	}
	
	Timer m_AnimTimer;
	Handler m_UIUpdateHandler;
	
	/**
	 * Set in onCreate from saved flags, and set to true when this game unlocks a level; read by
	 * the start handlers and updateAnims.
	 */
	boolean m_Level2Unlocked;
	boolean m_Level3Unlocked;
	/**
	 * Rocking phase in [0, 1), kept across ticks.
	 */
	float m_MikeAnimTime;

	/**
	 * Seconds per tick, matching the 1000 / 30 ms timer period.
	 */
	static final float k_AnimUpdateSpeed = 1.0f / 30.0f;
	static final float k_ButtonAnimSpeed = 0.5f;
	static final float k_LevelButtonScale = 0.15f;
	static final float k_MikeAnimSpeed = 0.25f;
	static final float k_MikeMaxRotation = 0.015707962f;
}
