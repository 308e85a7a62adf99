package com.velnenor.screenrecording;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows the front camera preview in a full-size SurfaceView. The camera is opened when the surface
 * is created and released when it is destroyed.
 */
public class CameraPreview extends FrameLayout implements android.view.SurfaceHolder.Callback {
	private final String TAG = "CameraPreview"; 
	private static final boolean LOGS_ENABLED = false;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;

	private Camera mCamera;
	private Size mCameraPreviewSize;
	private List<Size> mSupportedPreviewSizes;

	private int mPreviewRotation = 0;
	private int mCamPreviewWidth = 0, mCamPreviewHeight = 0;

	private Context mContext = null;
	private CameraPreviewListener mListener = null;

	public interface CameraPreviewListener {
		public void onCameraStarted();
		public void onCameraStopped(int error_code);
	}

	public static final int ERR_SUCCESS = 0;	
	/**
	 * Sent to onCameraStopped when there is no front camera, the camera fails to open, or
	 * setPreviewDisplay throws.
	 */
	public static final int UNABLE_TO_OPEN_CAMERA = 1;	

	public interface PictureTakenListener {
		public void onPictureTaken(Bitmap bmPicture);
		public void onPictureFailed(int error_code);
	}
	
	/**
	 * Attempts are numbered 0 to 3, so up to four frames are tried. Failure is reported on attempt
	 * 4.
	 */
	private static final int MAX_TAKE_PICTURE_ATTEMPTS = 3;

	public CameraPreview(Context context) {
		super(context);
		mContext = context;

		// Computed before the surface exists, so the first onMeasure already knows whether the
		// preview is portrait.
		determineCameraRotation();
		
		WindowManager l_wmWManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display l_dispDisplay = l_wmWManager.getDefaultDisplay();
		LayoutParams lo = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mSurfaceView = new SurfaceView(mContext);
		addView(mSurfaceView, lo);
		mSurfaceView.setVisibility(VISIBLE);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// setupCamera only opens a camera when mCamera is null, so one left from an earlier
		// surface is released first.
		if (mCamera != null) {
			releaseCamera();
		}
		
		// onCameraStarted fires once the display is attached. The preview itself starts later, in
		// surfaceChanged.
		if( setupCamera() ) {
			//The Surface has been created, acquire the camera and tell it where to draw.
			try {
				if (mCamera != null) {
					mCamera.setPreviewDisplay(holder);
					if (this.mListener != null)
						this.mListener.onCameraStarted();
				}
			} catch (Exception exception) {
				if (this.mListener != null)
				this.mListener.onCameraStopped(UNABLE_TO_OPEN_CAMERA);
			}		
		} else {
			if (this.mListener != null)
				this.mListener.onCameraStopped(UNABLE_TO_OPEN_CAMERA);
		}
	}

	/**
	 * Opens the first front-facing camera. Returns false when none exists, when opening or
	 * initCamera fails (exceptions are swallowed), or when a camera is already held.
	 */
	private boolean setupCamera() {
		boolean res = false;
		try {
			if (mCamera == null) {
				int camNum = Camera.getNumberOfCameras();
				int faceCamID = -1;
				for (int cC = 0; cC < camNum; cC++) {
					CameraInfo cInfo = new CameraInfo();
					Camera.getCameraInfo(cC, cInfo);
					if (cInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
						faceCamID = cC;
						break;
					}
				}
				if (faceCamID != -1) {
					// Starts a background thread that opens the default camera, previews for about
					// one second and releases it. This runs alongside the front camera open, and
					// its errors are only logged.
					pingBackFaceCamera();
					mCamera = Camera.open(faceCamID);
					res = setCamera(mCamera);
				} else {
					if (LOGS_ENABLED)
						Log.i(TAG, "Unable to access Camera!");
					res = false;
				}
			}			
		} catch (Exception ex) {
			if (LOGS_ENABLED)
				Log.e(TAG, "Unable to access Camera!");
			res = false;
		}
		return res;
	}

