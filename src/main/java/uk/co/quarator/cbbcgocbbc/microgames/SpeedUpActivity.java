/*
 * Plays a short speed-up interlude between micro games. onCreate shows the first of four frames
 * and plays a sound, then updateImage reschedules itself through a new Timer every 500 ms, hopping
 * back to the UI thread to swap the frame. Once the frames run out, it moves on to the micro games
 * with the same games, lives, score and best score, but with difficulty raised by one.
 */
package uk.co.quarator.cbbcgocbbc.microgames;

import android.os.Bundle;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.R;

public class SpeedUpActivity extends CBBCActivity {
	int m_CurrentImage;
	/** Waits for the next frame; cancelled when the screen goes, so a left run moves on no further. */
	Timer m_Timer;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_micro_game_speed_up);	
	
		// setup image
		m_CurrentImage = -1;
		updateImage();
		
		// play sound
		playSound("mm_FasterFaster.mp3");
	}

	@Override
	public void onDestroy() {
		m_Timer.cancel();
		super.onDestroy();
	}
	
	void updateImage ()
	{
		// update image
		m_CurrentImage++;
		// The counter shows frames 0 to 3 at t=0, 0.5, 1 and 1.5 s, so it reaches 4 at about 2 s
		// and ends the sequence.
		if ( m_CurrentImage == 4 ) {
			// next level!
			goToMicroGames( m_RemainingNativeGames, m_AllNativeGames, m_RemainingLives, m_Scores[0], 
					m_BestScore, m_Difficulty + 1 );			
		} else {
			// update image
			ImageView image = (ImageView)findViewById(R.id.faster_image);
			switch( m_CurrentImage )
			{
				case 0: image.setImageResource(R.drawable.micromania_faster_00); break;
				case 1: image.setImageResource(R.drawable.micromania_faster_01);	break;
				case 2:	image.setImageResource(R.drawable.micromania_faster_02);	break;
				case 3:	image.setImageResource(R.drawable.micromania_faster_03);	break;
				default: break;
			}
			
			// do it again soon...
	    	m_Timer = new Timer();
			m_Timer.schedule(new TimerTask() {
				@Override
				public void run() {						
					// The timer task runs off the UI thread, so the view change is posted back to
					// it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateImage(); 
						}});
				}								
			}, 500 );
		}		
	}
}
