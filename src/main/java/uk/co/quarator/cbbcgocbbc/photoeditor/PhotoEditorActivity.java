/*
 * Photo editing screen: decodes a chosen image into the photo view and lets the user stack overlay
 * bitmaps on it that can be dragged, pinched and twisted. Finished edits are flattened into one
 * bitmap, which is either written as a JPEG and registered with the media store, or cropped
 * through a square window into a profile picture. Overlay pixels come from a shared table of
 * reference-counted AccBmp entries, so several placed copies of the same overlay share one decoded
 * bitmap until the last is released. At most one overlay, m_CurrentAccessory, holds gesture
 * detectors while it is being edited, and the OK and Cancel handlers release it before the tray
 * lets another be picked. Panels such as the tray, single-overlay controls, done bar, profile
 * window and quit prompt are switched by toggling visibility, and the profile window is measured
 * once by a layout listener before its panel is hidden.
 */
package uk.co.quarator.cbbcgocbbc.photoeditor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.SubApplicationWrapper;
import uk.co.quarator.cbbcgocbbc.menu.MenuNativeInterface;

public class PhotoEditorActivity extends CBBCActivity {
	/**
	 * When true, every overlay is treated as unlocked, both when ordering the buttons and when
	 * choosing each button's click behaviour.
	 */
	static final boolean s_unlock_all_images = false;

	/**
	 * Lazily decodes one drawable resource and counts its users: each load() adds one reference
	 * and returns the shared bitmap, and each unload() drops one, recycling the bitmap when the
	 * count reaches zero. Width and height start at -1 as a not-yet-known marker.
	 */
	class AccBmp {
		private int m_resource_id;
		private Bitmap m_bmp;
		private int m_refcnt;
		private int m_width;
		private int m_height;
		
