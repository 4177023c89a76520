package uk.co.quarator.cbbcgocbbc.games;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

/**
 * Plays a sequence of looping instruction videos in an overlay, one video per step. The overlay
 * also shows step buttons, a next or skip button, a caption image and an optional voice-over. All
 * of its configuration comes from intent extras.
 */
public class InstructionsActivity extends CBBCActivity {
	public int InstructionsOverlayLayout;
	public String[] InstructionsVideoNames;
	public int[] InstructionsStepNames;
	public int[] InstructionsTextNames;
	public int InstructionsNextButtonName;
	public int InstructionsSkipButtonName;
	public int InstructionsLayoutBaseWidth;
	public int InstructionsLayoutBaseHeight;
	public int InstructionsLayoutVideoLeft;
	public int InstructionsLayoutVideoTop;
	public int InstructionsLayoutVideoWidth;
	public int InstructionsLayoutVideoHeight;

	public String InstructionsVOName; 

	int m_CurrentInstructionsStep;

	View m_InstructionsView;

	public void onCreate(Bundle savedInstanceState) {
		// Call the super implementation first (Must be done first)
		super.onCreate(savedInstanceState);

		Bundle params = getIntent().getExtras();
		// Without extras, every field keeps its default value.
		if (params != null) {
			InstructionsOverlayLayout = params.getInt("InstructionsOverlayLayout");
			InstructionsVideoNames = params.getStringArray("InstructionsVideoNames");
			InstructionsStepNames = params.getIntArray("InstructionsStepNames");
			InstructionsTextNames = params.getIntArray("InstructionsTextNames");
			InstructionsNextButtonName = params.getInt("InstructionsNextButtonName");
			InstructionsSkipButtonName = params.getInt("InstructionsSkipButtonName");
			// The array must hold at least six dimension resource ids, in the order base width,
			// base height, video left, top, width and height. getDimension returns pixels, and the
			// cast truncates them.
			int[] resources = params.getIntArray("InstructionsLayoutRes");

			if(resources != null) {
				InstructionsLayoutBaseWidth = (int)getResources().getDimension(resources[0]);
				InstructionsLayoutBaseHeight = (int)getResources().getDimension(resources[1]);
				InstructionsLayoutVideoLeft = (int)getResources().getDimension(resources[2]);
				InstructionsLayoutVideoTop = (int)getResources().getDimension(resources[3]);
				InstructionsLayoutVideoWidth = (int)getResources().getDimension(resources[4]);
				InstructionsLayoutVideoHeight = (int)getResources().getDimension(resources[5]);
			}

			InstructionsVOName = params.getString("InstructionsVOName");
		}
	}
	
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);		
	}

    public void helpPressed(View view) {
    	MenuNativeInterface.registerAnalyticsEvent("help", "game_click");
		// Help always restarts from the first step, whatever step was last shown.
		m_CurrentInstructionsStep = 0;
		startInstructionsVideo();
	}

	private void startInstructionsVideo() {
		if( m_InstructionsView == null ) {
			LayoutInflater layoutInflater = getLayoutInflater();
			// The overlay is inflated once and then reused across steps. instructionsFinished
			// clears it, so the next help press inflates a fresh one.
			m_InstructionsView = layoutInflater.inflate(InstructionsOverlayLayout, null);
		}

		if( m_InstructionsView != null ) {

			// If we're on a large or xlarge screen then separate the words and images and centre them on the screen
			int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {

				// Grab the instructions background
				ImageView instructionsPopupBackground = (ImageView)m_InstructionsView.findViewById(R.id.instructions_popup_background);
				if (instructionsPopupBackground != null) {

					// If it isn't a NinePatchDrawable then centre it on the screen and set it so it doesn't stretch to fill the area
					Drawable backgroundDrawable = instructionsPopupBackground.getDrawable();
					if (backgroundDrawable instanceof NinePatchDrawable == false) {
						RelativeLayout.LayoutParams bgLayout = (RelativeLayout.LayoutParams)instructionsPopupBackground.getLayoutParams();
						bgLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
						bgLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						bgLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

						instructionsPopupBackground.setLayoutParams(bgLayout); 
					}
				}
			}

		
			// Set up each of the step buttons
			int buttons[] = {
				R.id.instructions_step_button_1,
				R.id.instructions_step_button_2,
				R.id.instructions_step_button_3,
			};
			
			for(int b = 0; b < 3; ++b) {
				int buttonID = buttons[b];
				ImageButton step = (ImageButton)m_InstructionsView.findViewById(buttonID);
				
				// InstructionsStepNames holds two images per step: index b*2 is unselected and
				// b*2+1 is selected. For example, on step 1 the second button uses entry 3. Three
				// buttons are always set, so the array needs at least six entries.
				if(m_CurrentInstructionsStep == b)
					step.setImageResource(InstructionsStepNames[(b * 2) + 1]);
				else
					step.setImageResource(InstructionsStepNames[b * 2]);
			}
			
			// Set up the next button
			ImageButton next = (ImageButton)m_InstructionsView.findViewById(R.id.instructions_skip_button);
			// On the last step this button shows the skip image, because pressing it then closes
			// the overlay instead of moving on.
			if(m_CurrentInstructionsStep == (InstructionsVideoNames.length - 1))
				next.setImageResource(InstructionsSkipButtonName);
			else
				next.setImageResource(InstructionsNextButtonName);
			
			
			// Set up the text to show once the video is prepared
			final ImageView textImage = (ImageView)m_InstructionsView.findViewById(R.id.instructions_text);
			textImage.setImageResource(InstructionsTextNames[m_CurrentInstructionsStep]);
			
			// Start hiding the text we're supposed to show and set up the video
			textImage.setVisibility(View.INVISIBLE);
			final VideoView instructionsVideoView = (VideoView)m_InstructionsView.findViewById(R.id.video_view);
			String videoPath = CBBCApplication.getExpansionAssetPath("fmv/" + InstructionsVideoNames[m_CurrentInstructionsStep] + ".mp4");
			Uri videoLocation = Uri.parse("file://" + videoPath);
			instructionsVideoView.setVideoURI(videoLocation);
			instructionsVideoView.setZOrderMediaOverlay(true);
			instructionsVideoView.setBackgroundColor(Color.TRANSPARENT);

			instructionsVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// Set the video to loop when it reaches the end
					mp.setLooping(true);
					
					// Show the text now the video is ready
					textImage.setVisibility(View.VISIBLE);
				}
			});
	
			
			// Completion moves to the next step exactly as the next button does.
			instructionsVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					skipVideoPressed(null);
				}
			});
			
			instructionsVideoView.requestFocus();
			instructionsVideoView.start();

			// Resize the layout to full screen
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		        
			m_InstructionsView.setLayoutParams(rl);

			// Add it into the UI
			if( m_InstructionsView.getParent() == null ){
				getRootView().addView(m_InstructionsView);
			}

			if (InstructionsVOName != null) {
				// Insert the step number into the VO file name
				String formattedVOName = String.format(InstructionsVOName, m_CurrentInstructionsStep + 1);

				playSound(formattedVOName);
			}
		}
	}

	/**
	 * Call this only while the overlay is showing, because m_InstructionsView is used without a
	 * null check.
	 */
	public void closeHelpPressed(View view) {
    	// Disassociate the video listeners before stopping the video, to
    	// prevent it from trying to run the next video function.
		VideoView instructionsVideoView = (VideoView)m_InstructionsView.findViewById(R.id.video_view);
		instructionsVideoView.setOnPreparedListener(null);
		instructionsVideoView.setOnCompletionListener(null);
		instructionsVideoView.stopPlayback();
		instructionsFinished(view);
	}

	public void instructionsStep1Pressed(View view) {
		// Each step handler sets the step one below its target because skipVideoPressed increments
		// before starting. Here -1 becomes step index 0.
		m_CurrentInstructionsStep = -1;
		skipVideoPressed(view);
	}

	public void instructionsStep2Pressed(View view) {
		m_CurrentInstructionsStep = 0;
		skipVideoPressed(view);
	}

	public void instructionsStep3Pressed(View view) {
		m_CurrentInstructionsStep = 1;
		skipVideoPressed(view);
	}

	public void skipVideoPressed(View view) {
    	// Disassociate the video listeners before stopping the video, to
    	// prevent it from trying to run the next video function.
		VideoView instructionsVideoView = (VideoView)m_InstructionsView.findViewById(R.id.video_view);
		instructionsVideoView.setOnPreparedListener(null);
		instructionsVideoView.setOnCompletionListener(null);
		instructionsVideoView.stopPlayback();

		m_CurrentInstructionsStep++;
		// A step equal to the number of videos means every video has played, so the overlay
		// closes.
		if (m_CurrentInstructionsStep < InstructionsVideoNames.length) {
			// Start the video
			startInstructionsVideo();
		} else {
			instructionsFinished(view);
		}
	}

	protected void instructionsFinished(View view) {
		// Remove it from the UI
		ViewGroup parent = (ViewGroup)m_InstructionsView.getParent();
		parent.removeView(m_InstructionsView);
		m_InstructionsView = null;
		SubApplicationWrapper.gameIntroFinished();
	}
}
