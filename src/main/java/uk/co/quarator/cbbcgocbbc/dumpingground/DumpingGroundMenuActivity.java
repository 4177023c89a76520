/*
 * Builds and runs the Dumping Ground menu screen. onCreate inflates the layout and fills the
 * inherited instructions-overlay fields. It places a light overlay over the background once layout
 * sizes are known, inserts two animated character layers into the root view, and loads per-profile
 * unlock flags and best scores into the three level buttons. onResume starts the pulsing buttons,
 * the character animations, the music and a 100 ms Timer that polls accessibility and counts down
 * m_LightTimer to flip the light. onPause stops the music, the timer and both kinds of animation,
 * so the two must stay paired. Level buttons launch the native game with a zero-based level index
 * or show a locked popup.
 */
package uk.co.quarator.cbbcgocbbc.dumpingground;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper.NativeGameType;
import uk.co.quarator.cbbcgocbbc.dumpingground.DumpingGroundMenuCharacterView.Position;
import uk.co.quarator.cbbcgocbbc.games.InstructionsActivity;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

public class DumpingGroundMenuActivity extends InstructionsActivity {

	/**
	 * Background layer, inserted directly above bg_image; its characters are placed in reference
	 * background-image pixels (480x320 or 1024x768).
	 */
	DumpingGroundMenuCharacterView m_BGCharacters;
	/**
	 * Foreground layer, inserted just below the instructions popup; its characters are placed in
	 * landscape screen pixels.
	 */
	DumpingGroundMenuCharacterView m_FGCharacters;
	
	/**
	 * Created in onResume and cancelled and nulled in onPause, so onPause relies on onResume
	 * having run first.
	 */
	Timer 	m_AnimTimer;

	static final float k_ButtonAnimSpeed = 0.5f;
	/**
	 * Half-range of the button pulse: the scale runs from 0.85 to 1.15.
	 */
	static final float k_LevelButtonScale = 0.15f;

	float m_Level1ButtonAnimTime;
	float m_Level2ButtonAnimTime;
	float m_Level3ButtonAnimTime;
	
	/**
	 * Only a saved value of exactly 1 counts as unlocked; the default 0 leaves the level locked.
	 */
	boolean m_Level2Unlocked;
	boolean m_Level3Unlocked;
	
	int m_Level1Score;
	int m_Level2Score;
	int m_Level3Score;
	
	/**
	 * Seconds until the next light flip. It is decremented on the Timer thread and reset by
	 * toggleLight on the UI thread.
	 */
	float m_LightTimer;
	