	private void pingBackFaceCamera() {
		Thread pingThread = new Thread(new Runnable(){
			@Override
			public void run() {
				Camera backCam = null;
				try {
					backCam = Camera.open();
					backCam.startPreview();
					Thread.sleep(1000);
					backCam.stopPreview();
					backCam.release();
				} catch (Exception exx) {
					if (backCam != null)
						backCam.release();
					if (LOGS_ENABLED)
						Log.e(TAG, "Error initialising back camera: " + exx.getMessage());
				}
			}});
		pingThread.start();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			synchronized (mCamera) {
				// Callbacks are cleared before release, so no pending one-shot frame is delivered
				// afterwards.
				mCamera.setPreviewCallback(null);
				mCamera.setOneShotPreviewCallback(null);
				mCamera.release();
			}
			// Clearing the field makes isInPreview return false.
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// start preview with new settings
		initCamera();
		startCameraPreview();
	}
	
	public Point getPreviewSize() {
	    return new Point(mCamPreviewWidth, mCamPreviewHeight);
	}
	
	/**
	 * Sets the size used by onMeasure, getAspect and getRawProportionalWidth. The view is measured
	 * and laid out again.
	 */
	public void setPreviewSize(final int width, final int height) {
	    mCamPreviewWidth = width;
        mCamPreviewHeight = height;
        initCamera();
        requestLayout();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mCamera != null) {
				mCamera.stopPreview();
				releaseCamera();
			}
		} catch (Exception ex) {

		}
		super.finalize();
	}

	private boolean setCamera(Camera camera) {
	    boolean cameraInitiated = false;
		mCamera = camera;
	    
	    if (mCamera != null) {
	        cameraInitiated = initCamera();
        }
	    
	    return cameraInitiated;
	}

	private void switchCamera(Camera camera) {
	    setCamera(camera);
	    try {
	    	camera.setPreviewDisplay(mHolder);
	    } catch (IOException exception) {
	    	Log.e("CameraPreview", "IOException caused by setPreviewDisplay()", exception);
	    }
	    
        initCamera();
	    startCameraPreview();
	}
	
	/**
	 * Example: a portrait display at ROTATION_0 gives (0+90)%360 = 90. A landscape display at
	 * ROTATION_90 gives (90+270)%360 = 0. A landscape display at ROTATION_0 gives 0. With no
	 * display, the old value is kept.
	 */
	private void determineCameraRotation() {
		WindowManager l_wmWManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display l_dispDisplay = l_wmWManager.getDefaultDisplay();
		int displayRotation = 0;
		if (l_dispDisplay != null) {
			switch (l_dispDisplay.getRotation()) {
	        case Surface.ROTATION_0: 
	        	displayRotation = 0;   
	        	break;
	        case Surface.ROTATION_90: 
	        	displayRotation = 90;  
	        	break;
	        case Surface.ROTATION_180:
	        	displayRotation = 180; 
	        	break;
	        case Surface.ROTATION_270: 
	        	displayRotation = 270; 
	        	break;
	        }
			
			int dispW = l_dispDisplay.getWidth();
	        int dispH = l_dispDisplay.getHeight();
	        
	        if (dispW < dispH) { // display is currently taller than wide
	            if (displayRotation == 0 || displayRotation == 180 ) {
	                mPreviewRotation = (displayRotation + 90) % 360;
	            }
	            else {
	                mPreviewRotation = (displayRotation + 180) % 360;
	            }
	        } else {
	            if (displayRotation == 90 || displayRotation == 270) {
	                mPreviewRotation = (displayRotation + 270) % 360;
	            }
	            else {
	                mPreviewRotation = displayRotation % 360;
	            }
	        }
		}
	}
	
	//Used to calculate preview layer size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int temp = 0;
		
		boolean l_bIsPortret = false;
		// 90 and 270 count as portrait. The spec is swapped so the long side matches: 1080x1920 at
		// rotation 0 is measured as 1920x1080.
		if(mPreviewRotation == 90 || mPreviewRotation == 270){
			l_bIsPortret = true;
		}else{
			l_bIsPortret = false;
		}
		if(width<height && l_bIsPortret == false){
			temp = width;
			width = height;
			height = temp;
		}else if(width>height && l_bIsPortret){
			temp = width;
			width = height;
			height = temp;
		}
		
		// An explicit preview size wins only when its sides differ. The initial 0x0, or any square
		// size, falls back to the parent's spec.
		if (mCamPreviewWidth != mCamPreviewHeight) {
		    width = mCamPreviewWidth;
			height = mCamPreviewHeight;
		}

		setMeasuredDimension(width, height);
	}

	public boolean isInPreview() {
		return mCamera != null;
	}

	public int getPreviewRotation() {
		return mPreviewRotation;
	}
	
	/**
	 * Picks the widest supported preview size, and the first one on ties. Returns false only when
	 * no size has ever been chosen. It returns true with no camera, and also when applying the
	 * parameters throws.
	 */
	public boolean initCamera() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
			if (mSupportedPreviewSizes != null && mSupportedPreviewSizes.size() > 0) {
				// Pick the widest supported preview size
				int l_iBestResolutionPos = 0;
				for (int l_iRC = 0, l_iBestW = 0; l_iRC < mSupportedPreviewSizes.size(); l_iRC++) {
					Size lCurSz = mSupportedPreviewSizes.get(l_iRC);
					if (lCurSz != null && l_iBestW < lCurSz.width) {
						l_iBestW = lCurSz.width;
						l_iBestResolutionPos = l_iRC;
					}
				}
				mCameraPreviewSize = mSupportedPreviewSizes.get(l_iBestResolutionPos);
			}
			if (mCameraPreviewSize == null) return false;
			parameters.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			// Uses the first supported picture size, whatever its dimensions.
			List<Size> pictureSizes = mCamera.getParameters().getSupportedPictureSizes();
			if (pictureSizes.size() > 0) {
				Size lSz = pictureSizes.get(0);
				parameters.setPictureSize(lSz.width, lSz.height);
			}
			parameters.setPictureFormat(ImageFormat.JPEG);
			
			determineCameraRotation();
			parameters.setRotation(mPreviewRotation);				
			// Raw parameter keys, set in addition to setRotation.
			parameters.set("orientation", "portrait");
			parameters.set("rotation", mPreviewRotation);

			try {
				// A failure here leaves the old camera parameters in place, and the caller is not
				// told.
				mCamera.setDisplayOrientation( mPreviewRotation );
				//Apply the updated parameters
				mCamera.setParameters(parameters);
			} catch (Exception exx) {
			    if (LOGS_ENABLED)
					Log.e(TAG, "Error updating Camera Parameters.");

			}
		}
		return true;
	}

	public void stopCameraPreview() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception ex) {
				if (LOGS_ENABLED)
					Log.e(TAG, "Faled to stop camera preview. Exception: " + ex.getMessage() );
			}
		}
	}
	
	public void startCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            } catch (Exception ex) {
                Log.e(TAG, "Faled to initialize camera preview. Exception: " + ex.getMessage() );
            }
        }
    }
	
	/**
	 * Returns 0 until both the camera size and an explicit preview size are set. Example: camera
	 * 1280x720 with height 360 gives 1280*360/720 = 640, using integer division.
	 */
	public int getRawProportionalWidth(int height){
		int  resultWidth = 0;
		if (mCameraPreviewSize != null && mCameraPreviewSize.height > 0 && mCameraPreviewSize.width > 0) {
			if (mCamPreviewWidth > 0 && mCamPreviewHeight > 0) {
				resultWidth = mCameraPreviewSize.width * height / mCameraPreviewSize.height;
			}
		}
		return resultWidth;
	}
		
	/**
	 * The ratio follows the explicit preview size's orientation. Camera 1280x720 gives 1.778 for a
	 * landscape view and 0.5625 for a portrait one. 0 means unknown, and callers then skip
	 * cropping.
	 */
	public float getAspect(){
		float cameraAspect = 0;
		if (mCameraPreviewSize != null && mCameraPreviewSize.height > 0 && mCameraPreviewSize.width > 0) {
		    if (mCamPreviewWidth > 0 && mCamPreviewHeight > 0) {
		        if (mCamPreviewWidth > mCamPreviewHeight) {
		            cameraAspect = (float) mCameraPreviewSize.width / mCameraPreviewSize.height;
		        } else {
		            cameraAspect = (float) mCameraPreviewSize.height / mCameraPreviewSize.width;
		        }
		    }
		}
		return cameraAspect;
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childs = getChildCount();
		// Children are laid out only when the bounds change, each one filling the whole view.
		if (changed && childs > 0) {
			for (int l_iVC = 0; l_iVC < childs; l_iVC++) {
				View child = getChildAt(l_iVC);
				int childWidth = r - l;
				int childHeight = b - t;
				try {
					child.layout(0, 0, childWidth, childHeight);
				} catch (Exception ex) {

				}
			}
		}
	}
	
	public void setListener(CameraPreviewListener mListener) {
		this.mListener = mListener;
	}

	public void showPreview() {
		if (mSurfaceView != null) {
			mSurfaceView.setVisibility(VISIBLE);
		}
	}

	public void hidePreview() {
		if (mSurfaceView != null) {
			mSurfaceView.setVisibility(INVISIBLE);
		}
	}
	
	public void takePicture(final PictureTakenListener pictureTakenCallback) {
        if (mCamera != null ) {
            takePictureAsync(pictureTakenCallback, 0);
        } 
    }

    /**
     * The listener must not be null: the failure path calls it without a check. Each attempt
     * registers a one-shot callback that gets a single frame.
     */
    private void takePictureAsync(final PictureTakenListener pictureTakenCallback, final int attemptNum) {
        if( attemptNum > MAX_TAKE_PICTURE_ATTEMPTS ) {
            pictureTakenCallback.onPictureFailed(-1);
        } else {
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        int previewWidth = camera.getParameters().getPreviewSize().width;
                        int previewHeight = camera.getParameters().getPreviewSize().height;
                        // NV21 uses 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400
                        // bytes. Any other length restarts the preview and tries again.
                        int expectedDataLen = (previewWidth * previewHeight * 12) / 8;
                        if (expectedDataLen != data.length) {
                            //Frame size does not match the preview size. Restart the preview and retry
                            stopCameraPreview();
                            startCameraPreview();
                            takePictureAsync( pictureTakenCallback, attemptNum + 1 );
                        } else {
                            final Bitmap capturedBitmap = createPreviewBitmap( data, previewWidth, previewHeight );
                            if( pictureTakenCallback != null ) {
                                pictureTakenCallback.onPictureTaken( capturedBitmap );
                            }
                        }
                    }
                });
        }
    }

    /**
     * Converts the frame to JPEG at quality 100, then to a Bitmap, then draws it mirrored and
     * rotated into an output cut to getAspect. Returns null on any failure.
     */
    private Bitmap createPreviewBitmap(byte[] data, int previewWidth, int previewHeight) {
        Bitmap resBmp = null;
        Rect l_bTempRect = new Rect(0, 0, previewWidth, previewHeight);
        YuvImage img = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
        ByteArrayOutputStream l_osByteArray = new ByteArrayOutputStream(previewWidth * previewHeight * 3);
        int l_iByteDataLen = 0;
        Bitmap l_bmRawPicture;
        try {
            //Convert byte array to bitmap
            img.compressToJpeg(l_bTempRect, 100, l_osByteArray);
            l_iByteDataLen = l_osByteArray.size();
            if (l_iByteDataLen > 0) {
                l_bmRawPicture = BitmapFactory.decodeByteArray(l_osByteArray.toByteArray(), 0, l_iByteDataLen);
                int resW = l_bmRawPicture.getWidth();
                int resH = l_bmRawPicture.getHeight();
                // Swaps the output sides when the frame's orientation differs from the view's.
                // Example: 1280x720 in a tall view becomes 720x1280, and with aspect 0.5625 the
                // height stays 720/0.5625 = 1280.
                if( (resW > resH && getWidth() < getHeight()) || (resW < resH && getWidth() > getHeight()) ) {
                    resH = l_bmRawPicture.getWidth();
                    resW = l_bmRawPicture.getHeight();
                } 
                float cameraAspect = getAspect();
                if (cameraAspect != 0) {
                    if (resW > resH) {
                        resW = (int)(resH * cameraAspect);
                    } else {
                        resH = (int)(resW / cameraAspect);
                    }
                }

                resBmp = Bitmap.createBitmap(resW, resH, Bitmap.Config.ARGB_8888);
                if (resBmp != null) {
                    try {
                        Canvas l_cnCanvas = new Canvas(resBmp);
                        // Move the origin to the centre, mirror horizontally, undo the preview
                        // rotation, then centre the raw image. Anything outside the output is
                        // cropped.
                        l_cnCanvas.translate(resBmp.getWidth()/2, resBmp.getHeight()/2);
                        l_cnCanvas.scale(-1f, 1f);
                        if( mPreviewRotation != 0 ) {
                            l_cnCanvas.rotate(-mPreviewRotation);
                        }
                        l_cnCanvas.translate(-l_bmRawPicture.getWidth()/2, -l_bmRawPicture.getHeight()/2);
                        l_cnCanvas.drawBitmap(l_bmRawPicture, 0, 0, null);
                        // The canvas is detached before the source bitmap is recycled.
                        l_cnCanvas.setBitmap(null);
                    }
                    catch (Exception exx) {
                        Log.e(TAG, "Exception while taking camera picture. " + exx.getMessage());
                    }
                }
                l_bmRawPicture.recycle();
            }
        }
        catch (Exception e) {}
        return resBmp;
    }

	/**
	 * Takes a full still picture, using only the JPEG callback. It applies the same mirror,
	 * rotation and crop, but compares orientation with the explicit preview size instead of the
	 * view's size. No callback fires if decoding fails.
	 */
	public void takePictureHighResolution(final PictureTakenListener pictureTakenCallback) {
	    if (mCamera != null ) {
	        mCamera.takePicture(null, null, new Camera.PictureCallback() {
	            @Override
	            public void onPictureTaken(byte[] data, Camera camera) {
	                // A still capture stops the preview, so it is started again.
	                startCameraPreview();
    		        Bitmap l_bmRawPicture = null;
                    if( data != null && data.length > 0 ) {
    	    		    l_bmRawPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    if( l_bmRawPicture != null ) {
                        int resW = l_bmRawPicture.getWidth();
                        int resH = l_bmRawPicture.getHeight();
                        if( (resW > resH && mCamPreviewWidth < mCamPreviewHeight) || (resW < resH && mCamPreviewWidth > mCamPreviewHeight) ) {
                            resH = l_bmRawPicture.getWidth();
                            resW = l_bmRawPicture.getHeight();
                        } 
                        float cameraAspect = getAspect();
                        if (cameraAspect != 0) {
                            if (resW > resH) {
                                resW = (int)(resH * cameraAspect);
                            } else {
                                resH = (int)(resW / cameraAspect);
                            }
                        }		    
                        Bitmap resBmp = Bitmap.createBitmap( resW, resH, Bitmap.Config.ARGB_8888);
                        if (resBmp != null) {
                            try {
                                Canvas l_cnCanvas = new Canvas(resBmp);
                                l_cnCanvas.translate(resBmp.getWidth()/2, resBmp.getHeight()/2);
                                l_cnCanvas.scale(-1f, 1f);
                                if( mPreviewRotation != 0 ) {
                                    l_cnCanvas.rotate(-mPreviewRotation);
                                }
                                l_cnCanvas.translate(-l_bmRawPicture.getWidth()/2, -l_bmRawPicture.getHeight()/2);
                                l_cnCanvas.drawBitmap(l_bmRawPicture, 0, 0, null);
                                l_cnCanvas.setBitmap(null);
                            }
                            catch (Exception exx) {
                                Log.e(TAG, "Exception while taking camera picture. " + exx.getMessage());
                            }
                        }
                        l_bmRawPicture.recycle();
                        if( pictureTakenCallback != null ) {
                            pictureTakenCallback.onPictureTaken( resBmp );
                        }
                    }
	            }
	        });
	    } 
	}
}
