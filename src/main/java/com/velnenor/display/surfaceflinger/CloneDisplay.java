package com.velnenor.display.surfaceflinger;

import android.graphics.Rect;

/**
 * A CloneDisplay allows you to receive the pixels from the FrameBuffer directly
 * so you efficiently can stream it to a Surface, MediaRecoder, or similar.
 */
public interface CloneDisplay {

    /**
     * Blank the display so no output is visible.
     */
    void blank();

    /**
     * Enable visible output on the screen.
     */
    void unblank();

    /**
     * Update the display stack.
     *
     * @param rotation
     * @param layerStackRect
     * @param displayRect
     */
    void reprojectDisplay(int rotation, Rect layerStackRect, Rect displayRect);

    /**
     * Release any remaining resources use by CloneDisplay
     */
    void release();

}
