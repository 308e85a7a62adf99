package com.velnenor.display.encoding;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * A frame resolution implementation of {@link ResolutionHandler}.
 * Current display resolution is converted to a fixed portrait or landscape format matching the current display
 * orientation.
 */
public class SimpleResolutionHandler implements ResolutionHandler {
    private WindowManager wm;

    public SimpleResolutionHandler(Context context) {
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Sets a fixed landscape or portrait resolution depending on the display orientation.
     */
    @Override
    public void getResolution(Point point) {
        wm.getDefaultDisplay().getRealSize(point);
        if (point.x > point.y) {
            // Only the orientation of the real display size is used; a square display gets the
            // portrait size.
            point.set(640, 368);
        } else {
            point.set(368, 640);
        }
    }
}
