/*
 * Draws a timer as a pie wedge filled with a blend of two of three clock-face bitmaps, with
 * centred intro and outro bitmaps on top. Images come from XML attributes or SetupImages. The
 * maximum, the intro step and the current time come from SetMaxTime, SetIntroTime and UpdateTime,
 * and each of these three invalidates the view. onLayout fixes the rectangle that onDraw scales
 * its face shaders to. onDraw caches one Paint per face until UpdateTime clears the cache.
 */
package uk.co.quarator.cbbcgocbbc.games;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import uk.co.quarator.cbbcgocbbc.R;

public class ClockView extends View {	
	private Drawable m_ClockIntro[] = new Drawable[3];
	private Drawable m_ClockOutro[] = new Drawable[5];
	/**
	 * SetupImages orders these red, yellow, green, so a rising time ratio blends from red toward
	 * green; index 0 also limits the measured size.
	 */
	private Drawable m_BGImages[] = new Drawable[3];
	/**
	 * Per-face paints cached between draws; a null entry makes onDraw rebuild that face's shader
	 * and alpha.
	 */
	private Paint m_BGPaints[] = new Paint[3];
	private float m_CurrentTime;
	private float m_MaxTime;
	private RectF m_DrawArea;
	private int m_IntroTime;
	private int m_OutroTime;
	
	/**
	 * Leaves every image null until SetupImages is called; with null faces onDraw creates no
	 * paints and draws no wedge.
	 */
	public ClockView(Context context) {
		super(context);
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetupImagesFromAttributes(context, attrs);
	}