		/**
		 * Decodes only the image header, because inJustDecodeBounds makes decodeResource fill
		 * outWidth and outHeight without allocating pixels. Nothing happens once both sizes are
		 * known.
		 */
		void getDimensions() {
			if (m_width == -1 || m_height == -1) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getResources(), m_resource_id, opt);
				m_height = opt.outHeight;
				m_width = opt.outWidth;
			}
		}
		
		AccBmp(int res) {
			m_resource_id = res;
			m_bmp = null;
			m_refcnt = 0;
			m_width = -1;
			m_height = -1;
		}
		
		/**
		 * A negative stored width triggers a bounds-only decode; after load() the value comes from
		 * the decoded bitmap instead.
		 */
		int getWidth() {
			if (m_width < 0) {
				getDimensions();
			}
			return m_width;
		}
	
		int getHeight() {
			if (m_height < 0) {
				getDimensions();
			}
			return m_height;
		}
		
		/**
		 * Decodes at most once while a bitmap is held. A null result from decodeResource makes
		 * getWidth throw, which the catch logs, so the method can return null; the next call then
		 * tries to decode again.
		 */
		Bitmap load() {
			if (m_bmp == null) {
				try {
				m_bmp = BitmapFactory.decodeResource(getResources(), m_resource_id);
				m_width = m_bmp.getWidth();
				m_height = m_bmp.getHeight();
				Log.d("AccBmp","loaded. w=" + m_width + " h=" + m_height);
				} catch (Exception e) {
					Log.d("AccBmp","decodeResource threw:" + e.toString());
				}
			}
			// Counted even when decoding failed, so every load must still be matched by one unload
			// to keep the count balanced.
			m_refcnt++;
			return m_bmp;
		}
		
		void unload() {
			unload(false);
		}

		/**
		 * Forcing sets the count to 1 so that the decrement below reaches zero and recycles the
		 * bitmap however many views still hold it; onDestroy relies on this. Without force, a
		 * count already at zero is left alone, so extra unloads never push it negative.
		 */
		void unload(boolean force) {
			if (force) {
				m_refcnt = 1;
			}
			if (m_refcnt > 0) {
				m_refcnt--;
				if (m_refcnt == 0) {
					if (m_bmp != null) {
						Log.d("AccBmp","unloaded. w=" + m_width + " h=" + m_height);
						// A recycled bitmap can no longer be drawn, which is why the count has to
						// reach zero first.
						m_bmp.recycle();
						m_bmp = null;
					}
				}
			}
		}
	}
	
    /**
     * Shows the flattened edit in the profile panel and lets the user pan and pinch it so that the
     * square active area stays covered. Drawing translates and then scales, so (m_PositionX,
     * m_PositionY) is the screen position of the image's top-left corner and m_ScaleFactor
     * multiplies its size.
     */
    class ProfileImageView extends View {
    	
    	private Bitmap m_Image;
    	private float m_ScaleFactor = 1.f;
    	private float m_PositionX = 0.f;
    	private float m_PositionY = 0.f;
		/**
		 * Active area in view pixels, set by SetActiveArea; the clamp and the scale floor keep the
		 * scaled image covering this rectangle.
		 */
		private float m_MinXBoundary = 0.f;
		private float m_MaxXBoundary = 0.f;
		private float m_MinYBoundary = 0.f;
		private float m_MaxYBoundary = 0.f;
    	private ScaleGestureDetector m_ScaleDetector;
    	private MoveGestureDetector m_MoveDetector;
    	
    	public ProfileImageView(Context context) {
    		super(context);
    	}
    	
    	/**
    	 * Arguments are the x range and then the y range, not two corner points; the caller passes
    	 * the components of m_ProfileWindowMin and m_ProfileWindowMax separately.
    	 */
    	public void SetActiveArea( float minx, float maxx, float miny, float maxy ) {
    		m_MinXBoundary = minx;
    		m_MaxXBoundary = maxx;
    		m_MinYBoundary = miny;
    		m_MaxYBoundary = maxy;
    	}
    	
    	public void SetImage(Bitmap image) {
    		m_Image = image;
    	}

    	public float GetXPos() {
    		return m_PositionX;
    	}

    	public float GetYPos() {
    		return m_PositionY;
    	}
    	
    	public float GetScale() {
    		return m_ScaleFactor;
    	}
    	
    	@Override
    	public void onDraw(Canvas canvas) {
    		super.onDraw(canvas);
    		
    		canvas.save();
    		canvas.translate(m_PositionX,m_PositionY);
    		canvas.scale(m_ScaleFactor, m_ScaleFactor);
    		
    		if (m_Image != null) {
    			canvas.drawBitmap(m_Image, 0.f, 0.f, null);
    		}
    		
    		canvas.restore();
    	}
    	
    	/**
    	 * Until this is called, onTouchEvent falls through to the default View handling and the
    	 * image cannot be moved.
    	 */
    	public void InitGestureDetectors() {
    		m_ScaleDetector = new ScaleGestureDetector(getApplicationContext(),new ScaleListener());
    		m_MoveDetector = new MoveGestureDetector(getApplicationContext(),new MoveListener());
    	}
    	
    	public void ReleaseGestureDetectors( ) {
    		m_ScaleDetector = null;
    		m_MoveDetector = null;
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent ev) {
    		boolean rc = false;
    		
    		// Only the scale detector is tested for null, because InitGestureDetectors and
    		// ReleaseGestureDetectors set and clear both detectors together.
    		if (m_ScaleDetector != null) {
    			// Let the ScaleGestureDetector inspect all events.
    			m_ScaleDetector.onTouchEvent(ev);
    			m_MoveDetector.onTouchEvent(ev);
    			// Returning true claims the gesture, so the later move and up events keep arriving
    			// here.
    			rc = true;
    		} else {
    			rc = super.onTouchEvent(ev);
    		}
    		
    		return rc;
    	}
    	
		/**
		 * The left and top edges may not move past the area's min edges, and the right and bottom
		 * edges may not move inside its max edges. Example: area x from 100 to 500 and an image
		 * 300 wide at scale 2 (600 px). A position of 150 clamps to 100, while -200 puts the right
		 * edge at 400, below 500, so it becomes 500-600 = -100. Requires a non-null image.
		 */
		private void ClampPosition() {
			
			if (m_PositionX>m_MinXBoundary) {
				m_PositionX = m_MinXBoundary;
			}
			
			if (m_PositionY>m_MinYBoundary) {
				m_PositionY = m_MinYBoundary;
			}
			
			float scaledWidth = m_Image.getWidth() * m_ScaleFactor;
			if (m_PositionX+scaledWidth<m_MaxXBoundary) {
				m_PositionX = m_MaxXBoundary - scaledWidth;
			}
			
			float scaledHeight = m_Image.getHeight() * m_ScaleFactor;
			if (m_PositionY+scaledHeight<m_MaxYBoundary) {
				m_PositionY = m_MaxYBoundary - scaledHeight;
			}
			
		}
    	
    	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    		@Override
    		public boolean onScale(ScaleGestureDetector detector) {
    			// Example: image 400x300, area 400x400, factor 0.5 after the pinch. The width of
    			// 200 is raised to 400, giving scaleX 1.0, and the height of 150 is raised to 400,
    			// giving scaleY of about 1.333. The larger value, 1.333, is kept because 1.0 would
    			// still leave the height short.
    			m_ScaleFactor *= detector.getScaleFactor();
            
                // enforce limits here so the scale factor is correct at the moment it's used
    			// never scale the image so that it is narrower than the active area
    			float scaledWidth = m_Image.getWidth() * m_ScaleFactor;
    			if (scaledWidth < m_MaxXBoundary-m_MinXBoundary) {
    				scaledWidth = m_MaxXBoundary-m_MinXBoundary;
    			}
    			
    			// never scale the image so that it is shorter than the active area
    			float scaledHeight = m_Image.getHeight() * m_ScaleFactor;
    			if (scaledHeight < m_MaxYBoundary-m_MinYBoundary) {
    				scaledHeight = m_MaxYBoundary-m_MinYBoundary;
    			}
    			
    			// use the smallest scale factor that satisfies both limits
    			float scaleX = scaledWidth / m_Image.getWidth();
    			float scaleY = scaledHeight / m_Image.getHeight();
    			if (scaleX>scaleY) {
    				m_ScaleFactor = scaleX;
    			} else {
    				m_ScaleFactor = scaleY;
    			}
    			
    			// Scaling pivots on the top-left corner, so a change of size can uncover part of
    			// the area until the position is clamped again.
    			ClampPosition();
    			
    			invalidate(); // force onDraw()
    			
    			return true;
    		}
    	}
    	
    	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
    		@Override
    		public boolean onMove(MoveGestureDetector detector) {
    			// getFocusDelta is how far the fingers' focus point moved since the previous
    			// event, so adding it drags the image with the fingers.
    			PointF d = detector.getFocusDelta();
    			m_PositionX += d.x;
    			m_PositionY += d.y;

    			ClampPosition();
    			
    			invalidate(); // force onDraw()
		
    			return true;
    		}
    	}
    	
    }

    
    
    
    
    /**
     * One placed overlay, holding a position, a uniform scale and a rotation about the bitmap
     * centre. Its bitmap is borrowed from an AccBmp, so SetImage and unload must be paired to keep
     * the shared count right. A nine-patch outline is drawn around it while it is the one being
     * edited.
     */
    class AccessoryView extends View {
    	
    	private Bitmap m_Image;
    	private AccBmp m_accbmp;
    	private float m_ScaleFactor = 1.f;
    	private float m_RotationDegrees = 0.f;
    	private float m_PositionX = 0.f;
    	private float m_PositionY = 0.f;
    	private ScaleGestureDetector m_ScaleDetector;
    	private RotateGestureDetector m_RotateDetector;
    	private MoveGestureDetector m_MoveDetector;
    	private NinePatchDrawable m_Outline;
 
    	public AccessoryView(Context context) {
    		super(context);
    	}
    	
    	public void SetOutline(NinePatchDrawable drawable) {
    		m_Outline = drawable;
    		invalidate();
    	}
    	
    	/**
    	 * Takes one reference on the shared bitmap; unload() is the matching release.
    	 */
    	public void SetImage(AccBmp accbmp) {
    		m_accbmp = accbmp;
    		m_Image = m_accbmp.load();
    	}
    	/**
    	 * The local reference is cleared before the release, so this view stops drawing a bitmap
    	 * that may now be recycled. Requires SetImage to have run first, because m_accbmp is
    	 * dereferenced.
    	 */
    	public void unload() {
    		m_Image = null;
    		m_accbmp.unload();
    	}
    	
    	/**
    	 * Multiplier applied to the bitmap's pixel size; addAccessory uses it to fit large
    	 * overlays to the view.
    	 */
    	public void SetInitialScale( float scale ) {
    		m_ScaleFactor = scale;
    	}
    	
    	/**
    	 * Hit-tests a view-space point against the rotated, scaled bitmap by mapping the point
    	 * back into bitmap pixels. Example: position (100,50), scale 2, no rotation and a 50x40
    	 * bitmap; the point (150,90) maps to (25,20), a hit, while (210,90) maps to (55,20), a
    	 * miss.
    	 */
    	public boolean PointInside(float x, float y) {
    		boolean rc = false;
    		
    		// With no image loaded the view is never hit, so an unloaded overlay cannot be
    		// selected.
    		if (m_Image == null) {
    			return rc;
    		}
    		
    		// Each pre* call multiplies on the right, so the step written last acts on the point
    		// first. Read from the bottom up, the steps undo onDraw's transforms in reverse order.
    		Matrix m = new Matrix();
    		
    		// translate back to the centre of the bitmap
    		m.preTranslate(0.5f*m_Image.getWidth(), 0.5f*m_Image.getHeight());

    		// un-rotate
    		m.preRotate(-m_RotationDegrees);

    		// translate to top-left of bitmap to handle scaling. otherwise we'd be scaling away from the centre of the bitmap
    		m.preTranslate(-0.5f*m_Image.getWidth(), -0.5f*m_Image.getHeight());
    		
    		// un-scale
    		m.preScale(1.f/m_ScaleFactor, 1.f/m_ScaleFactor);
    		
    		// un-translate
    		m.preTranslate(-m_PositionX,-m_PositionY);

    		float[] point = new float[2];
    		point[0] = x;
    		point[1] = y;
    		
    		// Maps the array in place, so point now holds bitmap coordinates.
    		m.mapPoints(point);
    		
    		// Edges count as inside.
    		if (point[0]>=0 && point[0]<=m_Image.getWidth() && point[1]>=0 && point[1]<=m_Image.getHeight()) {
    			rc = true;
    		}
    		
    		return rc;
    	}
    	
    	@Override
    	public void onDraw(Canvas canvas) {
    		super.onDraw(canvas);
    		
    		canvas.save();
    		// The order here (position, scale, then rotation about the bitmap centre) is the one
    		// PointInside inverts, so the two must change together.
    		canvas.translate(m_PositionX,m_PositionY);
    		canvas.scale(m_ScaleFactor, m_ScaleFactor);
    		if (m_Image != null) {
    			// translate to the centre of the bitmap
    			canvas.translate(0.5f*m_Image.getWidth(),0.5f*m_Image.getHeight());
    			canvas.rotate(m_RotationDegrees);
    			// translate back to top-left of bitmap
    			canvas.translate(-0.5f*m_Image.getWidth(),-0.5f*m_Image.getHeight());
    			canvas.drawBitmap(m_Image, 0.f, 0.f, null);
    		}
    		canvas.restore();
    		
    		// outline is drawn outside the above matrix alterations so it doesn't respect scale or rotation.
    		// this means we need to process those settings ourselves when calculating the outline
    		if (m_Outline != null && m_Image != null) {
        		canvas.save();
        		
        		// translate to the current position
        		canvas.translate(m_PositionX,m_PositionY);

        		// calculate the size
        		float x = m_ScaleFactor*m_Image.getWidth();
        		float y = m_ScaleFactor*m_Image.getHeight();
        		
        		// Bounds are the scaled bitmap size truncated to whole pixels. Because this canvas
        		// is not scaled, the nine-patch keeps its border thickness at any zoom.
        		Rect r = new Rect(0,0,(int)x,(int)y);
        		m_Outline.setBounds(r);
        		
        		// rotate about the centre of the outline
        		canvas.translate(0.5f*x,0.5f*y);
        		canvas.rotate(m_RotationDegrees);
        		canvas.translate(-0.5f*x,-0.5f*y);
        		
        		m_Outline.draw(canvas);
        		
        		canvas.restore();
    		}
    	}
    	
    	public void InitGestureDetectors() {
    		m_ScaleDetector = new ScaleGestureDetector(getApplicationContext(),new ScaleListener());
    		m_RotateDetector = new RotateGestureDetector(getApplicationContext(),new RotateListener());
    		m_MoveDetector = new MoveGestureDetector(getApplicationContext(),new MoveListener());
    	}
    	
    	public void ReleaseGestureDetectors( ) {
    		m_ScaleDetector = null;
    		m_RotateDetector = null;
    		m_MoveDetector = null;
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent ev) {
    		boolean rc = false;
    		
    		// The same invariant as in the profile view: all three detectors are set and cleared
    		// together.
    		if (m_ScaleDetector != null) {
    			// Let the ScaleGestureDetector inspect all events.
    			m_ScaleDetector.onTouchEvent(ev);
    			m_RotateDetector.onTouchEvent(ev);
    			m_MoveDetector.onTouchEvent(ev);
    			rc = true;
    		} else {
    			rc = super.onTouchEvent(ev);
    		}
    		
    		return rc;
    	}
    	
    	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    		@Override
    		public boolean onScale(ScaleGestureDetector detector) {
    			// Unlike the profile view there is no floor or clamp, so the overlay can grow or
    			// shrink freely.
    			m_ScaleFactor *= detector.getScaleFactor();
    			invalidate(); // force onDraw()
    			return true;
    		}
    	}
    	
    	private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
    		@Override
    		public boolean onRotate(RotateGestureDetector detector) {
    			// The angle builds up across rotate events; the detector's delta is negated before
    			// it joins the degrees that onDraw and PointInside both use.
    			m_RotationDegrees -= detector.getRotationDegreesDelta();
    			invalidate(); // force onDraw()
    			return true;
    		}
    	}
    	
    	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
    		@Override
    		public boolean onMove(MoveGestureDetector detector) {
    			// There is no clamp, so an overlay can be dragged partly or fully off the view.
    			PointF d = detector.getFocusDelta();
    			m_PositionX += d.x;
    			m_PositionY += d.y;
    			invalidate(); // force onDraw()
    			return true;
    		}
    	}
    	
    }
    
    /**
     * The overlay being placed or edited, or null when there is none. The activity's onTouchEvent
     * forwards to it, and the OK and Cancel handlers dereference it without a check.
     */
    AccessoryView m_CurrentAccessory;
    boolean m_IsFromCamera;
	/**
	 * Distinct overlay indices confirmed with OK on this screen; the list reaching 12 entries
	 * triggers an achievement.
	 */
	ArrayList<Integer> m_UsedAccessories = new ArrayList<Integer>();
	/**
	 * Index 0 is x and index 1 is y of the square window's top-left (Min) and bottom-right (Max)
	 * corners, filled in by the layout listener in onCreate.
	 */
	int[] m_ProfileWindowMin = new int[2];
	int[] m_ProfileWindowMax = new int[2];
	
	/**
	 * Full-size overlay bitmaps indexed 0 to 15, the same index used for the button icons in
	 * onCreate and the name tables in addAccessory, so all of these must keep the same order.
	 */
	AccBmp[] accessory_bmps =
		{
				new AccBmp(R.drawable.photoeditor_accessory_01),
				new AccBmp(R.drawable.photoeditor_accessory_02),
				new AccBmp(R.drawable.photoeditor_accessory_03),
				new AccBmp(R.drawable.photoeditor_accessory_04),
				
				new AccBmp(R.drawable.photoeditor_accessory_05),
				new AccBmp(R.drawable.photoeditor_accessory_06),
				new AccBmp(R.drawable.photoeditor_accessory_07),
				new AccBmp(R.drawable.photoeditor_accessory_08),
				
				new AccBmp(R.drawable.photoeditor_accessory_09),
				new AccBmp(R.drawable.photoeditor_accessory_10),
				new AccBmp(R.drawable.photoeditor_accessory_11),
				new AccBmp(R.drawable.photoeditor_accessory_12),
				
				new AccBmp(R.drawable.photoeditor_accessory_13),
				new AccBmp(R.drawable.photoeditor_accessory_14),
				new AccBmp(R.drawable.photoeditor_accessory_15),
				new AccBmp(R.drawable.photoeditor_accessory_16)
		};
		
	
	
	@Override
	public void onDestroy() {
		// A forced unload recycles every decoded overlay whatever its count, since all views using
		// them go away with the activity.
		for (int n=0;n<accessory_bmps.length;n++) {
			accessory_bmps[n].unload(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);
		MenuNativeInterface.registerAnalyticsPage("cbbc.central.game.photoeditor.page");
	
		// Show user selected image in photo view
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must contain ImagePath; neither getExtras() nor the string is checked before
		// use.
		String image_path = bundle.getString("ImagePath");
		Uri uri = Uri.parse(image_path);
		Bitmap bitmap;

		// Any open, decode or close failure is swallowed, and the photo view then keeps whatever
		// the layout gave it.
		try {
			InputStream photo = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(photo);
			photo.close();
			ImageView photoView = (ImageView)findViewById(R.id.photo_view);
			photoView.setImageBitmap(bitmap);
		} catch(Exception ex) {
		}
		
		// The URI's path part is used as a file path. The file can be removed here because the
		// decoded bitmap already lives in memory.
		if (getIntent().getExtras().getBoolean("IsTempImage")) {
			// Temporary image so delete the file now we've finished with it
			File file = new File(uri.getPath());
			if (!file.delete()) {
				// Failed to delete the temporary file
				Log.d("CBBCApplication", "Failed to delete temporary file: " + image_path);
			}
		}
		
		// get layout grid on creation of this view so we know where our active area is
		final View saveAsProfileView = findViewById(R.id.save_as_profile_view);
		saveAsProfileView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Vertical bounds of the window come from the grey strips above and below
						// it.
						m_ProfileWindowMin[1] = findViewById(R.id.grey_top).getBottom();
						m_ProfileWindowMax[1] = findViewById(R.id.grey_bottom).getTop();

						int totalWidth = saveAsProfileView.getWidth();
						
						// Example: a total width of 1080 with the window running from y 300 to 900
						// gives an active size of 600 and side fields of (1080-600)/2 = 240, so
						// the window spans x 240 to 840 and each side grey view becomes 240 wide.
						int active_width = m_ProfileWindowMax[1] - m_ProfileWindowMin[1];
						
						// the active area is a square, so make the width equal to the height
						int field_width = (totalWidth - active_width) / 2;

						// initially position the active area in the middle of the screen
						m_ProfileWindowMin[0] = field_width;
						m_ProfileWindowMax[0] = field_width + active_width;

						// then set the size of the grey views to hide the field
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.grey_left).getLayoutParams();
						layoutParams.width = field_width;
						findViewById(R.id.grey_left).setLayoutParams(layoutParams);

						layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.grey_right).getLayoutParams();
						layoutParams.width = field_width;
						findViewById(R.id.grey_right).setLayoutParams(layoutParams);
						
						// switch off the save as profile screen and remove our layout listener.
						saveAsProfileView.setVisibility(View.GONE);
						// Removing the listener means later layouts, such as the one when the
						// panel is shown again, never recompute the window.
						saveAsProfileView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		
		// Per-profile launch counter. The achievement is tried only on the tenth launch, and the
		// sound plays only when unlockAchievement returns true.
		int num_launches = MenuNativeInterface.loadSavedIntForCurrentProfile("NumSelfiesLaunches", 0);
		num_launches++;
		if (num_launches==10) {
			if (MenuNativeInterface.unlockAchievement("pe_opened_10")) {
				SubApplicationWrapper.playSound("49_content_unlocked.mp3");
			}
		}
		MenuNativeInterface.saveIntForCurrentProfile("NumSelfiesLaunches", num_launches);

		// add accessory buttons
		int[] resources = {
				R.drawable.photoeditor_acc_01, R.drawable.photoeditor_acc_02,
				R.drawable.photoeditor_acc_03, R.drawable.photoeditor_acc_04,
				R.drawable.photoeditor_acc_05, R.drawable.photoeditor_acc_06,
				R.drawable.photoeditor_acc_07, R.drawable.photoeditor_acc_08,
				R.drawable.photoeditor_acc_09, R.drawable.photoeditor_acc_10,
				R.drawable.photoeditor_acc_11, R.drawable.photoeditor_acc_12,
				R.drawable.photoeditor_acc_13, R.drawable.photoeditor_acc_14,
				R.drawable.photoeditor_acc_15, R.drawable.photoeditor_acc_16,
		};

		// Holds the indices 0 to 15 reordered, with unlocked ones first in their original order
		// and then the locked ones. Example: with 8 to 11 locked and 12 to 15 unlocked, the order
		// is 0 to 7, 12 to 15, 8 to 11.
		ArrayList<Integer> sorted_resources = new ArrayList<Integer>();
		
		for (int n=0;n<resources.length;n++) {

			boolean lock = false;
			
			if (n<8) {
				// always unlocked
			} else if (n>=8 && n<=11 && !MenuNativeInterface.hasUnlockedUnlockable("unlock:pe_brand_friday")) { // unlockable
				lock = true;
			} else if (n>=12 && n<=15&& !MenuNativeInterface.hasUnlockedUnlockable("unlock:pe_brand_dumpingground")) { // unlockable
				lock = true;
			}
			
			// unlocked accessories go first in the list
			if (lock == false || s_unlock_all_images) {
				sorted_resources.add(n);
			}

		}

		// now append any locked icons at the end
		for (int n=0;n<resources.length;n++) {
			// contains autoboxes n and compares by value, so each index is appended once.
			if (!sorted_resources.contains(n)) {
				sorted_resources.add(n);
			}
		}
		
		LinearLayout scrollButtons = (LinearLayout)findViewById(R.id.accessories_scroll_buttons);
		for (int n=0;n<sorted_resources.size();n++) {

			int idx = sorted_resources.get(n);
			
			ImageButton button = new ImageButton(this);
			button.setBackgroundResource(0);
			button.setImageResource(resources[idx]);
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// A locked button shows a lock icon instead of its overlay and carries a group number
			// (2 or 3) as its tag rather than an index, so its clicks go to lockedAccessoryPressed
			// and never to addAccessory.
			if ((idx>=8 && idx<=11 && !MenuNativeInterface.hasUnlockedUnlockable("unlock:pe_brand_friday")) && !s_unlock_all_images) { // locked
				button.setTag(new Integer(2));
				button.setImageResource(R.drawable.photoeditor_acc_pinklock);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lockedAccessoryPressed( (Integer)v.getTag() );
					}
				});
				
			} else if ((idx>=12 && idx<=15 && !MenuNativeInterface.hasUnlockedUnlockable("unlock:pe_brand_dumpingground")) && !s_unlock_all_images) { // locked
				button.setTag(new Integer(3));
				button.setImageResource(R.drawable.photoeditor_acc_bluelock);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lockedAccessoryPressed( (Integer)v.getTag() );
					}
				});

			} else {
				// The tag holds the overlay index, which the click reads back for addAccessory.
				button.setTag(new Integer(idx));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAccessory( (Integer)v.getTag() );
					}
				});
			}
			
			scrollButtons.addView(button);
		}

	}
	
	/**
	 * Override to listen for locked accessories being pressed
	 * @param tag brand index of the locked accessory
	 */
	void lockedAccessoryPressed(int tag) {
		
	}
	
	/**
	 * Creates a view for overlay index accessory_id, fits it to the view, adds it on top of
	 * accessories_view with its outline and gestures active, and swaps the tray for the
	 * single-overlay controls. For an index at or beyond the table length, only the click sound
	 * plays.
	 */
	protected void addAccessory( int accessory_id ) {

		playSound("52_select_object.mp3");

		if (accessory_id<accessory_bmps.length) {
			// accessories are grouped into brands - the resource array should be kept in sync
			// with resources[] above because the function that adds the accessory will be looking for the
			// resource based on tag
			String[] brand_names = {
					"cbbc_office", "friday_download", "4_oclock_club", "the_dumping_ground"
			};
			
			String accessory_brand_name = null;
			// Each group of four indices shares one brand; for example, id 9 gives 9/4 = 2 and
			// uses brand_names[2], with accessory_names[9] as its name.
			if ((accessory_id/4)<brand_names.length) {
				accessory_brand_name = brand_names[accessory_id/4];
			}

			// names for each item in the menu
			String[] accessory_names = {					
					"cbbc_logo", "nose", "hacker_ears", "dodge_ears",
					"friday_download_logo", "headphones", "glasses", "baseball_cap",
					"4_oclock_club_logo", "tie", "microphone", "glasses",
					"dumping_ground_logo", "shirt_1", "shirt_2", "shirt_3"
			};

			String accessory_name = null;
			if (accessory_id<accessory_names.length) {
				accessory_name = accessory_names[accessory_id];
			}
			
			// send an event with the name and brand
			if (accessory_brand_name != null && accessory_brand_name.length()>0 && accessory_name != null && accessory_name.length()>0) {
				MenuNativeInterface.registerAnalyticsEvent(accessory_name, "game_tool", new String[] { "game_brand_name" }, new String[] { accessory_brand_name });
			}
			
			m_CurrentAccessory = new AccessoryView(this);
			// Lets a tap on an overlay already placed make it current again, but only while the
			// tray is showing, which means no other overlay is being edited. Returning false lets
			// the view's own onTouchEvent see the same down event, so the detectors just set up
			// start tracking at once.
			m_CurrentAccessory.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean rc = false;
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						if (findViewById(R.id.add_accessories_view).getVisibility()==View.VISIBLE) {
							AccessoryView accView = (AccessoryView)v;
							// Every overlay fills the same parent, so the event's view coordinates
							// are directly comparable with each overlay's position.
							if (accView.PointInside(event.getX(),event.getY())) {
								MenuNativeInterface.registerAnalyticsEvent("edit", "game_asset");
								m_CurrentAccessory = (AccessoryView)v;
								m_CurrentAccessory.SetOutline((NinePatchDrawable) getResources().getDrawable(R.drawable.photoeditor_outline));
								m_CurrentAccessory.InitGestureDetectors();
								findViewById(R.id.add_accessories_view).setVisibility(View.GONE);
								findViewById(R.id.add_accessory_view).setVisibility(View.VISIBLE);
							}
						}
					}
					return rc;
				}
			} );
			
			// AddAccessoryOKPressed reads this index back to record which overlays were used.
			m_CurrentAccessory.setTag(new Integer(accessory_id));

			// always add the view at the top of the layout, even when accessories already exist so the new one is always being placed and manipulated from the top
			View ac = findViewById(R.id.accessories_view);

			final AccBmp accbmp = this.accessory_bmps[accessory_id];
			
			m_CurrentAccessory.SetImage(accbmp);
			
			Log.d("PhotoEditor", "decoded accessory - w=" + accbmp.getWidth() + " h=" + accbmp.getHeight());
			
			// resize to no more than 80% of the view width
			float initial_scale = 0.8f * ac.getWidth();
			if (accbmp.getWidth()>initial_scale) {
				m_CurrentAccessory.SetInitialScale(initial_scale/accbmp.getWidth());
			} else {
				// resize to no more than 80% of the view height
				initial_scale = 0.8f * ac.getHeight();
				if (accbmp.getHeight()>initial_scale) {
					m_CurrentAccessory.SetInitialScale(initial_scale/accbmp.getHeight());
				}
			}
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			m_CurrentAccessory.setLayoutParams(params);
			
			ViewGroup newparent = (ViewGroup)findViewById(R.id.accessories_view);
			// The outline is set before the view is added, so the first frame already shows it as
			// the one being edited.
			m_CurrentAccessory.SetOutline((NinePatchDrawable) getResources().getDrawable(R.drawable.photoeditor_outline));
			newparent.addView(m_CurrentAccessory);
			
			m_CurrentAccessory.InitGestureDetectors();
			
			findViewById(R.id.add_accessories_view).setVisibility(View.GONE);
			findViewById(R.id.add_accessory_view).setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Flattens the edit by drawing the photo view and then the overlay container into a new ARGB
	 * bitmap of the photo view's measured size. Both views are drawn at the canvas origin with no
	 * offset between them. The caller owns the result and recycles it.
	 */
	private Bitmap CaptureImage() {
		
    	View iv = findViewById(R.id.photo_view);
    	Bitmap b = Bitmap.createBitmap(iv.getMeasuredWidth(), iv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    	
    	Canvas c = new Canvas(b);
    	
    	iv.draw(c);

    	View av = findViewById(R.id.accessories_view);
    	
    	av.draw(c);
    	
    	return b;
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		boolean rc = false;
		
		// Touches that no view consumed are forwarded to the current overlay, so its gestures
		// still track them; if it returns false, the default handling runs.
		if (m_CurrentAccessory != null) {
			rc = m_CurrentAccessory.onTouchEvent(ev);
		}
		
		if (rc == false) {
			rc = super.onTouchEvent(ev);
		}
		
		return rc;
		
	}
	
	public void HomePressed(View v) {
		goToSelfiesMenu();
	}
	
	/**
	 * Re-enables both result buttons and restores their normal images, undoing the disabled saved
	 * state left by an earlier save or profile update.
	 */
	public void AddAccessoriesDonePressed(View v) {
		MenuNativeInterface.registerAnalyticsEvent("done", "game_click");
		findViewById(R.id.add_accessories_view).setVisibility(View.GONE);
		findViewById(R.id.done_editing_view).setVisibility(View.VISIBLE);
		
		ImageButton b = (ImageButton)findViewById(R.id.done_editing_set_as_profile_button);
		b.setEnabled(true);
		b.setImageResource(R.drawable.photoeditor_button_useasprofile);

		b = (ImageButton)findViewById(R.id.done_editing_save_button);
		b.setEnabled(true);
		b.setImageResource(R.drawable.photoeditor_button_savephoto);
	}
	
	/**
	 * Commits the current overlay by stopping its gestures and hiding its outline, while keeping
	 * the view and its bitmap reference. Requires m_CurrentAccessory to be non-null.
	 */
	public void AddAccessoryOKPressed(View v) {
		
		playSound("53_drop_object.mp3");

		m_CurrentAccessory.ReleaseGestureDetectors();

		if ( !m_UsedAccessories.contains((Integer)m_CurrentAccessory.getTag())) {
			m_UsedAccessories.add((Integer)m_CurrentAccessory.getTag());

			// Fires only when the list reaches exactly 12, on the confirmation that adds the
			// twelfth distinct index.
			if ( m_UsedAccessories.size() == 12 ) {
				if (MenuNativeInterface.unlockAchievement("pe_use_all")) {
					SubApplicationWrapper.playSound("49_content_unlocked.mp3");
				}
			}
		}
		
		m_CurrentAccessory.SetOutline(null);
		m_CurrentAccessory = null;

		
		findViewById(R.id.add_accessories_view).setVisibility(View.VISIBLE);
		findViewById(R.id.add_accessory_view).setVisibility(View.GONE);
	}
	
	/**
	 * Discards the current overlay: the view is removed and its bitmap reference released, which
	 * recycles the shared bitmap once no other placed copy holds it. An existing overlay
	 * reselected by tapping is deleted the same way.
	 */
	public void AddAccessoryCancelPressed(View v) {
		playSound("54_delete_object.mp3");
		
		ViewGroup parent = (ViewGroup)findViewById(R.id.accessories_view);
		m_CurrentAccessory.SetOutline(null);
		parent.removeView(m_CurrentAccessory);
		m_CurrentAccessory.ReleaseGestureDetectors();
		m_CurrentAccessory.unload();
		m_CurrentAccessory = null;
		
		
		findViewById(R.id.add_accessories_view).setVisibility(View.VISIBLE);
		findViewById(R.id.add_accessory_view).setVisibility(View.GONE);
	}
	
	public void DoneEditingHomePressed(View v) {
		goToSelfiesMenu();
	
	}
	
	public void DoneEditingEditButtonPressed(View v) {
		
		findViewById(R.id.add_accessories_view).setVisibility(View.VISIBLE);
		findViewById(R.id.done_editing_view).setVisibility(View.GONE);
		
	}
	
	/**
	 * Shows the profile panel with the saved name in the text field and keyboard handling
	 * attached, and adds a ProfileImageView of the flattened edit as the panel's first child, so
	 * it draws beneath the grey strips.
	 */
	public void DoneEditingSetAsProfilePressed(View v) {
		MenuNativeInterface.registerAnalyticsEvent("use_as_profile", "game_click");
		final ViewGroup save_as_profile_view = (ViewGroup)findViewById(R.id.save_as_profile_view);
		save_as_profile_view.setVisibility(View.VISIBLE);
		findViewById(R.id.done_editing_view).setVisibility(View.GONE);
		
		final EditText editor = (EditText)findViewById(R.id.save_as_profile_user_name_button);

		String profileName = MenuNativeInterface.loadSavedValue(MenuNativeInterface.getActiveProfile(), "Name", "");

		// Preload the saved profile name.
		editor.setText(profileName);

        final Runnable showImeRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                	// showSoftInput reports its outcome asynchronously through this receiver,
                	// posted through a Handler on the thread that ran the runnable.
                	imm.showSoftInput(editor, 0, new ResultReceiver(new Handler()) {
                		@Override
                		protected void onReceiveResult(int resultCode, Bundle resultData) {
                			if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                				// move the cursor to the end of the text
                				int len = editor.getText().length();
                				editor.setSelection(len);
                			}
                		}
                	});
                }
            }
        };

        // Post a message to delay the showing of the keyboard until after the focus has changed.
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(final View v, final boolean hasFocus) {
	            // Showing the keyboard is posted instead of called directly, and losing focus
	            // hides it again.
	            if (hasFocus) {
		            editor.post(showImeRunnable);
	            } else {
	                InputMethodManager imm = (InputMethodManager)editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if (imm != null) {
	                	imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	                }
	            }
	        }
	    });
		
		// fetch image from main window
		Bitmap bmp = CaptureImage();
		
		// draw it in the window (which is scaled/moveable)
		ProfileImageView piv = new ProfileImageView(this);
		// The active area is passed as the x range and then the y range.
		piv.SetActiveArea(m_ProfileWindowMin[0],m_ProfileWindowMax[0], m_ProfileWindowMin[1], m_ProfileWindowMax[1]);
		piv.SetImage(bmp);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		piv.setLayoutParams(params);

		// The position starts at (0,0) and the scale at 1, and ClampPosition runs only on
		// gestures, so the first frame shows the capture unadjusted.
		piv.InitGestureDetectors();
		
		save_as_profile_view.addView(piv,0);
	}
	
	/**
	 * Writes the flattened edit as a JPEG at quality 75 into a folder on external storage, then
	 * registers it with MediaStore using its title, name, times, size and path. On success it
	 * disables the save button and updates the save counter and achievements.
	 */
	public void DoneEditingSavePressed(View v) {
		playSound("55_save_photo.mp3");
		MenuNativeInterface.registerAnalyticsEvent("save", "game_asset");

		Bitmap b = CaptureImage();

		// save bitmap to external storage and register it with the media store
		String dir_name = Environment.getExternalStorageDirectory() + "/uk.co.quarator.cbbcgocbbc/gocbbc/";
		File dir_file = new File(dir_name);
		// mkdirs returns false when the folder already exists, so the existence check below
		// decides whether to continue.
		dir_file.mkdirs();
		boolean saved = false;
		
		if ( dir_file.exists() ) {

			try {
				String uname = MenuNativeInterface.loadSavedValue(MenuNativeInterface.getActiveProfile(), "Name", "unnamed");

				String title = uname + "Selfie";
				String description = "Created by Go CBBC";

				Calendar now = new GregorianCalendar();
				// DATE_ADDED takes seconds, while DATE_TAKEN below takes milliseconds.
				long now_seconds = now.getTimeInMillis() / 1000;

				// Fields are zero-padded, and the month gets 1 added because Calendar months start
				// at 0.
				String file_name = String.format("selfies %04d-%02d-%02d %02d-%02d-%02d.jpg",
						now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

				String display_name = uname + String.format("selfie %02d:%02d:%02d %02d-%02d-%04d",
						now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
						now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));

				String full_file_name = dir_name + file_name;

				try {
					// The finally block closes the stream even when compress or flush throws.
					FileOutputStream out = new FileOutputStream(full_file_name);
					try {
						b.compress(Bitmap.CompressFormat.JPEG, 75, out);
						out.flush();
					} finally {
						out.close();
					}
					
					File input_file = new File(full_file_name);
					// A save counts as successful when the file exists after the write.
					if (input_file.exists()) {
						saved = true;
						ContentValues imagecv = new ContentValues();
						imagecv.put(MediaStore.Images.ImageColumns.TITLE, title);
						imagecv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, display_name);
						imagecv.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
						imagecv.put(MediaStore.Images.ImageColumns.DATE_ADDED, now_seconds);
						imagecv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now.getTimeInMillis());
						imagecv.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
						imagecv.put(MediaStore.Images.ImageColumns.SIZE, input_file.length());	
						imagecv.put(MediaStore.Images.ImageColumns.DATA, input_file.getAbsolutePath());

						ContentResolver cr = getContentResolver();
						cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagecv);
					}
				} catch ( Exception f ) {
					Log.d("Selfies", "Failed to create output stream - " + f.toString());
				}
			} catch (Exception e) {
				Log.e("Selfies", "Failed to create output folder - " + e.toString());
			}
		}

		// The capture is recycled whether or not the write succeeded; a failed file write shows
		// and unlocks nothing, so the user can save again.
		b.recycle();
		// On failure, the button state and counters stay as they were.
		if (!saved) {
			return;
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.done_editing_save_button);
		btn.setEnabled(false);
		btn.setImageResource(R.drawable.photoeditor_button_photosaved);

		boolean unlocked = false;
		
		// The results are OR-ed so the unlock sound plays once, however many achievements were
		// granted.
		unlocked |= MenuNativeInterface.unlockAchievement("pe_saved");

		// The counter grows only on successful saves; achievements are tried at exactly 5 and
		// exactly 20.
		int num_saved = MenuNativeInterface.loadSavedIntForCurrentProfile("Selfies_NumSaved", 0) + 1;
		if (num_saved == 5) {
			unlocked |= MenuNativeInterface.unlockAchievement("pe_saved_5");
		} else if (num_saved == 20) {
			unlocked |= MenuNativeInterface.unlockAchievement("pe_saved_20");
		}

		MenuNativeInterface.saveIntForCurrentProfile("Selfies_NumSaved", num_saved);

		if (unlocked) {
			SubApplicationWrapper.playSound("49_content_unlocked.mp3");
		}
	}
	
	/**
	 * Only shows the confirmation prompt; leaving happens in ConfirmQuitYesPressed.
	 */
	public void DoneEditingStartOverPressed(View v) {
		MenuNativeInterface.registerAnalyticsEvent("playagain", "game_level");
		findViewById(R.id.confirm_quit_view).setVisibility(View.VISIBLE);
	}
	
	public void ConfirmQuitYesPressed(View v) {
		goToSelfiesMenu();
	}
	
	public void ConfirmQuitNoPressed(View v) {
		findViewById(R.id.confirm_quit_view).setVisibility(View.GONE);
	}
	
	/**
	 * Detaches the first ProfileImageView after clearing its bitmap reference. The break also
	 * avoids continuing the loop over indices that removeView has just shifted.
	 */
	private void RemoveProfileImage() {
		ViewGroup spav = (ViewGroup)findViewById(R.id.save_as_profile_view);
		for (int n=0;n<spav.getChildCount();n++) {
			View child = spav.getChildAt(n);
			if (child instanceof ProfileImageView) {
				ProfileImageView piv = (ProfileImageView)child;
				piv.SetImage(null);
				spav.removeView(child);
				break;
			}
		}
	}
	
	public void SaveAsProfileCancelPressed(View v) {
		RemoveProfileImage();
		findViewById(R.id.save_as_profile_view).setVisibility(View.GONE);
		findViewById(R.id.done_editing_view).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Renders the ProfileImageView into a bitmap the size of the window: it fills black for any
	 * uncovered pixels, then translates by minus the window's top-left so only that square lands
	 * in the bitmap. Example: a window x 240 to 840 and y 300 to 900 gives a 600x600 bitmap, with
	 * the view drawn shifted by (-240,-300). Requires the panel to contain a ProfileImageView and
	 * the window to have been measured with a non-zero size.
	 */
	public void SaveAsProfileOKPressed(View v) {
		// get image from the view 
		ViewGroup spav = (ViewGroup)findViewById(R.id.save_as_profile_view);

		ProfileImageView piv = null;
		
		for (int n=0;n<spav.getChildCount();n++) {
			View child = spav.getChildAt(n);
			if (child instanceof ProfileImageView) {
				piv = (ProfileImageView)child;
				break;
			}
		}
		
		Bitmap bmp = Bitmap.createBitmap(m_ProfileWindowMax[0]-m_ProfileWindowMin[0], 
										 m_ProfileWindowMax[1]-m_ProfileWindowMin[1], Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.BLACK);
		c.translate(-m_ProfileWindowMin[0], -m_ProfileWindowMin[1]);

		// The view applies its own pan and zoom while drawing, so the crop matches what the user
		// framed.
		piv.draw(c);

		RemoveProfileImage();

		findViewById(R.id.save_as_profile_view).setVisibility(View.GONE);
		findViewById(R.id.done_editing_view).setVisibility(View.VISIBLE);
		
		EditText editor = (EditText)findViewById(R.id.save_as_profile_user_name_button);

		SubApplicationWrapper.updateProfileName(editor.getText().toString());
		
		CBBCApplication.getSharedApp().setUserProfilePicture(MenuNativeInterface.getActiveProfile(), bmp);
		
		bmp.recycle();
		
		boolean unlocked = false;

		// unlock the dumping ground brand
		unlocked |= MenuNativeInterface.unlockUnlockable("unlock:pe_brand_dumpingground");
		
		// The all-unlocked achievement is tried only when the other group's unlockable is already
		// held, since the step above has just granted this one.
		if (MenuNativeInterface.hasUnlockedUnlockable("unlock:pe_brand_friday")) {
			unlocked |= MenuNativeInterface.unlockAchievement("pe_unlocked_all");
		}

		if (unlocked) {
			SubApplicationWrapper.playSound("49_content_unlocked.mp3");
		}
		
		// Disabled until AddAccessoriesDonePressed enables it again.
		ImageButton btn = (ImageButton)findViewById(R.id.done_editing_set_as_profile_button);
		btn.setEnabled(false);
		btn.setImageResource(R.drawable.photoeditor_button_profilesaved);
		
		
	}
	
}
