/*
 * Runs a native game inside a render view, feeds it accelerometer and microphone levels on the GL
 * thread, and swaps the overlays drawn above it for gameplay, pause, help and end-of-round
 * screens. onCreate reads the game's settings from the intent extras and waits for the first
 * layout, and setupApp then builds the native app on the GL thread at the view's measured size.
 * The native side calls back into the update, load and completion methods, and the pause buttons
 * call the pause methods. After a micro game round with lives left, a 3-second wait on the shared
 * m_MeteringLevelTimer moves to the next round. m_NextMicroGameTask lets onResume restart that
 * wait after onPause cancels the timer, and the activity's lock keeps a metering tick from reading
 * a recorder that onPause has released.
 */
package uk.co.quarator.cbbcgocbbc.games;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalraria.basicapp.BasicAndroidApp;
import com.jalraria.basicapp.PotentialRenderView;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.dumpingground.DumpingGroundMenuActivity;
import uk.co.quarator.cbbcgocbbc.dumpingground.EndOfGameActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

public class GameActivity extends InstructionsActivity implements SensorEventListener
{
	/**
	 * Counts live instances. It goes up in onCreate and down in onDestroy, so it reads 0 once
	 * every created instance has been destroyed.
	 */
	public static int s_game_activity_count = 0;
	@Override public void onDestroy()
	{
		super.onDestroy();
		s_game_activity_count--;
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		
		s_game_activity_count++;
		
		FlipInputPosition = true;

		// GameType is an ordinal into NativeGameType.values(), so an index outside the enum throws
		// here. A missing int extra reads as 0 from the Bundle, and 0 for an overlay id means no
		// overlay to setContentOverlay and the pause methods.
		int gameType = getIntent().getExtras().getInt("GameType");
		m_GameType = SubApplicationWrapper.NativeGameType.values()[gameType];
		
		m_CurrentLevel = getIntent().getExtras().getInt("Difficulty");
		m_GameplayOverlay = getIntent().getExtras().getInt("GameplayOverlay");
		m_PauseOverlay = getIntent().getExtras().getInt("PauseOverlay");
		
		m_IntroMovieFile = getIntent().getExtras().getInt("IntroMovie");
		m_IntroMovieOverlay = getIntent().getExtras().getInt("IntroMovieOverlay");

		m_Typeface = getIntent().getExtras().getString("Typeface");
		
		m_PauseSounds = getIntent().getExtras().getStringArray("PauseSounds");
		m_PauseMenuSounds = getIntent().getExtras().getStringArray("PauseMenuSounds");
		m_ButtonSounds = getIntent().getExtras().getStringArray("ButtonSounds");

		final PotentialRenderView renderView = (PotentialRenderView)findViewById(R.id.potentialRenderView);
		setGLView(renderView);
		
        m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        m_Accelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
       	// The native app needs the view's measured size, which exists only after layout. The
       	// listener removes itself on its first call, so this path runs setupApp at most once, and
       	// the getApp() check skips it when an app already exists.
       	renderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
       	{
	       	@Override public void onGlobalLayout() 
	       	{ 
	       		renderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

	       		// Set up the app once the render view has been laid out
	       		if(getApp() == null)
	       		{
	       			setupApp();
	       		}
	       	}
       	});
	}
	
	@Override public void onPause() 
	{
		// Pausing so stop any sensors
		m_SensorManager.unregisterListener(this);
		
		// Not while a metering tick reads the recorder
		synchronized(this)
		{
			// Stopping comes before release. The field is cleared inside the same lock the
			// metering tick takes, so a tick that gets the lock afterwards sees null and returns
			// without touching the released recorder.
			if(m_MediaRecorder != null)
			{
				m_MediaRecorder.stop();
				m_MediaRecorder.release();
				m_MediaRecorder = null;
			}
		}
		// Cancelling the timer also drops a pending move to the next micro game.
		// m_NextMicroGameTask is left set so that onResume can schedule it again.
		if(m_MeteringLevelTimer != null)
		{
			m_MeteringLevelTimer.cancel();
			m_MeteringLevelTimer = null;
		}

		super.onPause();
	}
	
	@Override public void onResume() 
	{
		super.onResume();
		m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_GAME);

		// onPause cancelled the wait before the next micro game, so it starts again
		if(m_NextMicroGameTask != null)
		{
			// A TimerTask that has been scheduled once cannot be scheduled again, so the pending
			// task is wrapped in a fresh TimerTask on a new Timer. The wait restarts at the full
			// 3000 ms, not at the time that was left when paused.
			final TimerTask nextMicroGame = m_NextMicroGameTask;
			m_MeteringLevelTimer = new Timer();
			m_MeteringLevelTimer.schedule(new TimerTask()
			{
				@Override public void run() { nextMicroGame.run(); }
			}, 3000);
		}
	}
	
	@Override public void onScreenOff()
	{
		super.onScreenOff();
		
		// Posted to the UI thread because it reads and changes views.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
		       	View v = findViewById(R.id.pause_button);
		       	// A visible pause button is taken as the sign of active gameplay. If no such view
		       	// is found, or it is hidden, the game is not paused.
		       	if(v != null && v.getVisibility() == View.VISIBLE)
		       	{
		       		// In game play
		       		pausePressed(null);
		       	}
			}
		});
	}	
    
    @Override public void onScreenOn()
    {
    	super.onScreenOn();
    }

	@Override public void onStop() 
    {
		super.onStop();
	}
	
	void setupApp()
	{
		// The app is built on the GL thread that renders it. A measured width of 0 means the view
		// has no size yet, and then no app is created and setApp is not called.
		runOnGLThread(new Runnable()
		{
			public void run()
			{
				View renderView = findViewById(R.id.potentialRenderView);
				int viewWidth = renderView.getMeasuredWidth();
				int viewHeight = renderView.getMeasuredHeight();
				if(viewWidth > 0)
				{
					//Create the actual games etc
					BasicAndroidApp gameApp = SubApplicationWrapper.goToNativeGame(m_GameType, m_Difficulty, m_RemainingLives, viewWidth, viewHeight);
				
					setApp(gameApp);
					
					if(!isScreenOn())
					{
						// screen is off when you first create the native app so pause it
						onScreenOff();
					}
				}
			}
		});
		
		//Immediately remove and reregister sensor listener
		m_SensorManager.unregisterListener(this);
       	m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	protected void setContentOverlay(int overlay)
	{
		// The id is recorded even when it is 0, in which case the container is only cleared.
		m_CurrentOverlay = overlay;
		
		ViewGroup overlayContainer = (ViewGroup)findViewById(R.id.overlay_view);
		// Each call clears the previous overlay first, so overlays replace one another rather than
		// stack. For 0 the container is left empty and its visibility is not changed.
		overlayContainer.removeAllViews();
		
		if(overlay != 0)
		{
			View content = getLayoutInflater().inflate(overlay, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			content.setLayoutParams(layoutParams);
			
			VideoView videoView = (VideoView)content.findViewById(R.id.video_view);
			if(videoView != null)
			{
				//Draw the video above the render surface
				videoView.setZOrderMediaOverlay(true);
			}
			
			overlayContainer.addView(content);
			overlayContainer.setVisibility(View.VISIBLE);
		}
		
		// The font is applied again on each call because a freshly inflated overlay may bring its
		// own score label.
		if(m_Typeface != null)
		{
			Typeface typeface = CBBCApplication.getFontFromExpansionFile(m_Typeface);
			
			TextView scoreLabel = (TextView)findViewById(R.id.score_label);
			if(scoreLabel != null)
			{
				scoreLabel.setTypeface(typeface);
			}
		}
		
		ImageButton audioButton = (ImageButton)findViewById(R.id.toggle_audio_button);
		if(audioButton != null)
		{
			// The icon follows the active profile's saved SoundOn value. Only the exact string
			// "false" shows the off icon, so a null or any other value shows the on icon. The
			// Chaos Management Dumping Ground game has its own button art and every other type
			// shares one pair.
			int user = MenuNativeInterface.getActiveProfile();
			String soundOn = MenuNativeInterface.loadSavedValue(user, "SoundOn", "true");
			if(soundOn != null && soundOn.equals("false"))
			{
				switch(m_GameType)
				{
				case NativeGameType_ChaosManagementDumpingGround:
					audioButton.setImageResource(R.drawable.dumpingground_button_audio_off);
					break;
				default:
					audioButton.setImageResource(R.drawable.whackattack_button_sound_off);
					break;
				}
			}
			else
			{
				switch(m_GameType)
				{
				case NativeGameType_ChaosManagementDumpingGround:
					audioButton.setImageResource(R.drawable.dumpingground_button_audio_on);
					break;
				default:
					audioButton.setImageResource(R.drawable.whackattack_button_sound_on);
					break;
				}
			}	
		}
		
		
	}
	
	public void onLoadStarted()
	{
	}

	public void onLoadComplete()
	{
		// The gameplay overlay appears only once the native load reports completion. A value of 0
		// leaves whatever overlay is showing.
		if(m_GameplayOverlay != 0)
		{
			setContentOverlay(m_GameplayOverlay);
		}
	}
	
	
	public void showIntroVideo()
	{
		// Start playing the intro movie for the level
		m_NotifyGameAfterVideo = true;
		helpPressed(null);
	}
	
	/**
	 * The badge is checked only while it is hidden and the score is above 0, so once it is shown
	 * it stays up for the rest of the run.
	 */
	public void updateScoreDisplay(int newScore)
	{
		View scoreLabel = findViewById(R.id.score_label);
		if(scoreLabel != null)
		{
			TextView scoreText = (TextView)scoreLabel;
			scoreText.setText(Integer.toString(newScore));
		}
		
		View gotNewHighScoreView = findViewById(R.id.new_high_score);
		if(gotNewHighScoreView != null)
		{
			if(gotNewHighScoreView.getVisibility() != View.VISIBLE)
			{
				if(newScore > 0)
				{
					// Pick the saved score key for this game
					String bestScoreString = null;
					switch(m_GameType)
					{
					case NativeGameType_ChaosManagementDumpingGround:
						// The saved key is 1-based: difficulty 1 gives
						// "DumpingGround_CM_Level2Score". Game types not listed leave the key
						// null, and for them no badge is ever shown.
						bestScoreString = String.format("DumpingGround_CM_Level%dScore", m_Difficulty + 1);
						break;
					case NativeGameType_Deadly60DeadlyDash:
						bestScoreString = String.format("Deadly60_DD_Level%dScore", m_Difficulty + 1);
						break;
					}
					
					if(bestScoreString != null)
					{
						// Read best score and see if the score beats it
						int bestScore = MenuNativeInterface.loadSavedIntForCurrentProfile(bestScoreString, 0);
						// A saved best of 0 is treated as nothing to beat, so the first run at a
						// level shows no badge. With a saved best of 120, a score of 121 shows the
						// badge and a score of 120 does not.
						if(bestScore != 0)
						{
							if(newScore > bestScore)
							{
								// New best score
								gotNewHighScoreView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}
	
	public void updateTimeDisplay(int secondsRemaining)
	{
		View scoreLabel = findViewById(R.id.score_label);
		if(scoreLabel != null)
		{
			TextView scoreText = (TextView)scoreLabel;
			// Minutes and zero-padded seconds: 125 gives "Time: 2:05" and 59 gives "Time: 0:59".
			scoreText.setText(String.format("Time: %d:%02d", secondsRemaining/60, (secondsRemaining % 60)));
		}
	}
	
	public void updateDistanceDisplay(int distance)
	{
		View scoreLabel = findViewById(R.id.score_label);
		if(scoreLabel != null)
		{
			TextView scoreText = (TextView)scoreLabel;
			// 350 gives "350m".
			scoreText.setText(String.format("%dm", distance));
		}
	}
	
	public void setActionButton(String buttonName)
	{
	}
	
	public void onMainGameComplete(int[] scores)
	{
		// Sensors and the shared timer stop before the screen changes, which also cancels any
		// pending next micro game.
		m_SensorManager.unregisterListener(this);
		if(m_MeteringLevelTimer != null)
		{
			m_MeteringLevelTimer.cancel();
			m_MeteringLevelTimer = null;
		}
		
		m_Scores = scores;
		
		// Work out which screen to go to next and the instructions it shows
		Class<?> nextScreenClass = null;
		int instructionsLayoutId = 0;
		Bundle additionalBundleData = null;
		// Only the dumping ground type chooses a next screen and instructions here. For other
		// types nextScreenClass stays null when it reaches goToScreen, and no instructions data is
		// added.
		switch(m_GameType)
		{
		case NativeGameType_ChaosManagementDumpingGround:
			
			nextScreenClass = EndOfGameActivity.class;

			instructionsLayoutId = R.layout.dumping_ground_instructions_popup;
			String[] videoNames = new String[] { "dumpingground_instructions_msneak_1", "dumpingground_instructions_msneak_2", "dumpingground_instructions_msneak_3" };
			int[] textNames = new int[] { R.drawable.dumpingground_instructionstext_1, R.drawable.dumpingground_instructionstext_2, R.drawable.dumpingground_instructionstext_3 };
			// The step images come in off/on pairs for steps 1 to 3. The dimension ids that follow
			// are ordered base width, base height, left, top, width, height.
			int steps[] = new int[] { R.drawable.dumpingground_steps_1_off, R.drawable.dumpingground_steps_1_on, R.drawable.dumpingground_steps_2_off, R.drawable.dumpingground_steps_2_on, R.drawable.dumpingground_steps_3_off, R.drawable.dumpingground_steps_3_on};
			int layoutIds[] = new int[] { R.dimen.dumpingground_instructions_video_base_width, R.dimen.dumpingground_instructions_video_base_height, R.dimen.dumpingground_instructions_video_left, R.dimen.dumpingground_instructions_video_top, R.dimen.dumpingground_instructions_video_width, R.dimen.dumpingground_instructions_video_height};
			int nextButton = R.drawable.dumpingground_button_next;
			int okButton = R.drawable.dumpingground_button_okay;
			
			additionalBundleData = new Bundle();
			additionalBundleData.putInt("InstructionsOverlayLayout", instructionsLayoutId);
			additionalBundleData.putStringArray("InstructionsVideoNames", videoNames);
			additionalBundleData.putIntArray("InstructionsTextNames", textNames);
			additionalBundleData.putIntArray("InstructionsStepNames", steps);
			additionalBundleData.putIntArray("InstructionsLayoutRes", layoutIds);
			additionalBundleData.putInt("InstructionsNextButtonName", nextButton);
			additionalBundleData.putInt("InstructionsSkipButtonName", okButton);
			
			// The %d is left unfilled in the stored name.
			additionalBundleData.putString("InstructionsVOName", "mid_tutorial_VO_0%d.wav");
	

			break;
		}
		
		Bundle extras = new Bundle();
		extras.putIntArray("Scores", m_Scores);
		extras.putInt("Difficulty", m_Difficulty);
		extras.putInt("BestScore", m_BestScore);
		// The next screen receives one life fewer than this activity holds.
		extras.putInt("RemainingLives", m_RemainingLives - 1);
		
		if(additionalBundleData != null)
		{
			extras.putAll(additionalBundleData);
		}
		
		goToScreen(nextScreenClass, true, extras);				
	}
	
	public void onMicroGameComplete(boolean died, int score)
	{
		// A single slot holds the running micro game total across rounds, and it is created on the
		// first completion. Each round adds its score, so rounds of 40 and 35 give 75.
		if(m_Scores == null)
		{
			m_Scores = new int[1];
		}
		m_Scores[0] += score;
		
		m_SensorManager.unregisterListener(this);
		if(m_MeteringLevelTimer != null)
		{
			m_MeteringLevelTimer.cancel();
			m_MeteringLevelTimer = null;
		}
		
		// Every later choice in this method uses the lives left after this decrement.
		if(died)
			--m_RemainingLives;
		
		LayoutInflater layoutInflater = getLayoutInflater();
		
		//Show game over if no lives left
		View popupView;
		// Running out of lives takes priority over a plain death. Dying with 1 life leaves 0 and
		// shows the end-of-level popup, not the lost-life popup.
		if(m_RemainingLives == 0)
		{
			//End of level: popup
			popupView = layoutInflater.inflate(R.layout.micro_game_end_of_level, null);
		}
		else if(died)
		{	
			//Lost a life: popup
			popupView = layoutInflater.inflate(R.layout.micro_game_lost_life, null);
		}
		else
		{
			//Success: full screen
			popupView = layoutInflater.inflate(R.layout.micro_game_success, null);
		}
		
		ViewGroup overlayContainer = (ViewGroup)findViewById(R.id.overlay_view);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		popupView.setLayoutParams(layoutParams);
		
		// Unlike setContentOverlay, the container is not cleared first, so the popup is added over
		// the overlay already showing.
		overlayContainer.addView(popupView);

		View overlay_view = findViewById(R.id.overlay_view);
		overlay_view.setVisibility(View.VISIBLE);
		
		boolean pauseTransition = false;
		ImageView headerView = (ImageView)findViewById(R.id.microgame_popup_header);
		ImageButton button = (ImageButton)findViewById(R.id.microgame_play_button);
		// The header follows the lives left after this round. Values from 1 to 3 also set
		// pauseTransition for the automatic move on, and values outside 0 to 3 match no case.
		switch(m_RemainingLives)
		{
		case 3:
			if(headerView != null)
			{
				headerView.setImageResource(R.drawable.micromania_popup_3lives);
			}
			pauseTransition = true;
			break;
		case 2:
			if(headerView != null)
			{
				headerView.setImageResource(R.drawable.micromania_popup_2lives);
			}
			pauseTransition = true;
			break;
		case 1:
			if(headerView != null)
			{
				headerView.setImageResource(R.drawable.micromania_popup_1lives);
			}
			pauseTransition = true;
			break;
		case 0:
			// New high score?
			if(m_Scores[0] > m_BestScore && m_Scores[0] != 0)
			{
				headerView.setImageResource(R.drawable.whackattack_new_high_score_header);
				View rosetta = findViewById(R.id.rosetta);
				rosetta.setVisibility(View.VISIBLE);
				View rosettaBG = findViewById(R.id.rosetta_bg);
				
				Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spin);
				spinAnimation.setRepeatMode(Animation.RESTART);
				// The rosetta background spins until the view goes away.
				spinAnimation.setRepeatCount(Animation.INFINITE);
				rosettaBG.startAnimation(spinAnimation);
			}

			break;
		}
		
		if(pauseTransition == true)
		{
			//Force a garbage collect before we try and start a new game
			System.gc();
			// The move to the next round waits 3000 ms on the shared timer. Keeping the task in
			// m_NextMicroGameTask lets onResume restart the wait if onPause cancels the timer
			// first.
			m_MeteringLevelTimer = new Timer();
			m_MeteringLevelTimer.schedule(m_NextMicroGameTask = new TimerTask() 
			{
				@Override public void run() 
				{ 
					// Timer tasks run off the UI thread, so the move is posted to the UI thread.
					// Clearing m_NextMicroGameTask there marks the wait as finished, so a later
					// onResume does not schedule it again.
					runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
							m_NextMicroGameTask = null;
							//Force a garbage collect before we try and start a new game
							System.gc();
			
							//Use speed up mode when the number of remaining games 
							//is a multiple of 4 below 20
							if(m_RemainingNativeGames != null && 
								(m_RemainingNativeGames.size() % 4 != 0 || m_RemainingNativeGames.size() >= 20))
							{
								// Classic mode
								goToMicroGames(m_RemainingNativeGames, m_AllNativeGames, m_RemainingLives, m_Scores[0], m_BestScore, m_Difficulty);
							}
							else
							{
								//Speed up!
								goToMicroGameSpeedUp(m_RemainingNativeGames, m_AllNativeGames, m_RemainingLives, m_Scores[0], m_BestScore, m_Difficulty);
							}
					    }
				    }); 
				}
			}, 3000);
		}
		 
		
		View buttonView = findViewById(R.id.microgame_play_button);
		if(buttonView != null)
		{
			// Play again starts a fresh run: a null remaining list, 3 lives, score 0 and
			// difficulty 0. Only the best score carries over.
			buttonView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v) 
				{
					MenuNativeInterface.registerAnalyticsEvent("playagain", "game_level");
					
					//Force a garbage collect before we try and start a new game
					System.gc();
	
					// Continue - always restart minigames
					goToMicroGames(null, m_AllNativeGames, 3, 0, m_BestScore, 0);
				}
			});
			
			// With the soak flag set, the same fresh restart fires automatically after 1000 ms,
			// without a tap.
			if(m_debug_soak_test_microgames == true)
			{
				Timer soakTestTimer = new Timer();
				soakTestTimer.schedule(new TimerTask() 
				{
					@Override public void run() 
					{ 
						runOnUiThread(new Runnable() 
						{
						    public void run() 
						    {
								//Force a garbage collect before we try and start a new game
								System.gc();
								
								//Keep running micromania levels
								// Classic mode
								goToMicroGames(null, m_AllNativeGames, 3, 0, m_BestScore, 0);
						    }
					    }); 
					}
				}, 1000);
			}
		}
		 
		buttonView = findViewById(R.id.microgame_close_button);
		if(buttonView != null)
		{
			buttonView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					goToMicroManiaMenu();
	            }
			});
		}
		
		// If the popup has a popup_view, it gets the background fade, the tick slide and the
		// success animation. Otherwise the whole inflated popup scales in.
		final View successPopupView = findViewById(R.id.popup_view);
		if(successPopupView != null)
		{
			View backgroundView = findViewById(R.id.popup_background);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			backgroundView.startAnimation(fadeInAnimation);
			
			View tickView = findViewById(R.id.tick_view);
	        RelativeLayout.LayoutParams tickLayoutParams = (RelativeLayout.LayoutParams)tickView.getLayoutParams();
	        int imageHeight = ((ImageView)tickView).getDrawable().getIntrinsicHeight();
	        // The tick is raised by a quarter of its image height, so an 80 px image gets a top
	        // margin of -20.
	        tickLayoutParams.topMargin = (int)(-imageHeight * 0.25f);
	        tickView.setLayoutParams(tickLayoutParams);
			
			Animation tickAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			tickView.startAnimation(tickAnimation);

			Animation popupAnimation = AnimationUtils.loadAnimation(this, R.anim.microgame_success_popup_in);
			popupAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation arg0)
				{
					// The finished animation is cleared so the view draws from its layout values
					// again.
					successPopupView.clearAnimation();
				}

				public void onAnimationRepeat(Animation arg0){}
				public void onAnimationStart(Animation arg0){}
			});

			successPopupView.startAnimation(popupAnimation);
		}
		else
		{
			// Scale the popup
			Animation popupAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_in);
			popupAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation arg0)
				{
					popupView.clearAnimation();
				}

				public void onAnimationRepeat(Animation arg0){}
				public void onAnimationStart(Animation arg0){}
			});

			popupView.startAnimation(popupAnimation);
		}
		
		
		View totalScoreView = findViewById(R.id.total_score);
		if(totalScoreView != null)
		{
			TextView totalScoreLabel = (TextView)totalScoreView;
			totalScoreLabel.setText(String.format("%d", m_Scores[0]));
		}
		
		View bestScoreView = findViewById(R.id.best_score);
		if(bestScoreView != null)
		{
			TextView bestScoreLabel = (TextView)bestScoreView;
			// The best label shows the larger of the two values. A running total of 150 against a
			// saved best of 120 shows 150 before anything is saved.
			bestScoreLabel.setText(String.format("%d", Math.max(m_Scores[0], m_BestScore)));
		}
		
		boolean newHighScore = false;
		// The best score is saved only at game over, while the last score is saved after every
		// round as the running total. At 0 lives with a total of 150 and a best of 120, both saved
		// values become 150.
		if(m_RemainingLives == 0)
		{
			// Game Over
			
			// Check to see if score needs to save
			if(m_Scores[0] > m_BestScore)
			{
				newHighScore = true;
				m_BestScore = m_Scores[0];
			}
			
			// Save best score
			String bestScoreString = "MicroMania_BestScore";
			MenuNativeInterface.saveIntForCurrentProfile(bestScoreString, m_BestScore);
		}
		
		// Save the micromania score
		String lastScoreString = "MicroMania_LastScore";
		MenuNativeInterface.saveIntForCurrentProfile(lastScoreString, m_Scores[0]);
		
		ImageView characterView = (ImageView)findViewById(R.id.microgame_popup_char);
		if(characterView != null)
		{
			// Fail art appears only when the player died without a new high score. A success, or a
			// game over that set a new best, shows the high-score art. Wolfblood uses one image
			// for both, Shaun the Sheep picks one of two fail images at random, and types not
			// listed keep their current image.
			if(died && newHighScore == false)
			{
				switch(m_GameType)
				{
				case NativeGameType_Deadly60_Cheetah:
				case NativeGameType_Deadly60_FeedLion:
				case NativeGameType_Deadly60_Shake:
				case NativeGameType_Deadly60_HawkDuck:
				case NativeGameType_Deadly60_WipeSnow:
					characterView.setImageResource(R.drawable.micromania_character_d60_fail);
					break;
				case NativeGameType_DumpingGround_SimonSays:
				case NativeGameType_DumpingGround_Silhouettes:
				case NativeGameType_DumpingGround_Shake:
				case NativeGameType_DumpingGround_Plane:
				case NativeGameType_DumpingGround_SliceCake:
					characterView.setImageResource(R.drawable.micromania_character_tdg_fail);
					break;
				case NativeGameType_HorribleHistories_Tilt:
				case NativeGameType_HorribleHistories_Corset:
				case NativeGameType_HorribleHistories_FireLondon:
				case NativeGameType_HorribleHistories_Vikings:
				case NativeGameType_HorribleHistories_Castle:
					characterView.setImageResource(R.drawable.micromania_character_hh_fail);
					break;
				case NativeGameType_Wolfblood_HideWolfbloods:
				case NativeGameType_Wolfblood_LineDrawing:
				case NativeGameType_Wolfblood_Run:
				case NativeGameType_Wolfblood_FindWolfbloods:
				case NativeGameType_Wolfblood_AvoidObstacles:
					characterView.setImageResource(R.drawable.micromania_character_wb);
					break;
				case NativeGameType_ShaunTheSheep_Sorting:
				case NativeGameType_ShaunTheSheep_Mud:
				case NativeGameType_ShaunTheSheep_Balloons:
				case NativeGameType_ShaunTheSheep_Restack:
				case NativeGameType_ShaunTheSheep_SizeOrder:
					Random rand = new Random();
					if(rand.nextBoolean())
					{
						characterView.setImageResource(R.drawable.micromania_character_shaun_fail_1);
					}
					else
					{
						characterView.setImageResource(R.drawable.micromania_character_shaun_fail_2);
					}
					break;
				}
			}
			else
			{
				switch(m_GameType)
				{
				case NativeGameType_Deadly60_Cheetah:
				case NativeGameType_Deadly60_FeedLion:
				case NativeGameType_Deadly60_Shake:
				case NativeGameType_Deadly60_HawkDuck:
				case NativeGameType_Deadly60_WipeSnow:
					characterView.setImageResource(R.drawable.micromania_character_d60_highscore);
					break;
				case NativeGameType_DumpingGround_SimonSays:
				case NativeGameType_DumpingGround_Silhouettes:
				case NativeGameType_DumpingGround_Shake:
				case NativeGameType_DumpingGround_Plane:
				case NativeGameType_DumpingGround_SliceCake:
					characterView.setImageResource(R.drawable.micromania_character_tdg_highscore);
					break;
				case NativeGameType_HorribleHistories_Tilt:
				case NativeGameType_HorribleHistories_Corset:
				case NativeGameType_HorribleHistories_FireLondon:
				case NativeGameType_HorribleHistories_Vikings:
				case NativeGameType_HorribleHistories_Castle:
					characterView.setImageResource(R.drawable.micromania_character_hh_highscore);
					break;
				case NativeGameType_Wolfblood_HideWolfbloods:
				case NativeGameType_Wolfblood_LineDrawing:
				case NativeGameType_Wolfblood_Run:
				case NativeGameType_Wolfblood_FindWolfbloods:
				case NativeGameType_Wolfblood_AvoidObstacles:
					characterView.setImageResource(R.drawable.micromania_character_wb);
					break;
				case NativeGameType_ShaunTheSheep_Sorting:
				case NativeGameType_ShaunTheSheep_Mud:
				case NativeGameType_ShaunTheSheep_Balloons:
				case NativeGameType_ShaunTheSheep_Restack:
				case NativeGameType_ShaunTheSheep_SizeOrder:
					characterView.setImageResource(R.drawable.micromania_character_shaun_highscore);
					break;
				}
			}
		}
		
		// Play a sound
		if(died)
		{
			// The lives here are the count after the decrement: 2 plays the first clip, 1 the
			// second, and 0 falls through to the third.
			if(m_RemainingLives == 2)
			{
				playSound("mm_LoseLife_01.mp3");
			}
			else if(m_RemainingLives == 1)
			{
				playSound("mm_LoseLife_02.mp3");
			}
			else
			{
				playSound("mm_LoseLife_03.mp3");
			}
		}
		else
		{
			Random random = new Random();
            String[] successSounds = new String[] {
                    "mm_Success_01.mp3",
                    "mm_Success_02.mp3",
                    "mm_Success_03.mp3"
            };
			// One of the three success clips is chosen at random, with equal odds.
			playSound(successSounds[random.nextInt(successSounds.length)]);
       	}
	}
	
	public void startMicrophoneMonitoring()
	{
		// The null check stops repeated calls from opening a second recorder. Output goes to
		// /dev/null because only the amplitude is read.
		if(m_MediaRecorder == null)
		{
			m_MediaRecorder = new MediaRecorder();
			m_MediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			m_MediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			m_MediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			m_MediaRecorder.setOutputFile("/dev/null"); 
			try 
			{
				m_MediaRecorder.prepare();
			} 
			catch (IllegalStateException e) 
			{
				// On a failed prepare the recorder is released and the field reset to null, so no
				// timer starts and a later call can try again.
				e.printStackTrace();
				m_MediaRecorder.release();
				m_MediaRecorder = null;
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				m_MediaRecorder.release();
				m_MediaRecorder = null;
				return;
			}
			m_MediaRecorder.start(); 
			
			m_MeteringLevelTimer = new Timer();
			// The first tick comes after 100 ms and then one every 100 ms. This timer replaces
			// whatever m_MeteringLevelTimer held before.
			m_MeteringLevelTimer.schedule(new TimerTask() 
			{
				@Override public void run() 
				{ 
					// This first check is made without the lock. The check inside the lock is the
					// one that counts, since onPause can release the recorder in between.
					if(m_MediaRecorder != null)
					{
						int maxAmplitude;
						// onPause stops and releases the recorder under the same lock
						synchronized(GameActivity.this)
						{
							if(m_MediaRecorder == null)
								return;
							maxAmplitude = m_MediaRecorder.getMaxAmplitude();
						}
						// getMaxAmplitude gives the peak since the previous call, and dividing by
						// 0x7FFF, the largest 16-bit sample, scales it. A peak of 16384 gives
						// about 0.5, and the clamp keeps the result within 0 to 1.
						float level = (float)maxAmplitude / (float)0x7FFF;
					
						// Clamp the level to 0..1
						if(level < 0.0f)
						{
							level = 0.0f;
						}
						if(level > 1.0f)
						{
							level = 1.0f;
						}
						final float micLevel = level;
			
						// The level is handed to the native side on the GL thread, like the
						// accelerometer values.
						runOnGLThread(new Runnable()
						{
							public void run()
							{
								SubApplicationWrapper.onMicrophoneLevel(micLevel);
							}
						});
					}
				}
			}, 100, 100);
		}
	}
	
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	@Override public void onSensorChanged(SensorEvent event)
	{
		// Only events from the sensor registered in onResume and setupApp are forwarded.
		if(event.sensor == m_Accelerometer)
		{
	        float[] rotatedVals = new float[3];
	        CBBCApplication.rotateAccelerometerValues(event.values, rotatedVals);

	        // Dividing by 9.81 turns m/s² into g. The native x comes from the rotated y, and the
	        // native y from the negated rotated x. A device lying flat gives about az = 1 and ax =
	        // ay = 0.
	        final float ax =  rotatedVals[1] / 9.81f;
	        final float ay = -rotatedVals[0] / 9.81f;
	        final float az =  rotatedVals[2] / 9.81f;
	        
	        runOnGLThread(new Runnable()
			{
				public void run()
				{
					SubApplicationWrapper.onAccelerate(ax, ay, az);
				}
			});
		}		
	}
	
	public void pausePressed(View v)
	{
		// Without a configured pause overlay the button does nothing, and the native game keeps
		// running.
		if(m_PauseOverlay != 0)
		{
			SubApplicationWrapper.pauseGame();
			
			setContentOverlay(m_PauseOverlay);
			
			if(m_PauseSounds != null)
			{
				Random random = new Random();
				playSound(m_PauseSounds[random.nextInt(m_PauseSounds.length)]);
			}
		}
	}
	
	public void pauseContinuePressed(View v)
	{
		// The native game resumes whether or not a gameplay overlay exists. When m_GameplayOverlay
		// is 0, the pause overlay stays on screen.
		SubApplicationWrapper.resumeGame();

		if(m_PauseMenuSounds != null)
		{
			Random random = new Random();
			playSound(m_PauseMenuSounds[random.nextInt(m_PauseMenuSounds.length)]);
		}
		
		if(m_GameplayOverlay != 0)
		{
			setContentOverlay(m_GameplayOverlay);
		}
	}
	
	public void pauseMenuPressed(View v)
	{
		//Go back to the menu for this game

		MenuNativeInterface.registerAnalyticsEvent("exit", "game_click");
		
		// The native game is resumed before both the activity's app and the native side are shut
		// down. Only the dumping ground type then navigates anywhere.
		SubApplicationWrapper.resumeGame();
		shutdownApp();
		SubApplicationWrapper.shutdownApp();

		if(m_PauseMenuSounds != null)
		{
			Random random = new Random();
			playSound(m_PauseMenuSounds[random.nextInt(m_PauseMenuSounds.length)]);
		}
		
		switch(m_GameType)
		{
		case NativeGameType_ChaosManagementDumpingGround:
			goToScreen(DumpingGroundMenuActivity.class, true);
			break;
		}
	}
	
	public void pauseHomePressed(View v)
	{
		if(m_PauseMenuSounds != null)
		{
			Random random = new Random();
			playSound(m_PauseMenuSounds[random.nextInt(m_PauseMenuSounds.length)]);
		}

		// When the layout has no exit popup, the exit goes ahead at once without asking.
		View popupView = findViewById(R.id.exit_popup);
		if(popupView != null)
		{
			popupView.setVisibility(View.VISIBLE);
		}
		else
		{
			pauseExitOKPressed(v);
		}
		
	}
	public void pauseExitOKPressed(View v)
	{
		MenuNativeInterface.registerAnalyticsEvent("exit", "game_click");
		if(m_ButtonSounds != null)
		{
			Random random = new Random();
			playSound(m_ButtonSounds[random.nextInt(m_ButtonSounds.length)]);
		}
		
		SubApplicationWrapper.resumeGame();
		shutdownApp();
		SubApplicationWrapper.shutdownApp();
		
		// A non-null m_AllNativeGames marks a micro mania session, which returns to that menu.
		// Otherwise only the dumping ground type navigates.
		if(m_AllNativeGames != null)
		{
			goToMicroManiaMenu();
		}
		else
		{
			switch(m_GameType)
			{
			case NativeGameType_ChaosManagementDumpingGround:
				goToScreen(DumpingGroundMenuActivity.class, true);
				break;
			}
		}
	}
	/**
	 * Reached from the exit popup, so the later lookup of exit_popup has no null check.
	 */
	public void pauseExitCancelPressed(View v)
	{
		if(m_ButtonSounds != null)
		{
			Random random = new Random();
			playSound(m_ButtonSounds[random.nextInt(m_ButtonSounds.length)]);
		}

    	//Hide exit popup
		findViewById(R.id.exit_popup).setVisibility(View.GONE);
	}
	
	public void pauseRestartPressed(View v)
	{
		if(m_PauseMenuSounds != null)
		{
			Random random = new Random();
			playSound(m_PauseMenuSounds[random.nextInt(m_PauseMenuSounds.length)]);
		}
		
		// Same pattern as the exit popup: without a restart popup, the restart goes ahead
		// immediately.
		View popupView = findViewById(R.id.restart_popup);
		if(popupView != null)
		{
			//Show restart popup
			popupView.setVisibility(View.VISIBLE);
		}
		else
		{
			pauseRestartOKPressed(v);
		}
	}
	public void pauseRestartOKPressed(View v)
	{
		if(m_ButtonSounds != null)
		{
			Random random = new Random();
			playSound(m_ButtonSounds[random.nextInt(m_ButtonSounds.length)]);
		}

		MenuNativeInterface.registerAnalyticsEvent("playagain", "game_level");
		
		SubApplicationWrapper.resumeGame();
		
		// A micro mania session restarts from scratch. Any other game restarts at m_CurrentLevel
		// with 3 lives for Deadly Dash and 1 life for every other type.
		if(m_AllNativeGames != null)
		{
	    	// Continue - always restart minigames
	    	goToMicroGames(null, m_AllNativeGames, 3, 0, m_BestScore, 0);
		}
		else
		{
			// Restart the game
			switch(m_GameType)
			{
			case NativeGameType_Deadly60DeadlyDash:
				// Deadly 60 games you get 3 lives.
				goToNativeGame(m_GameType, m_CurrentLevel, 3);
				break;
			default:
				goToNativeGame(m_GameType, m_CurrentLevel, 1);
				break;
			}
		}
	}
	/**
	 * Reached from the restart popup, so restart_popup is looked up without a null check.
	 */
	public void pauseRestartCancelPressed(View v)
	{
		if(m_ButtonSounds != null)
		{
			Random random = new Random();
			playSound(m_ButtonSounds[random.nextInt(m_ButtonSounds.length)]);
		}

    	//Hide restart popup
		findViewById(R.id.restart_popup).setVisibility(View.GONE);
	}
	
	/**
	 * Reached from the instructions popup, so instructions_popup is looked up without a null
	 * check.
	 */
	public void pauseCloseHelpPressed(View v)
	{
		if(m_ButtonSounds != null)
		{
			Random random = new Random();
			playSound(m_ButtonSounds[random.nextInt(m_ButtonSounds.length)]);
		}

		//Hide the help popup
		findViewById(R.id.instructions_popup).setVisibility(View.GONE);
	}
	
	public void actionButtonPressed(View v)
	{
		SubApplicationWrapper.gameActionPressed();
	}
	
	@Override public void toggleAudioPressed(View v)
	{
		int user = MenuNativeInterface.getActiveProfile();
		String soundOn = MenuNativeInterface.loadSavedValue(user, "SoundOn", "true");
		
		ImageButton button = (ImageButton)v;
		
		// A null value or "false" in any letter case counts as off and is flipped to on, and any
		// other value is flipped to off. The native side is told about the change before the
		// superclass runs its own handling.
		if(soundOn == null || soundOn.equalsIgnoreCase("false"))
		{
			// Turn on
			MenuNativeInterface.saveValue(user, "SoundOn", "true");
			
			
			// Switch button image
			switch(m_GameType)
			{
			case NativeGameType_ChaosManagementDumpingGround:
				button.setImageResource(R.drawable.dumpingground_button_audio_on);
				break;
			default:
				button.setImageResource(R.drawable.whackattack_button_sound_on);
				break;
			}			
		}
		else
		{
			// Turn off
			MenuNativeInterface.saveValue(user, "SoundOn", "false");
			
			switch(m_GameType)
			{
			case NativeGameType_ChaosManagementDumpingGround:
				button.setImageResource(R.drawable.dumpingground_button_audio_off);
				break;
			default:
				button.setImageResource(R.drawable.whackattack_button_sound_off);
				break;
			}			
		}
		
		SubApplicationWrapper.updateSoundSetting();
		
		super.toggleAudioPressed(v);
	}
		
	/**
	 * Name of a font loaded through CBBCApplication.getFontFromExpansionFile when an overlay is
	 * shown.
	 */
	protected String m_Typeface;

	int m_CurrentOverlay = 0;
	
	/**
	 * Layout ids read from the extras. A value of 0 means no such overlay.
	 */
	int m_GameplayOverlay = 0;
	int m_PauseOverlay = 0;
	int m_OverlayBeforeVideo = 0;
	
	/**
	 * Resource ids for the intro movie and its overlay, read from the extras.
	 */
	int m_IntroMovieFile = 0;
	int m_IntroMovieOverlay = 0;
	
	boolean m_NotifyGameAfterVideo = false;
	
	/**
	 * Sound names picked at random by the pause and button handlers, and null means no sound. A
	 * non-null array must hold at least one name, since random.nextInt(0) throws.
	 */
	String[] m_PauseSounds;
	String[] m_PauseMenuSounds;
	String[] m_ButtonSounds;
	
	/**
	 * Registered in onResume and setupApp, and unregistered in onPause and at game or round
	 * completion.
	 */
	SensorManager m_SensorManager;
	Sensor m_Accelerometer;
	
	MediaRecorder m_MediaRecorder;
	/**
	 * Shared by microphone metering and the wait before the next micro game, and cancelled on
	 * pause and on game completion.
	 */
	Timer m_MeteringLevelTimer;
	/** The move to the next micro game while it waits on m_MeteringLevelTimer, else null. */
	TimerTask m_NextMicroGameTask;
	
	/**
	 * Read from the Difficulty extra and used only to restart the same level.
	 */
	int m_CurrentLevel;
	
	/**
	 * Chosen by ordinal in onCreate. It picks art, saved-score keys, next screens and restart
	 * lives throughout.
	 */
	SubApplicationWrapper.NativeGameType m_GameType;
}