	public ClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SetupImagesFromAttributes(context, attrs);
	}
	
	void SetupImagesFromAttributes(Context context, AttributeSet attrs)
	{
		// Attributes absent from the XML come back as null drawables, which the draw and measure
		// steps skip.
		TypedArray a = context.getTheme().obtainStyledAttributes(
			attrs,
			R.styleable.ClockView,
			0, 0 );
		try {
			Drawable intro_1 = a.getDrawable(R.styleable.ClockView_intro_1);
			Drawable intro_2 = a.getDrawable(R.styleable.ClockView_intro_2);
			Drawable intro_3 = a.getDrawable(R.styleable.ClockView_intro_3);
			Drawable outro_1 = a.getDrawable(R.styleable.ClockView_outro_1);
			Drawable outro_2 = a.getDrawable(R.styleable.ClockView_outro_2);
			Drawable outro_3 = a.getDrawable(R.styleable.ClockView_outro_3);
			Drawable outro_4 = a.getDrawable(R.styleable.ClockView_outro_4);
			Drawable outro_5 = a.getDrawable(R.styleable.ClockView_outro_5);
			Drawable clock_green = a.getDrawable(R.styleable.ClockView_clock_green);
			Drawable clock_yellow = a.getDrawable(R.styleable.ClockView_clock_yellow);
			Drawable clock_red = a.getDrawable(R.styleable.ClockView_clock_red);
			
			SetupImages(intro_1, intro_2, intro_3, outro_1, outro_2, outro_3, outro_4, outro_5, clock_green, clock_yellow, clock_red);
		} finally {
			// Sits in finally so the TypedArray is recycled even if reading a drawable throws.
			a.recycle();
		}
	}
	
	/**
	 * Stores references only and does not invalidate; a face already cached in m_BGPaints keeps
	 * its old bitmap until UpdateTime clears the cache.
	 */
	public void SetupImages(Drawable intro_1, Drawable intro_2, Drawable intro_3, Drawable outro_1, Drawable outro_2, Drawable outro_3, Drawable outro_4, Drawable outro_5, Drawable clock_green, Drawable clock_yellow, Drawable clock_red) {
		m_ClockIntro[0] = intro_1;
		m_ClockIntro[1] = intro_2;
		m_ClockIntro[2] = intro_3;

		m_ClockOutro[0] = outro_1;
		m_ClockOutro[1] = outro_2;
		m_ClockOutro[2] = outro_3;
		m_ClockOutro[3] = outro_4;
		m_ClockOutro[4] = outro_5;

		m_BGImages[0] = clock_red;
		m_BGImages[1] = clock_yellow;
		m_BGImages[2] = clock_green;
	}
	
	/**
	 * A value of zero or less makes onDraw draw nothing at all.
	 */
	public void SetMaxTime(float maxTime) {
		m_MaxTime = maxTime;
		invalidate();
	}
	
	public void SetIntroTime(int introTime) {
		m_IntroTime = introTime;
		invalidate();
	}
	
	public void UpdateTime(float time) {
		m_CurrentTime = time;
		// Alpha is set only when a paint is created, so clearing the cache here makes onDraw
		// recompute the blend for the new time.
		m_BGPaints[0] = null;
		m_BGPaints[1] = null;
		m_BGPaints[2] = null;
		invalidate();		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Without a red face the spec sizes are used as given.
		if(m_BGImages[0] != null)
		{
			// An unspecified spec sets no bound, so the face's own size is taken below.
			if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
				desiredHeight = Integer.MAX_VALUE;
			if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
				desiredWidth = Integer.MAX_VALUE;
			// The view never measures larger than the red face's intrinsic size, and the exact
			// and at-most modes are treated alike.
			desiredHeight = Math.min(desiredHeight, m_BGImages[0].getIntrinsicHeight());
			desiredWidth = Math.min(desiredWidth, m_BGImages[0].getIntrinsicWidth());
		}

		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// onDraw scales face shaders to this rectangle and centres overlays in it, so layout must
		// happen before drawing.
		m_DrawArea = new RectF(0.0f, 0.0f, (float)getMeasuredWidth(), (float)getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

		if (m_MaxTime > 0.0f) {
			// The ratio becomes a sweep in degrees, e.g. 3 of 4 gives 0.75 and then 270.
			float arcAngle = (m_CurrentTime / m_MaxTime);
			if (arcAngle > 0)
				arcAngle *= 360.0f;

			// Clamped to 0..1, then scaled to 0..2 to index the faces; 3 of 4 gives 1.5.
			float fadeAmount = m_CurrentTime / m_MaxTime;
			if (fadeAmount < 0.0f)
				fadeAmount = 0.0f;
			if (fadeAmount > 1.0f)
				fadeAmount = 1.0f;
			
			int numImages = m_BGImages.length;
					
			// Convert the value to be a float between 0 and the number of bg images minus one
			fadeAmount = fadeAmount * (float)(numImages - 1);
			
			// For 1.5 this picks yellow (1) and green (2) with interp 0.5; at 2.0 the pair is 2
			// and 3, and the loop never visits index 3, so green draws alone.
			int clockImage1 = (int)Math.floor(fadeAmount);
			int clockImage2 = (int)Math.ceil(fadeAmount);
			if(clockImage2 == clockImage1)	// In the case of the time being set to a whole number already e.g. fadeAmount is exactly 1.0
				clockImage2++;				// Add one to clockImage2 so it's always different from clockImage1
			
			// Get the bit between the 2 clock face images
			float interp = fadeAmount % 1.0f;
						
			// Ensure the paints each have an appropriate shader set and the correct alpha
			for(int i = 0; i < 3; ++i) {
				if (i == clockImage1 || i == clockImage2)
				{
					if (m_BGPaints[i] == null && m_BGImages[i] != null) {
						m_BGPaints[i] = new Paint();
						
						// Set the shader to scale the bitmap to fit the view
						Bitmap b = ((BitmapDrawable)(m_BGImages[i])).getBitmap();
						// The face must be a BitmapDrawable; the scale matrix stretches the bitmap
						// to exactly fill m_DrawArea.
						BitmapShader shader = new BitmapShader (b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						Matrix matrix = new Matrix();
						matrix.setScale(m_DrawArea.width() / b.getWidth(), m_DrawArea.height() / b.getHeight());
						shader.setLocalMatrix(matrix);
						m_BGPaints[i].setShader(shader);
						
						// The upper face fades in with interp and the lower fades out; interp 0.5
						// gives both alpha 127.
						if (i == clockImage2)
							m_BGPaints[i].setAlpha((int)(255.0f * interp));
						else						
							m_BGPaints[i].setAlpha((int)(255.0f * (1.0f - interp)));
					}
				}
				else
				{
					// Faces outside the current pair are dropped so they are not drawn.
					m_BGPaints[i] = null;
				}
			}
			
			for(int i = 0; i < 3; ++i) {
				
				if (m_BGPaints[i] != null) {
					// With useCenter true this is a pie wedge ending at 12 o'clock (270 degrees)
					// and extending anticlockwise by arcAngle, so 90 degrees spans 9 to 12
					// o'clock; both faces share the wedge and blend by alpha.
					canvas.drawArc(m_DrawArea, 360.0f - arcAngle + -90.0f, arcAngle, true, m_BGPaints[i]);
				}
			}
			
			// Draw the clock intro and outro
			if (m_IntroTime >= 1 && m_IntroTime <= 3) {
				// Intro step 1 to 3 selects the matching bitmap, centred in the draw area.
				if (m_ClockIntro[m_IntroTime - 1] != null) {
					Bitmap b = ((BitmapDrawable)m_ClockIntro[m_IntroTime - 1]).getBitmap();
					canvas.drawBitmap(b, (int)(0.5f * (m_DrawArea.width() - b.getWidth())), (int)(0.5f * (m_DrawArea.height() - b.getHeight())), null);
				}
			}
			
			// Whole seconds of the current time pick an outro frame, e.g. 2.7 gives 3 and
			// m_ClockOutro[2]; times of 5 or more show none.
			int outroTime = (int)m_CurrentTime + 1;

			if (outroTime >= 1 && outroTime <= 5) {
				if (m_ClockOutro[outroTime - 1] != null) {
					Bitmap b = ((BitmapDrawable)m_ClockOutro[outroTime - 1]).getBitmap();
					canvas.drawBitmap(b, (int)(0.5f * (m_DrawArea.width() - b.getWidth())), (int)(0.5f * (m_DrawArea.height() - b.getHeight())), null);
				}
			}			
		}
	}
}
