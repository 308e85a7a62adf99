/*
 * Shows a movable, resizable camera viewfinder as a system-alert overlay window. The nested
 * Settings object holds the play/pause state, the snapshot and the size and position, and can be
 * loaded from and saved to SharedPreferences. Live play uses a CameraPreview child, while pause
 * shows a snapshot in an ImageView stacked over it, and setPlayingState switches between the two.
 * Resize and drag callbacks from FlyingAbsoluteLayout feed sizes through aspect locking, a
 * minimum-size clamp and a display-bound clamp, then write them back to Settings and the layout.
 * Camera callbacks and state changes are posted to the UI thread queue.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;

public class ViewFinderView extends FlyingAbsoluteLayout {

	/**
	 * Stores size as a landscape-ordered width/height pair and position as fractions of the
	 * display, so one set of values serves both orientations. It is an inner class because it
	 * calls the outer getDisplaySize.
	 */
	public class Settings {
		private static final float DEFAULT_LEFT = 0.1f;
		private static final float DEFAULT_TOP = 0.2f;
		private static final String PREF_NAME_LEFT = "viewfinder.left";
		private static final String PREF_NAME_TOP = "viewfinder.top";
		private static final String PREF_LANDSCAPE_WIDTH = "viewfinder.width";
		private static final String PREF_LANDSCAPE_HEIGHT = "viewfinder.height";
		
		private int   mState;	//viewfinders state: PLay, Pause
		/**
		 * mLeft and mTop are fractions of display width and height; for example 0.1 on a 1080 px
		 * wide display gives 108 px.
		 */
		private float mLeft;
		private float mTop;
		/**
		 * Holds the width the area has in landscape; in portrait the two fields swap roles, so
		 * portrait 180x320 is kept as 320/180.
		 */
		private int   mLandscapeWidth;
		private int   mLandscapeHeight;	
		/**
		 * While paused, the shape of this bitmap, not the display, decides landscape versus
		 * portrait in setAreaSize and getArea.
		 */
		private Bitmap mSnapshotBitmap;
		
		public Settings() {			
			mState = STATE_PLAY;
			mLeft = DEFAULT_LEFT;
			mTop = DEFAULT_TOP;
			mLandscapeWidth = MIN_RESOLUTION_WIDTH;
			mLandscapeHeight = MIN_RESOLUTION_HEIGHT;
			mSnapshotBitmap = null;
		}	
		
		/**
		 * A null prefs keeps the current values, and missing keys fall back to the defaults; state
		 * and snapshot are not persisted.
		 */
		public void load(SharedPreferences prefs){
			if (prefs != null) {	
				this.mLeft = prefs.getFloat(PREF_NAME_LEFT, DEFAULT_LEFT);
				this.mTop = prefs.getFloat(PREF_NAME_TOP, DEFAULT_TOP);
				this.mLandscapeWidth = prefs.getInt(PREF_LANDSCAPE_WIDTH, MIN_RESOLUTION_WIDTH);
				this.mLandscapeHeight = prefs.getInt(PREF_LANDSCAPE_HEIGHT, MIN_RESOLUTION_HEIGHT);
			}
		}
		
		public  void save(final SharedPreferences prefs){
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putFloat(PREF_NAME_LEFT, this.mLeft);
					edit.putFloat(PREF_NAME_TOP, this.mTop);
					edit.putInt(PREF_LANDSCAPE_WIDTH, this.mLandscapeWidth);
					edit.putInt(PREF_LANDSCAPE_HEIGHT, this.mLandscapeHeight);
					(new Thread(new Runnable(){
						@Override
						public void run() {
							edit.commit();
						}
					})).start();
				}
			}
		}
			
		/**
		 * In portrait the stored height becomes the width, so stored 320x180 reads as width 180.
		 */
		public int getAreaWidth(boolean isLandscape ) {
			return (  isLandscape == true )?mLandscapeWidth:mLandscapeHeight;
		}
		
		/**
		 * Orientation here always comes from the display, unlike setAreaSize and getArea, which
		 * use the snapshot shape when paused.
		 */
		public int getAreaWidth() {
			boolean isLandscape = false;
			{
				Point displaySize = getDisplaySize();
				isLandscape = (displaySize.x > displaySize.y);
			}
			return getAreaWidth(isLandscape);
		}		
		
		public void setAreaSize(int width, int height ) {
			boolean isLandscape = false;
			// When paused with a snapshot, orientation follows the snapshot's shape so resizing a
			// paused portrait image stores it correctly.
			if ( (mState == STATE_PAUSE) && (mSnapshotBitmap != null) ) {
				if (mSnapshotBitmap.getWidth() > mSnapshotBitmap.getHeight()) {
					isLandscape = true;
				} else {
					isLandscape = false;
				}
			} else {
				Point displaySize = getDisplaySize();
				isLandscape = (displaySize.x > displaySize.y);
			}
			
			if ( isLandscape == true ) {
				mLandscapeWidth = width;
				mLandscapeHeight = height;
			} else {
				// Portrait sizes are swapped into landscape order; 180x320 in portrait stores
				// width 320 and height 180.
				mLandscapeWidth = height;
				mLandscapeHeight = width;
			}
		}
			
		public int getAreaHeight() {
			boolean isLandscape = false;
			{
				Point displaySize = ViewFinderView.this.getDisplaySize();
				isLandscape = (displaySize.x > displaySize.y);
			}
			return getAreaHeight(isLandscape);			
		}
		
		public int getAreaHeight(boolean isLandscape) {
			return (  isLandscape == true )?mLandscapeHeight:mLandscapeWidth;
		}
		
		/**
		 * Returns 0 when the display width is not positive; otherwise the fraction times the
		 * width, truncated.
		 */
		public int getAreaLeft() {
			int res = 0;
			Point displaySize = ViewFinderView.this.getDisplaySize();
			if (displaySize.x > 0) {
				res = (int) (displaySize.x * mLeft);
			}
			return res;
		}
		
		public int getAreaTop() {
			int res = 0;
			Point displaySize = getDisplaySize();
			if (displaySize.y > 0) {
				res = (int) (displaySize.y * mTop);
			}
			return res;
		}
		
		/**
		 * Inverse of getAreaLeft/getAreaTop; x=216 on a 1080 px display stores 0.2. A non-positive
		 * display dimension leaves the old fraction.
		 */
		public void setAreaPosition(int x, int y) {
			Point displaySize = getDisplaySize();			
			if (displaySize.x > 0) {
				mLeft = (float) x / displaySize.x;
			}
			if (displaySize.y > 0) {
				mTop = (float) y / displaySize.y;
			}
		}
		
		/**
		 * Returns the area size in the order of the current orientation, judged by the snapshot
		 * when paused, otherwise by the display.
		 */
		public Point getArea() {
			Point point = null;
			
			boolean isLandscape = false;
			if ( (mState == STATE_PAUSE) && (mSnapshotBitmap != null) ) {
				isLandscape = (mSnapshotBitmap.getWidth() > mSnapshotBitmap .getHeight());
				int x = getAreaWidth(isLandscape);
				int y = getAreaHeight(isLandscape);
				point = new Point(x, y);
			} else {
				Point displaySize = getDisplaySize();
				isLandscape = (displaySize.x > displaySize.y);
				int x = getAreaWidth(isLandscape);
				int y = getAreaHeight(isLandscape);
				point = new Point(x, y);
			}
			return point;
		}

		public void setPlayState(int newState) { mState = newState; };
		public int  getPlayState() { return mState; };
		
		public Bitmap getSnapshotBitmap() { return mSnapshotBitmap; };
		/**
		 * Stores the result of Bitmap.createBitmap(bmp) rather than the reference passed in.
		 */
		public void setSnapshotBitmap(Bitmap bmp) { mSnapshotBitmap = Bitmap.createBitmap(bmp); };
	}	
	
	private static final boolean LOGS_ENABLED = false;
	private final String TAG = "ViewFinderPreview";

	/**
	 * Smallest area and the default size, in landscape order.
	 */
	private static final int MIN_RESOLUTION_WIDTH = 320;
	private static final int MIN_RESOLUTION_HEIGHT = 180;
	/**
	 * Padding on each side in dp; the camera area is the layout size minus twice this in pixels.
	 */
	private static final int LAYOUT_PADDING_DP = 4;
	/**
	 * Pixel margin subtracted twice from the shorter display side to give the largest allowed area
	 * side.
	 */
	private static final int DISPLAY_BOUNDARY = 80;

    /** Video preview playing state  */
    public static final int STATE_PLAY  = 0;
    /** Video preview pausing state */
    public static final int STATE_PAUSE = 1;

    public static final int ERR_SUCCESS = 0;
    public static final int UNABLE_TO_OPEN_CAMERA = 1;    
	
	private CameraPreview mCameraPreview;
	private ImageView mCameraImageView;
	private LayoutInflater mInflater = null;
	private View mOverlayLayout = null;
	private Button mButtonPlayPause = null;
	private Button mButtonResize = null;
	/**
	 * Width/height ratio captured when a resize starts; while it is 0, onUserResizing changes
	 * nothing.
	 */
	private float mResizeAspect = 0;
	private Context mContext;
	private Settings mSettings;

	/**
	 * When the camera starts, the stored size is applied and then adjusted to the camera aspect,
	 * on the UI thread queue.
	 */
	private void setupCameraPreviewCallback() {
		if (mCameraPreview != null) {
			mCameraPreview.setListener(new CameraPreview.CameraPreviewListener() {

				@Override
				public void onCameraStarted() {
					postToUiThreadQueue(new Runnable() {
						@Override
						public void run() {
							updateCameraPreviewDimensions();
							exchangeDimensions( isDisplayLandscape() );
							resizeBasedOnCameraAspect();
						}
					}); 
							
				}

				@Override
				public void onCameraStopped(int error) {
					// Only a failed stop changes the UI, by switching to the error image.
					if (error != ERR_SUCCESS) {
						postToUiThreadQueue(new Runnable() {
							@Override
							public void run() {
								showCameraErrorInUi();
							}
						});						
					}
				}
			});
		}
	}
	
	/**
	 * The error image is picked by the layout shape and also stored as the snapshot, so paused
	 * sizing follows its orientation before the view pauses.
	 */
	private void showCameraErrorInUi() {
		Bitmap cameraErrorBmp;
		Point ownSize = getLayoutSize();
		if ( ownSize.x > ownSize.y ) {
			cameraErrorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.camera_blocked);
		} else {
			cameraErrorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.camera_blocked_port);
		}
		mCameraImageView.setImageBitmap(cameraErrorBmp);
		mCameraImageView.setAdjustViewBounds(true);
		mSettings.setSnapshotBitmap(cameraErrorBmp);
		
		setPlayingState( ViewFinderView.STATE_PAUSE );
	}
	
	private void initOverlayControls() {
		if (mOverlayLayout != null) {
			mButtonResize = (Button) mOverlayLayout.findViewById(R.id.but_resize);
			mButtonResize.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onResizeButtonClick();
				}
			});
		}
	}
	
	/**
	 * Hook for subclasses; the resize button calls it.
	 */
	protected void onResizeButtonClick() {	
		//do nothing		 
	}
	
	/**
	 * Applies the stored size for the display orientation and restarts the camera preview at that
	 * size minus the padding.
	 */
	private void updateCameraPreviewDimensions() {
		boolean isLandscape = isDisplayLandscape();
		int previewWidth = mSettings.getAreaWidth(isLandscape);
		int previewHeight = mSettings.getAreaHeight(isLandscape);
		setLayoutSize(new Point(previewWidth, previewHeight));
		if (mCameraPreview != null) {
			// Doubled because padding is applied on both sides.
			int padPixs = getPixelsFromDips(LAYOUT_PADDING_DP);
			padPixs *= 2;
			mCameraPreview.stopCameraPreview();
			mCameraPreview.setPreviewSize(previewWidth - padPixs, previewHeight - padPixs);
			mCameraPreview.startCameraPreview();
		}
	}
	
	private void doPlayCameraPreviewAndUpdateState() {
		postToUiThreadQueue(new Runnable() {
			@Override
			public void run() {
				setPlayingState( ViewFinderView.STATE_PLAY );
			}
		}); 		
	}

	private boolean isDisplayLandscape() {
		Point dispSize = getDisplaySize();
		return (dispSize.x > dispSize.y);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (visibility == View.VISIBLE) {
			setPlayingState( ViewFinderView.STATE_PLAY );
		}
		super.onVisibilityChanged(changedView, visibility);
	}	
	
	@Override
	protected boolean onUserResizing(Point deltaSize) {
		boolean processed = true;

		Point ownSize = getLayoutSize();
		if ((ownSize.y != 0) && (mResizeAspect != 0.0f)) {
			Point newSize = new Point(ownSize);
			if ( (Math.abs(deltaSize.x) > Math.abs(deltaSize.y)) ) {
				newSize.x += deltaSize.x;
				newSize.y = (int) (newSize.x / mResizeAspect);				
			} else {
				newSize.y += deltaSize.y;
				newSize.x = (int) (newSize.y * mResizeAspect);	
			}

			// The minimum clamp runs first, so the display clamp has the final word.
			checkMinimalDimensions( newSize );
			checkDisplayDimensions( newSize );

			ownSize.x = newSize.x;
			ownSize.y = newSize.y;

			mSettings.setAreaSize( ownSize.x, ownSize.y );

			setLayoutSize(ownSize);

		}
		return processed;
	}

	/**
	 * Orders the point to match the orientation (display while playing, snapshot while paused,
	 * portrait when there is no snapshot), then raises a short side at or below 180 to 180. The
	 * long side becomes the camera's proportional width, or 320 if that is not positive. While
	 * paused it also shows the image view.
	 */
	private void checkMinimalDimensions( Point previewSize ) {
		boolean isLandscape = false;
		switch (mSettings.getPlayState()) {
		case STATE_PLAY:
			isLandscape = isDisplayLandscape();
			break;
		case STATE_PAUSE:
			Bitmap bmp = mSettings.getSnapshotBitmap();
			if ( bmp != null ) {
				isLandscape = (bmp.getWidth()>bmp.getHeight());
			} else {
				isLandscape = false;
			}
			mCameraImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// A mismatched shape is swapped first; in landscape, 180x320 becomes 320x180.
		if ( ((isLandscape == true) && (previewSize.y > previewSize.x)) || 
			 ((isLandscape == false) && (previewSize.x > previewSize.y)) ) {		
			int temp = previewSize.y;
			previewSize.y = previewSize.x;
			previewSize.x = temp;
		}

		// The comparison is <=, so a side of exactly 180 is also replaced by the camera-derived
		// pair.
		if ((isLandscape == true) && (previewSize.y <= MIN_RESOLUTION_HEIGHT)) {
			if ( mCameraPreview.getRawProportionalWidth(MIN_RESOLUTION_HEIGHT) > 0) {
				previewSize.x = mCameraPreview.getRawProportionalWidth(MIN_RESOLUTION_HEIGHT);
			} else {
				previewSize.x = MIN_RESOLUTION_WIDTH;						
			}
			previewSize.y = MIN_RESOLUTION_HEIGHT;
		} else if ((isLandscape == false) && (previewSize.x <= MIN_RESOLUTION_HEIGHT)) {
			previewSize.x = MIN_RESOLUTION_HEIGHT;	
			if ( mCameraPreview.getRawProportionalWidth(MIN_RESOLUTION_HEIGHT) > 0) {
				previewSize.y = mCameraPreview.getRawProportionalWidth(MIN_RESOLUTION_HEIGHT);
			} else {
				previewSize.y = MIN_RESOLUTION_WIDTH;						
			}						
		}		
	}	
	
	/**
	 * If the longer side reaches the shorter display side minus 160, it is scaled down to that
	 * limit, keeping the aspect. Example: on 1080x1920 the limit is 920, and 1000x562 becomes
	 * 920x(int)(920*0.562)=517. Zero-sized input is left alone.
	 */
	private void checkDisplayDimensions( Point previewSize ) {
		Point dispSize = getDisplaySize();
		if ( (previewSize.y != 0) && (previewSize.x != 0) && 
			(Math.max( previewSize.x, previewSize.y) >= Math.min( dispSize.x, dispSize.y ) - 2 * DISPLAY_BOUNDARY )
			) {
			if ( previewSize.x > previewSize.y ) {
				float aspect = (float)previewSize.y / (float)previewSize.x;
				previewSize.x = Math.min( dispSize.x, dispSize.y ) - 2 * DISPLAY_BOUNDARY; 
				previewSize.y = (int) (previewSize.x * aspect );
			} else {
				float aspect = (float)previewSize.x / (float)previewSize.y;
				previewSize.y = Math.min( dispSize.x, dispSize.y ) - 2 * DISPLAY_BOUNDARY; 
				previewSize.x = (int) (previewSize.y * aspect );
			}
		}		
	}

	@Override
	protected void onUserResizingComplete() {
		setBackground(getResources().getDrawable(R.drawable.popup_frame));	
		
		switch (mSettings.getPlayState()) {
		case STATE_PLAY:
			doPlayCameraPreviewAndUpdateState();
			break;
		case STATE_PAUSE:
			mCameraImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}		
	}

	/**
	 * Matches the inner area (layout minus padding) to the camera aspect: portrait recomputes
	 * width from height, landscape recomputes height from width. After clamping, it sizes the
	 * camera, adds the padding back, stores the size and relayouts. Example: layout 328x200 with 8
	 * px total padding gives 320x192, and camera 1.778 gives height (int)(320/1.778)=180.
	 */
	private void resizeBasedOnCameraAspect() {
		Point ownSize = getLayoutSize();
		float cameraAspect = mCameraPreview.getAspect();
		if ((cameraAspect != 0.0f) && (ownSize.y != 0)) {
			Point cameraAreaSize = new Point();
			int padPixs = getPixelsFromDips(LAYOUT_PADDING_DP);
			padPixs *= 2;
			cameraAreaSize.x = ownSize.x - padPixs;
			cameraAreaSize.y = ownSize.y - padPixs;

			float viewAspect = (float) cameraAreaSize.x / cameraAreaSize.y;
			if (cameraAspect != viewAspect) {
				Point newSize = new Point(cameraAreaSize);
				if (ownSize.x < ownSize.y) //portrait mode
				{
					newSize.x = (int) (newSize.y * cameraAspect);
				} else //landscape mode
				{
					newSize.y = (int) (newSize.x / cameraAspect);
				}
				
				checkMinimalDimensions( newSize );
				checkDisplayDimensions( newSize );

				cameraAreaSize.x = newSize.x;
				cameraAreaSize.y = newSize.y;
				
				mCameraPreview.setPreviewSize(cameraAreaSize.x, cameraAreaSize.y);
				
				ownSize.x = cameraAreaSize.x + padPixs;
				ownSize.y = cameraAreaSize.y + padPixs;

				mSettings.setAreaSize( ownSize.x, ownSize.y );
				
				setLayoutSize(ownSize);
			}
		}
	}
	
	@Override
	protected void onUserResizingStarted() {
		setBackground(getResources().getDrawable(R.drawable.gray_dark));
		if (mCameraPreview != null) {
			mCameraPreview.hidePreview();
			mCameraImageView.setVisibility(View.INVISIBLE);
		}
		Point ownSize = getLayoutSize();
		// A zero height keeps the previous aspect.
		if (ownSize.y != 0) {
			mResizeAspect = (float) ownSize.x / ownSize.y;
		}
	}

	@Override
	protected void onUserFlyingStarted() {
		if (mCameraPreview != null) {
		}
	}

	@Override
	protected void onUserFlyingComplete() {
		Point ownPos = getOnScreenPosition();
		mSettings.setAreaPosition( ownPos.x, ownPos.y);
		requestLayout();
	}
	
	/**
	 * Children are added as camera preview, snapshot image and overlay controls, so the overlay is
	 * drawn on top.
	 */
	public ViewFinderView(Context context) {
		super(context, false);
		
		mInflater = null;
		mOverlayLayout = null;
		mButtonPlayPause = null;
		mButtonResize = null;
		mResizeAspect = 0.0f;
		mContext = context;
		
		mSettings = new ViewFinderView.Settings();
		
		mCameraPreview = new CameraPreview(context);
		setupCameraPreviewCallback();	
		// One parameter object fills the whole layout from the origin and is reused for the
		// preview and the image view.
		AbsoluteLayout.LayoutParams ovLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);		
	    this.addView(mCameraPreview, ovLayoutParams); 
	    mCameraPreview.setVisibility(View.VISIBLE);
	    
	    mCameraImageView = new ImageView(context);
	    mCameraImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    addView(mCameraImageView, ovLayoutParams);
	    mCameraImageView.setVisibility(View.INVISIBLE);
	    
	    mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater != null) {
			mOverlayLayout = mInflater.inflate(R.layout.viewfinder_overlay_layout, null);
			LayoutParams lo = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
			addView(mOverlayLayout, lo);
			mOverlayLayout.setVisibility(View.VISIBLE);
		    
		    initOverlayControls();
		}
	    
		setBackground(getResources().getDrawable(R.drawable.popup_frame));
		int padPixs = getPixelsFromDips(LAYOUT_PADDING_DP);
		setPadding(padPixs, padPixs, padPixs, padPixs);
		mCameraImageView.setDrawingCacheEnabled(true);
	}

	/**
	 * Links or snaps to the parent, then builds system-alert window parameters sized by
	 * Settings.getArea and adds this view to the window manager. The stored fractions place it
	 * unless it is linked to a non-null parent. loadSettings has to run first for stored values to
	 * be used.
	 */
	public void showOnScreen(FlyingAbsoluteLayout parentToSnapTo,
			boolean linkWithParent) {
		if (linkWithParent) {
			setParentToLinkTo(parentToSnapTo);
		} else {
			setParentToSnapTo(parentToSnapTo);
		}

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {			
			Display display = wm.getDefaultDisplay();
			Point pxDisplaySize = new Point();
			display.getSize(pxDisplaySize);			
			
			Point ownSize = mSettings.getArea();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					ownSize.x, ownSize.y, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			// SCREEN_ORIENTATION_BEHIND takes the orientation of the activity beneath the window.
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			params.setTitle("ScreenRecorderViewFinder");
			setShowOnMultiusersFlag(params, true);
			
			switch (mSettings.getPlayState()) {
			case STATE_PLAY:
				doPlayCameraPreviewAndUpdateState();
				break;
			case STATE_PAUSE:
				if( mSettings.getSnapshotBitmap() != null ) {
					mCameraImageView.setImageBitmap( mSettings.getSnapshotBitmap() );
				}
				break;
			default:
				break;
			}

			// The resizable size matches the window size just computed.
			setResizable(true, ownSize.x, ownSize.y);

			Point snapPos = new Point( mSettings.getAreaLeft(), mSettings.getAreaTop() );
			if ((linkWithParent) && (parentToSnapTo != null)) {				
				Point parentPosOnScreen = parentToSnapTo.getOnScreenPosition();
				Point parentSizeOnScreen = parentToSnapTo.getLayoutSize();
				getSnapPosForDimension(ownSize.x, ownSize.y, parentPosOnScreen,
						parentSizeOnScreen, pxDisplaySize.x, pxDisplaySize.y,
						snapPos);
			}

			params.x = snapPos.x;
			params.y = snapPos.y;
			
			try {
				// An exception from addView is caught and ignored, and the parent-relative
				// position is still updated below.
				wm.addView(this, params);
			} catch (Exception e) {
			}

			updateParentRelativePosition(snapPos);
			
		}
	}

	/**
	 * Places the view right of the parent if it fits, otherwise left of it, and top-aligns it
	 * unless that overflows the bottom. Example: parent x=100, width 200, desired 320 on a 1080
	 * display gives 620<1080, so x=300.
	 */
	private void getSnapPosForDimension(int desiredW, int desiredH,
			Point parentPosOnScreen, Point parentSizeOnScreen, int displayW,
			int displayH, Point outSnapPos) {
		if ((parentPosOnScreen.x + parentSizeOnScreen.x + desiredW) < displayW) {
			outSnapPos.x = parentPosOnScreen.x + parentSizeOnScreen.x;
		} else {
			outSnapPos.x = parentPosOnScreen.x - desiredW;
		}
		if ((parentPosOnScreen.y + desiredH) < displayH) {
			outSnapPos.y = parentPosOnScreen.y;
		} else {
			outSnapPos.y = displayH - desiredH;
		}
	}

	@Override
	public void removeFromScreen() {
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {			
			try {
				// removeView throws IllegalArgumentException when the view is not attached; that
				// case is ignored.
				wm.removeView(this);
			} catch (IllegalArgumentException e) {
				//Do nothing. Just to prevent the app form crashing				
			}			
		}
		//forgetSnappedChild won't do anything if
		//parent doens't exist
		if (mParentToSnapTo != null) {
			mParentToSnapTo.forgetSnappedChild(this);
		}
	}

	/**
	 * Only while playing, reapplies the stored size for the given orientation, which also writes
	 * it back to Settings.
	 */
	public void exchangeDimensions(boolean isLandscape) {
		if (mSettings.getPlayState() == STATE_PLAY) {
			int previewWidth = mSettings.getAreaWidth(isLandscape);
			int previewHeight = mSettings.getAreaHeight(isLandscape);		
			setPreviewSize(previewWidth, previewHeight);
		}
	}

	public boolean isInPreview() {
		return (getVisibility() == VISIBLE);
	}

	/**
	 * w and h are the outer size: the layout and Settings get them as given, while the camera gets
	 * them minus the doubled padding.
	 */
	public void setPreviewSize(int w, int h) {		
		setLayoutSize(new Point(w, h));
		if (mCameraPreview != null) {
			int padPixs = getPixelsFromDips(LAYOUT_PADDING_DP);
			padPixs *= 2;
			mCameraPreview.setPreviewSize(w - padPixs, h - padPixs);
		}
		mSettings.setAreaSize(w, h);
	}	
	
	/**
	 * Play clears the snapshot image, initializes the camera, fits the camera aspect and shows the
	 * preview; pause shows the image view and hides the preview.
	 */
	private void setPlayingState( int newState) {
		// set playing state first, so the resize below reads the new state
		mSettings.setPlayState(newState);
		switch( newState ) {
		case ViewFinderView.STATE_PLAY:
			mCameraImageView.setImageBitmap(null);
			mCameraImageView.setVisibility(View.INVISIBLE);
			mCameraPreview.initCamera();
			resizeBasedOnCameraAspect();
			mCameraPreview.showPreview();
			mCameraPreview.setVisibility(View.VISIBLE);			
			break;
		case ViewFinderView.STATE_PAUSE:
			mCameraImageView.setVisibility(View.VISIBLE);
			mCameraPreview.hidePreview();
			mCameraPreview.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles only the overlay controls; the preview and snapshot keep their visibility.
	 */
	public void showControls(boolean show) {
		if (mOverlayLayout != null) {
			if (show) {
				mOverlayLayout.setVisibility(View.VISIBLE);
			} else {
				mOverlayLayout.setVisibility(View.INVISIBLE);
			}
		}		
	}

	public ViewFinderView.Settings getSettings() { return mSettings; }
	/**
	 * A null prefs is passed to Settings.load, which then changes nothing.
	 */
	public void  loadSettings( SharedPreferences prefs ) {
		if ( mSettings != null ) {
			mSettings.load(prefs);
		}
	}
	public void  saveSettings( SharedPreferences prefs ) {
		if ( mSettings != null ) {
			mSettings.save(prefs);
		}		
	}

	public void suspendView() {
		//Use postToUiThreadQueue to be sure that it will be executed after all previous actions in the ui thread (for example start playing after suspend)!
		postToUiThreadQueue(new Runnable() {
			@Override
			public void run() {
				if ( mSettings.getPlayState() == ViewFinderView.STATE_PLAY ) {
					mCameraPreview.hidePreview();
				}
			}
		}); 				
	}
	
	/**
	 * Like suspendView, it is queued after earlier UI actions and has an effect only while
	 * playing.
	 */
	public void resumeView() {
		postToUiThreadQueue(new Runnable() {
			@Override
			public void run() {
		        if ( mSettings.getPlayState() == ViewFinderView.STATE_PLAY ) {
		        	mCameraPreview.showPreview();
		        }	    		
			}
		});
	}	
}
