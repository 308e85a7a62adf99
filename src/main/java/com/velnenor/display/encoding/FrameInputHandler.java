package com.velnenor.display.encoding;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Interface for enabling pluggable handlers for retrieving video data.
 */
public interface FrameInputHandler {

    /**
     * Prepares the handler with the given media format.
     */
    public void prepare(MediaFormat mediaFormat);

    /**
     * Sets up the handler with the resolutions and the encoder input surface.
     */
    public void setup(Point desiredVideoSize, Point displaySize, Surface destinationSurface);

    /**
     * Gets the handler used for retrieving the frame.
     */
    public Object getFrameSource();

    /**
     * @return A bitmap of the current view at the time of the method call.
     */
    public Bitmap takeScreenShot();

    /** Starts the handler with the given encoder. */
    public void start(MediaCodec encoder, boolean isPaused);

    /**
     * Frees up the resources used by this input handler.
     */
    public void stop();
}