	/**
	 * Each on or off period is drawn uniformly from 1 to 2 seconds.
	 */
	static final float k_MinLightOnTime = 1.0f;
	static final float k_MaxLightOnTime = 2.0f;
	static final float k_MinLightOffTime = 1.0f;
	static final float k_MaxLightOffTime = 2.0f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_dumping_ground_menu);
        
        MenuNativeInterface.registerAnalyticsPage("cbbc.central.game.dumpingground.page", new String []{"brand_name"}, new String []{"dumping_ground"});

		// These inherited fields configure the instructions overlay: three videos and three text
		// images, plus six step images as off/on pairs, one pair per step.
		InstructionsOverlayLayout = R.layout.dumping_ground_instructions_popup;
		InstructionsVideoNames    = new String[]{"dumpingground_instructions_msneak_1","dumpingground_instructions_msneak_2","dumpingground_instructions_msneak_3"};
		InstructionsTextNames     = new int[]{R.drawable.dumpingground_instructionstext_1, R.drawable.dumpingground_instructionstext_2, R.drawable.dumpingground_instructionstext_3};
		InstructionsStepNames     = new int[]{R.drawable.dumpingground_steps_1_off, R.drawable.dumpingground_steps_1_on, R.drawable.dumpingground_steps_2_off, R.drawable.dumpingground_steps_2_on, R.drawable.dumpingground_steps_3_off, R.drawable.dumpingground_steps_3_on };
		InstructionsLayoutBaseWidth  = (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_base_width);
		InstructionsLayoutBaseHeight = (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_base_height);
		InstructionsLayoutVideoLeft  = (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_left);
		InstructionsLayoutVideoTop   = (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_top);
		InstructionsLayoutVideoWidth = (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_width);
		InstructionsLayoutVideoHeight= (int)getResources().getDimension(R.dimen.dumpingground_instructions_video_height);
		InstructionsNextButtonName   = R.drawable.dumpingground_button_next;
		InstructionsSkipButtonName   = R.drawable.dumpingground_button_okay;
		// The voice-over name holds a %d placeholder for a number.
		InstructionsVOName			 = "mid_tutorial_VO_0%d.wav";
        
		// One font loaded from the expansion file is applied to all three best-score labels.
		Typeface ktFont = CBBCApplication.getFontFromExpansionFile("fonts/KOMTXTB.ttf");
        
		TextView level1Score = (TextView)findViewById(R.id.level_1_best_score_label);
		level1Score.setTypeface(ktFont);
		TextView level2Score = (TextView)findViewById(R.id.level_2_best_score_label);
		level2Score.setTypeface(ktFont);
		TextView level3Score = (TextView)findViewById(R.id.level_3_best_score_label);
		level3Score.setTypeface(ktFont);
		
		// The listener runs after every layout pass and is never removed, so the light overlay is
		// re-placed whenever the background view changes size.
		getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			public void onGlobalLayout() 
			{
				ImageView bgImage = (ImageView)findViewById(R.id.bg_image);
				
				Drawable bgDrawable = bgImage.getDrawable();
				int dwidth  = bgDrawable.getIntrinsicWidth();
				int dheight = bgDrawable.getIntrinsicHeight();
				
				// See ImageView.configureBounds()
				int vwidth = bgImage.getWidth();
				// The code below reproduces a centre-crop fit: the background scales to cover the
				// view, and the overflow is split evenly on both sides.
				int vheight = bgImage.getHeight();
				float scale;
				float dx = 0, dy = 0;
				
				// Cross-multiplying compares the aspect ratios without dividing. For a 480x320
				// drawable in an 800x480 view, 230400 is not greater than 256000, so scale =
				// 800/480 ≈ 1.667 and dy = (480 - 533.3) / 2 ≈ -26.7, cropping top and bottom.
				if (dwidth * vheight > vwidth * dheight) 
				{
					scale = (float) vheight / (float) dheight;
					dx = (vwidth - dwidth * scale) * 0.5f;
				} 
				else 
				{
					scale = (float) vwidth / (float) dwidth;
					dy = (vheight - dheight * scale) * 0.5f;
				}
				
				RectF lightPos = new RectF(); 
				
				// The same size-bucket test is repeated below to pick the character coordinates,
				// and the two tests must agree.
				int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				
				boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
				
				if(isTablet)
				{
					// The light rectangle is given in reference-image pixels (1024 wide on
					// tablets, 480 on phones) and rescaled to the drawable's real width. For
					// example, a 720-wide phone drawable gives imageScale 1.5 and top = 68 * 1.5 =
					// 102.
					float imageScale = dwidth / 1024.0f;
					
					lightPos.top = 136.0f * imageScale;
					lightPos.bottom = (lightPos.top + (284.0f * imageScale));
					lightPos.left = (122.0f * imageScale);
					lightPos.right = (lightPos.left + (244.0f * imageScale));

				}
				else
				{
					float imageScale = dwidth / 480.0f;
					
					lightPos.top = 68.0f * imageScale;
					lightPos.bottom = (lightPos.top + (189.0f * imageScale));
					lightPos.left = 15.0f * imageScale;
					lightPos.right = (lightPos.left + (163.0f * imageScale));
				}
				
				// The same scale and offset as the background map the rectangle into view
				// coordinates, keeping the light aligned with the image.
				lightPos.left *= scale;
				lightPos.top *= scale;
				lightPos.right *= scale;
				lightPos.bottom *= scale;
				lightPos.left += dx;
				lightPos.top += dy;
				lightPos.right += dx;
				lightPos.bottom += dy;
				
				ImageView lightImage = (ImageView)findViewById(R.id.light_on);
				RelativeLayout.LayoutParams lightLayout = (RelativeLayout.LayoutParams)lightImage.getLayoutParams();
				
				// Updating only on change matters: setLayoutParams requests another layout, which
				// fires this listener again, and an unconditional update would repeat without end.
				if(((int)lightPos.left != lightLayout.leftMargin) || ((int)lightPos.top != lightLayout.topMargin) || ((int)lightPos.width() != lightLayout.width) || ((int)lightPos.height() != lightLayout.height))
				{
					lightLayout.leftMargin = (int)lightPos.left;
					lightLayout.topMargin = (int)lightPos.top;
					lightLayout.width = (int)lightPos.width();
					lightLayout.height = (int)lightPos.height();
					lightImage.setLayoutParams(lightLayout);
				}
			}
		}); 
		
		m_BGCharacters = new DumpingGroundMenuCharacterView(this);
	    
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		// The coordinates below are pixels of the 480x320 reference background; the tablet branch
		// uses a 1024x768 reference.
		if(!isTablet)
		{
		    // small or normal screen (phone)
			
			m_BGCharacters.setBGImageSize(480,320);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char1, new Point(253, 107), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char2, new Point(-14, 102), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char3, new Point(357, 99), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char4, new Point(418, 94), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char5, new Point(184, 112), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char6, new Point(90, 103), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char7, new Point(480, 85), Position.Right);
		}
		else
		{
		    // large or extra large screen (tablet)
		    
			m_BGCharacters.setBGImageSize(1024,768);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char1, new Point(540, 212), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char2, new Point(2, 219), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char3, new Point(747, 234), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char4, new Point(870, 196), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char5, new Point(402, 253), Position.Right);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char6, new Point(213, 240), Position.Left);
		    m_BGCharacters.addCharacter(R.drawable.dumpingground_char7, new Point(1024, 233), Position.Right); 
		}

	    m_BGCharacters.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    
	    View bgView = findViewById(R.id.bg_image);
	    int bgImageIndex = getRootView().indexOfChild(bgView);

	    // Index + 1 draws these characters just above the background and beneath every later
	    // child.
	    getRootView().addView(m_BGCharacters, bgImageIndex + 1);

	    // Width and height are swapped if needed so the screen size is always taken as landscape,
	    // with width at least height.
	    Display display = getWindowManager().getDefaultDisplay(); 
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		if(screenWidth < screenHeight)
		{
			int temp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = temp;
		}
		
		m_FGCharacters = new DumpingGroundMenuCharacterView(this);

        m_FGCharacters.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    
		// Using the screen size as the image size makes the foreground coordinates plain screen
		// pixels.
		m_FGCharacters.setBGImageSize(screenWidth,screenHeight);
		
		Drawable fgChar1 = getResources().getDrawable(R.drawable.dumpingground_mm_fgcharacter_1);
		// The x-coordinate centres the first character horizontally: with an 800-pixel screen and
		// a 300-pixel drawable, x = 250. All three foreground characters use the bottom edge as y.
		m_FGCharacters.addCharacter(R.drawable.dumpingground_mm_fgcharacter_1, new Point((int)(0.5f * (screenWidth - fgChar1.getIntrinsicWidth())), screenHeight), Position.Bottom);
		
		Drawable fgChar2 = getResources().getDrawable(R.drawable.dumpingground_mm_fgcharacter_2);
		// Right-aligns the second character; the third goes at x = 0.
		m_FGCharacters.addCharacter(R.drawable.dumpingground_mm_fgcharacter_2, new Point(screenWidth - fgChar2.getIntrinsicWidth(), screenHeight), Position.Bottom);
		
		m_FGCharacters.addCharacter(R.drawable.dumpingground_mm_fgcharacter_3, new Point(0, screenHeight), Position.Bottom);
		
		
		// Inserting at the popup's index places the foreground layer just beneath it, so the popup
		// still draws on top. If the popup is not found the index stays 0 and the layer goes to
		// the back.
		int fgCharacterViewIndex = 0;
		ViewGroup rootView = getRootView();
		final View instructionsView = findViewById(R.id.instructions_popup);
		

        for (int childIndex = 0; childIndex < rootView.getChildCount(); childIndex++) 
        {
            if (rootView.getChildAt(childIndex) == instructionsView) 
            {
                fgCharacterViewIndex = childIndex;
                break;
            }
        }
        
	    getRootView().addView(m_FGCharacters, fgCharacterViewIndex);

		
		// Saved values default to 0, so a new profile sees levels 2 and 3 locked and all scores 0.
		int level2Unlocked = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level2Unlocked", 0);
		m_Level2Unlocked = (level2Unlocked == 1);
		
		int level3Unlocked = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level3Unlocked", 0);
		m_Level3Unlocked = (level3Unlocked == 1);
		
		m_Level1Score = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level1Score", 0);
		m_Level2Score = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level2Score", 0);
		m_Level3Score = MenuNativeInterface.loadSavedIntForCurrentProfile("DumpingGround_CM_Level3Score", 0);
		
        TextView level1BestScore = (TextView) findViewById(R.id.level_1_best_score_label);
        level1BestScore.setText(Integer.toString(m_Level1Score));
        
        TextView level2BestScore = (TextView) findViewById(R.id.level_2_best_score_label);
        level2BestScore.setText(Integer.toString(m_Level2Score));
        
        TextView level3BestScore = (TextView) findViewById(R.id.level_3_best_score_label);
        level3BestScore.setText(Integer.toString(m_Level3Score));
        
        // A locked level hides its score, shows the locked view, swaps in the locked map and shows
        // a padlock; an unlocked level shows the play image in the padlock view instead.
        if(!m_Level2Unlocked)
        {
        	findViewById(R.id.level_2_score_view).setVisibility(View.GONE);
        	findViewById(R.id.level_2_locked_view).setVisibility(View.VISIBLE);
        	
        	ImageButton level2Button = (ImageButton) findViewById(R.id.level_2_button);
        	level2Button.setImageResource(R.drawable.dumpingground_map2_locked);
        	
        	ImageView padlockButton = (ImageView) findViewById(R.id.level_2_padlock);
        	padlockButton.setImageResource(R.drawable.dumpingground_padlock_01);
        }
        else
        {
        	ImageView padlockButton = (ImageView) findViewById(R.id.level_2_padlock);
        	padlockButton.setImageResource(R.drawable.dumpingground_button_play);
        }
        
        if(!m_Level3Unlocked)
        {
        	findViewById(R.id.level_3_score_view).setVisibility(View.GONE);
        	findViewById(R.id.level_3_locked_view).setVisibility(View.VISIBLE);
        
        	ImageButton level3Button = (ImageButton) findViewById(R.id.level_3_button);
        	level3Button.setImageResource(R.drawable.dumpingground_map3_locked);
        	
        	ImageView padlockButton = (ImageView) findViewById(R.id.level_3_padlock);
        	padlockButton.setImageResource(R.drawable.dumpingground_padlock_01);
        }
        else
        {
        	ImageView padlockButton = (ImageView) findViewById(R.id.level_3_padlock);
        	padlockButton.setImageResource(R.drawable.dumpingground_button_play);
        }
        
        int activeProfile = MenuNativeInterface.getActiveProfile();

        String isSoundPlaying = MenuNativeInterface.loadSavedValue(activeProfile, "SoundOn", "true");
        
        ImageButton soundButton = (ImageButton)findViewById(R.id.toggle_audio_button);
        
        // Only the exact string "false" shows the audio-off image; null or any other value shows
        // audio on.
        if (isSoundPlaying != null && isSoundPlaying.equals("false"))
        	soundButton.setImageResource(R.drawable.dumpingground_button_audio_off);
        else
        	soundButton.setImageResource(R.drawable.dumpingground_button_audio_on);
        
        // Starts the light cycle and seeds m_LightTimer with a positive value for the Timer
        // started in onResume.
        toggleLight();
    }
    
    /**
     * Flips between the on and off light views and draws the new state's duration. A nextFloat of
     * 0.25 gives 1.25 s, about 13 ticks of 0.1 s. It touches views, so callers run it on the UI
     * thread.
     */
    void toggleLight()
    {
    	ImageView lightOnView = (ImageView)findViewById(R.id.light_on);
    	ImageView lightOffView = (ImageView)findViewById(R.id.light_off);
    	
    	Random rand = new Random();
    	
    	if(lightOnView.getVisibility() == View.VISIBLE)
    	{
    		lightOnView.setVisibility(View.GONE);
    		lightOffView.setVisibility(View.VISIBLE);
    		m_LightTimer = k_MinLightOffTime + (rand.nextFloat() * (k_MaxLightOffTime-k_MinLightOffTime));
    	}
    	else
    	{
    		lightOnView.setVisibility(View.VISIBLE);
    		lightOffView.setVisibility(View.GONE);
    		m_LightTimer = k_MinLightOnTime + (rand.nextFloat() * (k_MaxLightOnTime-k_MinLightOnTime));
    	}
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onResume()
    {
        int buttons[] = new int[]{R.id.level_1_button, R.id.level_2_button, R.id.level_3_button};
    	
        for(int buttonID : buttons)
        {
        	// Locked buttons get no animation, which is why onPause must cope with a null
        	// animation.
        	if(((buttonID == R.id.level_2_button) && !m_Level2Unlocked) || ((buttonID == R.id.level_3_button) && !m_Level3Unlocked))
        		continue;
        		
        	// Scales around the button centre from 0.85 to 1.15 over 2 s, reversing forever.
        	ScaleAnimation anim = new ScaleAnimation(1.0f - k_LevelButtonScale, 1.0f + k_LevelButtonScale, 1.0f - k_LevelButtonScale, 1.0f + k_LevelButtonScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        	anim.setDuration(2000);
        	anim.setInterpolator(new AccelerateDecelerateInterpolator());
        	anim.setRepeatCount(Animation.INFINITE);
        	anim.setRepeatMode(Animation.REVERSE);
        	
        	findViewById(buttonID).startAnimation(anim);
        }

		m_BGCharacters.startAnimating();
		m_FGCharacters.startAnimating();
                
        // With accessibility on, focus is moved to the back button after 2 s. The Handler is
        // created on the UI thread, so the inner runOnUiThread runs at once.
        if(isAccessibilityEnabled())
        {
        	android.os.Handler handler = new android.os.Handler();
        	handler.postDelayed(new Runnable() {
                public void run() 
                {
                	runOnUiThread(new Runnable() {

						@Override
						public void run() 
						{
					    	findViewById(R.id.dumping_ground_back_button).clearFocus();
					    	
					    	android.util.Log.d("dumpingground","widget description=" + findViewById(R.id.dumping_ground_back_button).getContentDescription());
					    	boolean rv = findViewById(R.id.dumping_ground_back_button).requestFocus();
					    	
					    	android.util.Log.d("dumpingground","requestfocus=" + rv);
						}
                	});
                }
            }, (2000)); 
        }
        
        m_AnimTimer = new Timer();
        int updateMillis = 100;
        final float updateTime = (float)(updateMillis) / 1000.0f;
       	// The task first runs after 100 ms and then every 100 ms on the Timer's own thread, so all
       	// view work is posted to the UI thread.
       	m_AnimTimer.schedule(new TimerTask() 
    	{
		@Override
		public void run() 
		{			
			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					monitorAccessibility();
				}
			});
			
			// The countdown stops at or below zero until the posted toggleLight resets it. This
			// means a single crossing posts only one toggle.
			if(m_LightTimer > 0.0f)
			{
	   			m_LightTimer -= updateTime;
	   			
	   			if(m_LightTimer <= 0.0f)
	   			{
	   				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							toggleLight();
						}
					});
	   			}
			}
		}
    	}, updateMillis, updateMillis);	
    
        super.onResume();
        
        // Music plays only when accessibility is off.
        if(!isAccessibilityEnabled())
        {
        	playMusic("mid_MainMenu_Music.mp3");
        }
    }
    
    @Override
    public void onPause()
    {
    	stopMusic();
   		
   		// Cancelling the timer stops both the light countdown and the accessibility polling while
   		// the screen is paused.
   		m_AnimTimer.cancel();
   		m_AnimTimer.purge();
   		m_AnimTimer = null;
    
        m_FGCharacters.stopAnimating();
        m_BGCharacters.stopAnimating();
        
        int buttons[] = new int[]{R.id.level_1_button, R.id.level_2_button, R.id.level_3_button};
    	
        for(int buttonID : buttons)
        {
        	// Buttons that never started an animation return null here.
        	Animation anim = findViewById(buttonID).getAnimation();
        	
        	if(anim != null)
        		anim.cancel();
        }
        
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
    	m_FGCharacters = null;
        m_BGCharacters = null;
         
        super.onDestroy();
    }
    
    
    void playClickSound()
    {
    	String[] soundNames = new String[]
    	    {
		        "mid_Generic_01.mp3",
		        "mid_Generic_02.mp3",
		        "mid_Generic_03.mp3"
    	    };
    	    
    	Random rand = new Random();
    	    
    	// Picks one of the three click sounds at random.
    	String soundName  = soundNames[rand.nextInt(soundNames.length)];
    		
    	playSound(soundName);	
    }
    
	public void startLevel1Pressed(View button)
	{
		playClickSound();
		
		// The second argument is the zero-based level index: 0, 1 and 2 for levels 1 to 3.
		goToNativeGame(NativeGameType.NativeGameType_ChaosManagementDumpingGround, 0, 1);		
	}
	
	public void startLevel2Pressed(View button)
	{
		playClickSound();
		
		// A locked level shows the locked popup instead of starting the game.
		if(m_Level2Unlocked)
		{
			goToNativeGame(NativeGameType.NativeGameType_ChaosManagementDumpingGround, 1, 1);		
		}
		else
		{
			showLevelLocked(2);
		}	
	}
	
	public void startLevel3Pressed(View button)
	{
		playClickSound();
		
		if(m_Level3Unlocked)
		{
			goToNativeGame(NativeGameType.NativeGameType_ChaosManagementDumpingGround, 2, 1);
		}
		else
		{
			showLevelLocked(3);
		}	
	}
	
	/**
	 * A level other than 2 or 3 keeps the popup's current background but still shows the popup.
	 */
	void showLevelLocked(int level)
	{
		ImageView lockedPopupBG = (ImageView) findViewById(R.id.locked_popup_bg);
		
		if(level == 2)
			lockedPopupBG.setImageResource(R.drawable.dumpingground_popup_map2locked);
		else if(level == 3)
			lockedPopupBG.setImageResource(R.drawable.dumpingground_popup_map3locked);
		
    	findViewById(R.id.locked_popup).setVisibility(View.VISIBLE);
	}
	
	public void closeLockedPopup(View button)
	{
		playClickSound();
		
		findViewById(R.id.locked_popup).setVisibility(View.GONE);		
	}
	
	@Override
	public void toggleAudioPressed(View button)
	{
        int activeProfile = MenuNativeInterface.getActiveProfile();

        String isSoundPlaying = MenuNativeInterface.loadSavedValue(activeProfile, "SoundOn", "true");
        
        // Null or "false" in any case turns sound on; any other value turns it off. The setting is
        // saved before SubApplicationWrapper and the base class are updated.
        if((isSoundPlaying == null) || isSoundPlaying.equalsIgnoreCase("false"))
        {
            MenuNativeInterface.saveValue(activeProfile, "SoundOn", "true");
            ((ImageButton)button).setImageResource(R.drawable.dumpingground_button_audio_on);
        }
        else
        {
            MenuNativeInterface.saveValue(activeProfile, "SoundOn", "false");
            ((ImageButton)button).setImageResource(R.drawable.dumpingground_button_audio_off);
        }
       
        SubApplicationWrapper.updateSoundSetting();        
		
		super.toggleAudioPressed(button);
	}
	
	public void homePressed(View button)
	{
		playClickSound();
		
		// Records the last use time before leaving for the main menu.
		MenuNativeInterface.saveLastUseTime();
        
		goToMainMenu();
	}
	
    /**
     * Starts false, so the first poll that finds accessibility on disables the controls, while a
     * poll that finds it off changes nothing.
     */
    boolean m_old_accessibility_enabled = false;
	public void monitorAccessibility()
	{
		boolean currently_enabled = isAccessibilityEnabled();
		
		// Acting only on a change avoids resetting the views on every 100 ms poll.
		if (currently_enabled != m_old_accessibility_enabled)
		{
			if (currently_enabled)
			{
				// Shows the blocking overlay and disables the three level buttons, help and audio
				// toggle.
				findViewById(R.id.dumping_ground_ui_disable).setVisibility( View.VISIBLE );
				findViewById(R.id.level_1_button).setEnabled(false);
				findViewById(R.id.level_2_button).setEnabled(false);
				findViewById(R.id.level_3_button).setEnabled(false);
				findViewById( R.id.help_button ).setEnabled(false);
				findViewById( R.id.toggle_audio_button ).setEnabled(false);
			}
			else
			{
				findViewById(R.id.dumping_ground_ui_disable).setVisibility( View.GONE );
				findViewById(R.id.level_1_button).setEnabled(true);
				findViewById(R.id.level_2_button).setEnabled(true);
				findViewById(R.id.level_3_button).setEnabled(true);
				findViewById( R.id.help_button ).setEnabled(true);
				findViewById( R.id.toggle_audio_button ).setEnabled(true);
			}

			// Records the state just applied so the next poll can detect a change.
			m_old_accessibility_enabled = currently_enabled;
		}

	}
}
