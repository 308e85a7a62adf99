/*
 * Streams the main display into a video encoder through a clone display that draws onto the
 * encoder's input surface. setup creates the clone once, then fits the display into the requested
 * video size, keeping its aspect ratio and centring it. stop releases the clone so that the next
 * setup builds a new one. prepare sets the surface color format, getFrameSource exposes the clone,
 * and takeScreenShot reads from it.
 */
package com.velnenor.display.encoding.inputhandlers;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.velnenor.display.encoding.FrameInputHandler;
import com.velnenor.display.surfaceflinger.API18CloneDisplay;
import com.velnenor.display.surfaceflinger.API18SurfaceFlinger;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class API18DisplayInputHandler implements FrameInputHandler {
    
	/**
	 * Null before setup and after stop; getFrameSource then returns null and takeScreenShot
	 * returns null.
	 */
	private API18CloneDisplay cloneDisplay = null;
    
    @Override
    public void stop() {
        if (cloneDisplay != null) {
            cloneDisplay.blank();
            cloneDisplay.release();
        }
        // Clearing the field makes the next setup construct a fresh clone for its
        // destinationSurface.
        cloneDisplay = null;
    }
    
    @Override
    public void start(MediaCodec mc, boolean render) {
    	// Not currently important to us.
    }

    @Override
    public void setup(Point ptDesiredVideoSize, Point ptDisplaySize, Surface destinationSurface) {
        // An existing clone is reused, so destinationSurface only takes effect on the first setup
        // after construction or stop.
        if (cloneDisplay == null) {
            cloneDisplay = new API18CloneDisplay("ScreenRecorderDisplay", destinationSurface);
        }
        
        final API18SurfaceFlinger.PhysicalDisplayInfo displayInfo = API18CloneDisplay.getMainDisplayInfo();
        Rect displayRect = null;
        int dispAfterRotationWidth = displayInfo.width;
        int dispAfterRotationHeight = displayInfo.height;
        int displayOrientation = 0;
        
        // If the orientation differs, swap width and height
        if (displayInfo.width < displayInfo.height) {
            // Swaps when the physical display is portrait but ptDisplaySize is landscape, e.g.
            // 1080x1920 physical with 1920x1080 given becomes 1920x1080; a square physical display
            // takes the else branch and is never swapped.
            if (ptDisplaySize.x > ptDisplaySize.y && dispAfterRotationWidth < dispAfterRotationHeight) {
                dispAfterRotationWidth  = displayInfo.height;
                dispAfterRotationHeight = displayInfo.width;
            }
        } else {
            if (ptDisplaySize.x < ptDisplaySize.y && dispAfterRotationWidth > dispAfterRotationHeight) {
                dispAfterRotationWidth  = displayInfo.height;
                dispAfterRotationHeight = displayInfo.width;
            }
        }

        final float displayAspect = (float) dispAfterRotationWidth / (float) dispAfterRotationHeight;
        final float desiredAspect = (float) ptDesiredVideoSize.x / (float) ptDesiredVideoSize.y;

        final Rect surfaceRect = new Rect();
        // Example: display 1000x500 (aspect 2.0) into a 1600x600 video (2.67) gives outWidth
        // 600*2=1200, left (1600-1200)/2=200, right 1400.
        if (desiredAspect > displayAspect) { // video is wider than the display, black bars on the sides
            // Project display as [0;w] x [0;h].
            displayRect = new Rect(0, 0, dispAfterRotationWidth, dispAfterRotationHeight);

            // Calculate surface rect with equal heights, placed in the center
            surfaceRect.top     = 0;
            surfaceRect.bottom  = ptDesiredVideoSize.y;
            int outWidth = (int)(surfaceRect.height() * displayAspect);
            surfaceRect.left    = (ptDesiredVideoSize.x - outWidth) / 2;
            surfaceRect.right   = surfaceRect.left + outWidth;
        } else {
            // Project display as [0;w] x [0;h].

            if (displayAspect != 0.0f) { 
                // When displayAspect is zero this block is skipped, so displayRect stays null and
                // surfaceRect stays all zero when passed on. Example: 1000x500 into 800x600 (1.33)
                // gives outHeight 800/2=400, top (600-400)/2=100, bottom 500.
                displayRect = new Rect(0, 0, dispAfterRotationWidth, dispAfterRotationHeight);

                // Calculate surface rect with equal widths, placed in the center
                surfaceRect.left    = 0;
                surfaceRect.right   = ptDesiredVideoSize.x;
                final int outHeight = (int)(surfaceRect.width() / displayAspect);
                surfaceRect.top     = (ptDesiredVideoSize.y - outHeight) / 2;
                surfaceRect.bottom  = surfaceRect.top + outHeight;
            }
        }

        // displayOrientation is always 0, so a rotation is reflected only through the width/height
        // swap above.
        cloneDisplay.reprojectDisplay(displayOrientation, displayRect, surfaceRect);
    }

    @Override
    public void prepare(MediaFormat mediaFormat) {
        // COLOR_FormatSurface: the encoder takes its input from a surface
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

	@Override
	public Object getFrameSource() {
		return cloneDisplay;
	}

	@Override
	public Bitmap takeScreenShot() {
	    Bitmap res = null;
		if (cloneDisplay != null) {
			res = cloneDisplay.takeScreenShot();
		}
		return res;
	}
}
