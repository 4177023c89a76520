/*
 * Draws characters that slide out from doors over a scaled background and then back in, on a
 * repeating timer. addCharacter registers each character as Hidden with a random delay.
 * startAnimating schedules a Timer whose ticks are posted to a Handler, so updateAnimations runs
 * on the thread that created the Handler. Each tick advances every character's state machine by a
 * fixed 1/30 s and calls invalidate. draw then maps each door position from background-image
 * pixels to view pixels and clips the character to the rectangle it fills when fully out.
 * setBGImageSize must supply the background's pixel size before drawing, and stopAnimating ends
 * the ticks.
 */
package uk.co.quarator.cbbcgocbbc.dumpingground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DumpingGroundMenuCharacterView extends View {
        /**
         * Edge the character emerges from, as laid out in draw: Bottom rises upward from the door
         * point, Right slides leftward and Left slides rightward.
         */
        public enum Position {
            Right,
            Left,
            Bottom
        }

	public DumpingGroundMenuCharacterView(Context context) {
		super(context);
	}

	public DumpingGroundMenuCharacterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DumpingGroundMenuCharacterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Pixel size of the background image that door positions are measured in. draw divides by
	 * these, so they must be set to nonzero values before the first draw.
	 */
	public void setBGImageSize(int width, int height) {
		m_BGImageWidth = width;
		m_BGImageHeight = height;
	}
	
	/**
	 * Each new character starts Hidden with a random delay between k_MinHideTime and
	 * k_MaxHideTime, so characters added together do not all appear at once; e.g. nextFloat 0.4
	 * gives 0.5 + 0.4 * 2.5 = 1.5 s.
	 */
	public void addCharacter(int imageID, Point doorPosition, Position position) {
		Random rng = new Random();
		float hideTime = k_MinHideTime + (rng.nextFloat() * (k_MaxHideTime - k_MinHideTime));
		MenuCharacter newChar = new MenuCharacter();
		newChar.image = (BitmapDrawable)getResources().getDrawable(imageID);
		newChar.doorPosition = doorPosition;
		newChar.state = AnimState.Hidden;
		newChar.animTime = hideTime;
		newChar.position = position;
		m_Characters.add(newChar);
	}
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, because the Handler created here
	 * binds to it. Timer ticks fire on the Timer's own thread and only post work to that Handler;
	 * the first tick comes after 33 ms and then repeats every 33 ms.
	 */
	public void startAnimating() {
		int updateTime = 1000 / 30;	// ~30fps
		m_AnimTimer = new Timer();
		// Ticks use their own copy, since stopAnimating clears the field while a tick may be running.
		final Handler ui_handler = m_UIUpdateHandler = new Handler();
		m_AnimTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ui_handler.post(new Runnable() {
					@Override
					public void run() {
						// Each tick advances a fixed k_AnimUpdateTime (1/30 s) rather than the
						// time actually elapsed, so the animation slows if ticks arrive late.
						updateAnimations(k_AnimUpdateTime);
					}
				});
			}
		}, updateTime, updateTime);
	}
	
	/**
	 * Dereferences m_AnimTimer, so it is only valid after startAnimating. Cancelling stops future
	 * ticks, but a Runnable already posted to the Handler can still run once.
	 */
	public void stopAnimating() {
		m_AnimTimer.cancel();
		m_AnimTimer.purge();
		m_AnimTimer = null;
		m_UIUpdateHandler = null;
	}
	
	/**
	 * Each character cycles through states: Hidden counts animTime down to zero, then In
	 * (k_AnimTime s), Idle (k_IdleTime s) and Out (k_AnimTime s) count it up from zero. After Out
	 * the character is hidden again for a fresh random time. The new state and time are written
	 * back at the end of each iteration, so characters later in the list see states already
	 * updated this tick.
	 */
	private void updateAnimations(float updateTime) {
		for (MenuCharacter characterInfo : m_Characters) {
			AnimState animState = characterInfo.state;
			float animTime = characterInfo.animTime;
			switch (animState) {
				case In:
					animTime += updateTime;
					// Resetting to 0 drops any overshoot; e.g. from 1.99 s one tick reaches about
					// 2.02 s, and Idle then starts at 0.
					if (animTime >= k_AnimTime) {
						animTime = 0;
						animState = AnimState.Idle;
					}
					break;
				
				case Idle:
					animTime += updateTime;
					if (animTime >= k_IdleTime) {
						animTime = 0;
						animState = AnimState.Out;
					}
					break;
				
				case Out:
					animTime += updateTime;
					if (animTime >= k_AnimTime) {
						Random rng = new Random();
						float hideTime = rng.nextFloat();
						hideTime = k_MinHideTime + (hideTime * (k_MaxHideTime - k_MinHideTime));
						animTime = hideTime;
						animState = AnimState.Hidden;
					}
					break;
				
				case Hidden:
					animTime -= updateTime;
					if (animTime <= 0) {
						// Only other characters that are In or Idle count; those sliding Out do
						// not block. Since all characters start Hidden, this keeps at most two of
						// them In or Idle at once.
						int numShowing = 0;
						for (MenuCharacter otherCharacter : m_Characters) {
							if (otherCharacter == characterInfo) {
								continue;
							}
							AnimState otherState = otherCharacter.state;
							if (otherState == AnimState.In || otherState == AnimState.Idle) {
								++numShowing;
							}
						}
						if (numShowing < 2) {
							animTime = 0;
							animState = AnimState.In;
						}
						else {
							Random rng = new Random();
							float hideTime = rng.nextFloat();
							hideTime = k_MinHideTime + (hideTime * (k_MaxHideTime - k_MinHideTime));
							animTime = hideTime;
							animState = AnimState.Hidden;
						}
					}
					break;
			}
			characterInfo.state = animState;
			characterInfo.animTime = animTime;
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// scale is the larger of the two ratios, so the background covers the whole view and is
		// cropped evenly on the overflowing axis. For a 1000x500 background in an 800x600 view,
		// scale is max(0.8, 1.2) = 1.2; the scaled width of 1200 gives xOffset -200, and yOffset
		// is 0.
		int bgWidth = m_BGImageWidth;
		int bgHeight = m_BGImageHeight;
		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();

		float xScale = (float)viewWidth / (float)bgWidth;
		float yScale = (float)viewHeight / (float)bgHeight;
		float scale = Math.max(xScale, yScale);
		int xOffset = (int)(0.5f * (viewWidth - (bgWidth*scale)));
		int yOffset = (int)(0.5f * (viewHeight - (bgHeight*scale)));
		for (MenuCharacter characterInfo : m_Characters) {
			// interpTime is how far out the character is, from 0 (behind the door) to 1 (fully
			// out): In ramps it up, Out ramps it down, and Hidden keeps 0.
			float interpTime = 0.0f;
			switch (characterInfo.state) {
				case In:
					interpTime = characterInfo.animTime / k_AnimTime;
					break;
					
				case Idle:
					interpTime = 1.0f;
					break;
					
				case Out:
					interpTime = 1.0f - (characterInfo.animTime / k_AnimTime);
					break;
				
				default:
					break;
			}
			
			
		    // imageFrame is where the image sits at the current interpTime, and clipRect is where
		    // it sits when fully out. At interpTime 0 the two rectangles do not overlap, so
		    // nothing shows.
		    Rect imageFrame = new Rect();
		    Rect clipRect = new Rect();
			Point doorPos = characterInfo.doorPosition;
			int characterWidth = characterInfo.image.getIntrinsicWidth();
			int characterHeight = characterInfo.image.getIntrinsicHeight();

			// For Bottom with a 100 px tall image and door y of 400, the clip spans y 300 to 400.
			// At interpTime 0.5 the image top is at 350, so its upper half shows.
			switch (characterInfo.position) {
				case Bottom:
				    imageFrame.top = (int)(doorPos.y - characterHeight * interpTime);
				    imageFrame.left = doorPos.x;

				    clipRect.top = doorPos.y - characterHeight;
				    clipRect.left = doorPos.x;
					break;
					
				case Right:
				    imageFrame.top = doorPos.y;
				    imageFrame.left = (int)(doorPos.x - characterWidth * interpTime);
			    
				    clipRect.top = doorPos.y;
				    clipRect.left = doorPos.x - characterWidth;
					break;
					
				case Left:
				    imageFrame.top = doorPos.y;
				    imageFrame.left = (int)(doorPos.x + characterWidth * interpTime);
			    
				    clipRect.top = doorPos.y;
				    clipRect.left = doorPos.x + characterWidth;
					break;
					
				default:
				    imageFrame.top = 0;
				    imageFrame.left = 0;
				    clipRect.top = 0;
				    clipRect.left = 0;
					break;
			}
			
		    // Both rectangles, and the character sizes, go from background pixels to view pixels
		    // with the same scale and offsets, so characters stay aligned with the cropped
		    // background.
		    imageFrame.left = (int)(imageFrame.left * scale) + xOffset;
		    imageFrame.top = (int)(imageFrame.top * scale) + yOffset;
		    clipRect.left = (int)(clipRect.left * scale) + xOffset;
		    clipRect.top = (int)(clipRect.top * scale) + yOffset;
		    
		    imageFrame.right = imageFrame.left + (int)(characterWidth * scale);
		    imageFrame.bottom = imageFrame.top + (int)(characterHeight * scale);
		    clipRect.right = clipRect.left + (int)(characterWidth * scale);
		    clipRect.bottom = clipRect.top + (int)(characterHeight * scale);

		    // save and restore keep each character's clip from narrowing the clip used for the
		    // next character.
		    canvas.save();
		    canvas.clipRect(clipRect);
			canvas.drawBitmap(characterInfo.image.getBitmap(), null, imageFrame, m_CharacterPaint);
		    canvas.restore();
		}
	}
	
	/**
	 * The states follow the order Hidden, In, Idle, Out and back to Hidden, driven by
	 * updateAnimations.
	 */
	enum AnimState {
		Hidden,
		In,
		Idle,
		Out
	}
	
	ArrayList<MenuCharacter> m_Characters = new ArrayList<MenuCharacter>();
	Paint m_CharacterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	int m_BGImageWidth;
	int m_BGImageHeight;
	
	Timer m_AnimTimer;
	Handler m_UIUpdateHandler;
	
	/**
	 * Times are in seconds; k_AnimUpdateTime matches the 1000 / 30 ms timer period.
	 */
	static final float k_AnimUpdateTime = 1.0f / 30.0f;
	static final float k_MinHideTime = 0.5f;
	static final float k_MaxHideTime = 3.0f;
	static final float k_AnimTime = 2.0f;
	static final float k_IdleTime = 1.0f;
}
