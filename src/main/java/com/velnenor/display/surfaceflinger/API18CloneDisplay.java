package com.velnenor.display.surfaceflinger;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.view.Surface;

/**
 * Clone display backed by a virtual SurfaceFlinger display. Each private helper opens and closes
 * its own transaction, so SurfaceFlinger applies every change as soon as that helper returns.
 */
public class API18CloneDisplay implements CloneDisplay {

    private IBinder token;
    private Surface surface;
    /** Set when the surface was made here from a SurfaceTexture, so release() frees it. */
    private boolean ownsSurface = false;

    /**
     * Creates a non-secure display and binds the surface in the same transaction, so
     * SurfaceFlinger never applies a display without its surface.
     */
    private static IBinder createCloneDisplay(String name, Surface surface) {
        API18SurfaceFlinger.openTransaction();
        IBinder token = API18SurfaceFlinger.createDisplay(name, false);
        API18SurfaceFlinger.setDisplaySurface(token, surface);
        API18SurfaceFlinger.closeTransaction();
        return token;
    }

    /**
     * A null token is skipped, so destroying after release() does nothing.
     */
    private static void destroyCloneDisplay(IBinder token) {
        if (token != null) {
            API18SurfaceFlinger.openTransaction();
            API18SurfaceFlinger.destroyDisplay(token);
            API18SurfaceFlinger.closeTransaction();
        }
    }

    private static void blank(IBinder token, boolean blank) {
        API18SurfaceFlinger.openTransaction();
        if (blank) {
            API18SurfaceFlinger.blankDisplay(token);
        } else {
            API18SurfaceFlinger.unblankDisplay(token);
        }
        API18SurfaceFlinger.closeTransaction();
    }

    private static void reprojectDisplay(IBinder token, int rotation, Rect layerStackRect,
            Rect displayRect) {
        API18SurfaceFlinger.openTransaction();
        // Layer stack 0 is set in the same transaction as the projection, so the clone shows layer
        // stack 0 with the new rotation and rectangles applied together.
        API18SurfaceFlinger.setDisplayLayerStack(token, 0);
        API18SurfaceFlinger.setDisplayProjection(token, rotation, layerStackRect, displayRect);
        API18SurfaceFlinger.closeTransaction();
    }

    private static API18SurfaceFlinger.PhysicalDisplayInfo getDisplayInfo(IBinder token) {
        API18SurfaceFlinger.openTransaction();
        // A new info object is made on every call. It is filled in place, and the boolean result
        // is not checked, so a failed query still returns an object.
        API18SurfaceFlinger.PhysicalDisplayInfo pdi = new API18SurfaceFlinger.PhysicalDisplayInfo();
        API18SurfaceFlinger.getDisplayInfo(token, pdi);
        API18SurfaceFlinger.closeTransaction();
        return pdi;
    }

    private static IBinder getMainDisplayToken() {
        API18SurfaceFlinger.openTransaction();
        IBinder mainDisplay =
                API18SurfaceFlinger.getBuiltInDisplay(API18SurfaceFlinger.BUILT_IN_DISPLAY_ID_MAIN);
        API18SurfaceFlinger.closeTransaction();
        return mainDisplay;
    }

    private static Bitmap screenShot(int width, int height) {
        API18SurfaceFlinger.openTransaction();
        Bitmap bmScreenShot = API18SurfaceFlinger.screenshot(width, height);
        API18SurfaceFlinger.closeTransaction();
        return bmScreenShot;
    }

    /**
     * Create a new CloneDisplay that appends frames from the
     * SurfaceFlinger.
     * @param name clone display name
     * @param surface clone display surface
     */
    public API18CloneDisplay(String name, Surface surface) {
        this.surface = surface;
        this.token = createCloneDisplay(name, surface);
    }

    /**
     * Create a new CloneDisplay that appends frames from the
     * SurfaceFlinger.
     * @param name clone display name
     * @param surfaceTexture Clone display surfaceTexture
     */
    public API18CloneDisplay(String name, SurfaceTexture surfaceTexture) {
        // The Surface wrapping the texture is created here and kept until release().
        this.surface = new Surface(surfaceTexture);
        this.ownsSurface = true;
        this.token = createCloneDisplay(name, surface);
    }

    @Override
    public void blank() {
        blank(token, true);
    }

    @Override
    public void unblank() {
        blank(token, false);
    }

    /**
     * Update the display stack.
     *
     * @param rotation
     * @param layerStackRect
     * @param displayRect
     */
    @Override
    public void reprojectDisplay(int rotation, Rect layerStackRect, Rect displayRect) {
        reprojectDisplay(token, rotation, layerStackRect, displayRect);
    }

    /**
     * Convenience varient to avoid getMainDisplayToken when target display is
     * the default display.
     */
    public static API18SurfaceFlinger.PhysicalDisplayInfo getMainDisplayInfo() {
        return getDisplayInfo(getMainDisplayToken());
    }

    /**
     * From PhysicalDisplayInfo get the information for current display.
     */
    public API18SurfaceFlinger.PhysicalDisplayInfo getDisplayInfo() {
        return getDisplayInfo(token);
    }

    /**
     * Release any remaining resources use by CloneDisplay
     */
    @Override
    public void release() {
        destroyCloneDisplay(token);
        // Clearing the token after destroying it means a second release() skips the destroy call.
        this.token = null;
        if (ownsSurface && (surface != null)) {
            surface.release();
        }
        this.surface = null;
    }

    /**
     * Take a screenshot of the default display
     */
    public Bitmap takeScreenShot() {
        /* Using getDisplayInfo for display this is currently active.
         * But maybe we need to setup a CloneDisplay as secure and only
         * get default display info.
         */
        Bitmap bmScreenShot = null;
        // The bitmap is sized from the main display's reported width and height.
        API18SurfaceFlinger.PhysicalDisplayInfo dispInfo = getMainDisplayInfo();
        if (dispInfo != null) {
            bmScreenShot = screenShot(dispInfo.width, dispInfo.height);
        }
        return bmScreenShot;
    }
}
