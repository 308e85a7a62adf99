package com.velnenor.display.surfaceflinger;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.view.Surface;

/**
 * Same structure as API18CloneDisplay. Display info comes from the config list indexed by the
 * active config id, and blanking is expressed as display power modes.
 */
public class API21CloneDisplay implements CloneDisplay {

    private IBinder token;
    private Surface surface;
    /** Set when the surface was made here from a SurfaceTexture, so release() frees it. */
    private boolean ownsSurface = false;

    private static IBinder createCloneDisplay(String name, Surface surface) {
        API21SurfaceFlinger.openTransaction();
        IBinder token = API21SurfaceFlinger.createDisplay(name, false);
        API21SurfaceFlinger.setDisplaySurface(token, surface);
        API21SurfaceFlinger.closeTransaction();
        return token;
    }

    private static void destroyCloneDisplay(IBinder token) {
        if (token != null) {
            API21SurfaceFlinger.openTransaction();
            API21SurfaceFlinger.destroyDisplay(token);
            API21SurfaceFlinger.closeTransaction();
        }
    }

    private static void reprojectDisplay(IBinder token, int rotation, Rect layerStackRect,
            Rect displayRect) {
        API21SurfaceFlinger.openTransaction();
        API21SurfaceFlinger.setDisplayLayerStack(token, 0);
        API21SurfaceFlinger.setDisplayProjection(token, rotation, layerStackRect, displayRect);
        API21SurfaceFlinger.closeTransaction();
    }

    /**
     * The config list and the active id are read in separate transactions. Callers index the one
     * with the other.
     */
    private static API21SurfaceFlinger.PhysicalDisplayInfo[] getDisplayConfigs(IBinder token) {
        API21SurfaceFlinger.openTransaction();
        API21SurfaceFlinger.PhysicalDisplayInfo[] pdi = API21SurfaceFlinger.getDisplayConfigs(token);
        API21SurfaceFlinger.closeTransaction();
        return pdi;
    }

    private static int getActiveConfig(IBinder token) {
        API21SurfaceFlinger.openTransaction();
        int activeConfig = API21SurfaceFlinger.getActiveConfig(token);
        API21SurfaceFlinger.closeTransaction();
        return activeConfig;
    }

    private static IBinder getMainDisplayToken() {
        API21SurfaceFlinger.openTransaction();
        IBinder mainDisplay =
                API21SurfaceFlinger.getBuiltInDisplay(API21SurfaceFlinger.BUILT_IN_DISPLAY_ID_MAIN);
        API21SurfaceFlinger.closeTransaction();
        return mainDisplay;
    }

    private static Bitmap screenShot(int width, int height) {
        API21SurfaceFlinger.openTransaction();
        Bitmap bmScreenShot = API21SurfaceFlinger.screenshot(width, height);
        API21SurfaceFlinger.closeTransaction();
        return bmScreenShot;
    }

    /**
     * Blanking maps to POWER_MODE_OFF and unblanking to POWER_MODE_NORMAL.
     */
    private static void blank(IBinder token, boolean blank) {
        API21SurfaceFlinger.openTransaction();
        if (blank) {
            API21SurfaceFlinger.setDisplayPowerMode(token, API21SurfaceFlinger.POWER_MODE_OFF);
        } else {
            API21SurfaceFlinger.setDisplayPowerMode(token, API21SurfaceFlinger.POWER_MODE_NORMAL);
        }
        API18SurfaceFlinger.closeTransaction();
    }

    /**
     * Create a new CloneDisplay that appends frames from the
     * SurfaceFlinger.
     * @param name clone display name
     * @param surface clone display surface
     */
    public API21CloneDisplay(String name, Surface surface) {
        this.surface = surface;
        this.token = createCloneDisplay(name, surface);
    }

    /**
     * Create a new CloneDisplay that appends frames from the
     * SurfaceFlinger.
     * @param name clone display name
     * @param surfaceTexture Clone display surfaceTexture
     */
    public API21CloneDisplay(String name, SurfaceTexture surfaceTexture) {
        // The Surface wrapping the texture is created here and kept until release().
        this.surface = new Surface(surfaceTexture);
        this.ownsSurface = true;
        this.token = createCloneDisplay(name, surface);
    }

    @Override
    public void blank() {
    }

    @Override
    public void unblank() {
    }

    /**
     * Updates the display stack.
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
     * Convenience varient to avoid getMainDisplayToken when targeting the default display.
     */
    public static API21SurfaceFlinger.PhysicalDisplayInfo getMainDisplayInfo() {
        API21SurfaceFlinger.PhysicalDisplayInfo pdi = null;
        // A null config array yields null.
        API21SurfaceFlinger.PhysicalDisplayInfo[] pdiArray = getDisplayConfigs(getMainDisplayToken());
        if (pdiArray != null) {
            // The active id indexes the array directly. An id outside the array throws
            // ArrayIndexOutOfBoundsException. The main display token is looked up again here, in
            // its own transaction.
            pdi = pdiArray[getActiveConfig(getMainDisplayToken())];
        }
        return pdi;
    }

    /**
     * Returns the current physical display information for this clone display.
     */
    public API21SurfaceFlinger.PhysicalDisplayInfo getDisplayInfo() {
        API21SurfaceFlinger.PhysicalDisplayInfo pdi = null;
        API21SurfaceFlinger.PhysicalDisplayInfo[] pdiArray = getDisplayConfigs(token);
        if (pdiArray != null) {
            // The active id of this clone indexes its own config array, so it must lie within that
            // array's length.
            pdi = pdiArray[getActiveConfig(token)];
        }
        return pdi;
    }

    /**
     * Release any remaining resources use by CloneDisplay
     */
    @Override
    public void release() {
        destroyCloneDisplay(token);
        // Clearing the token makes a later release() skip the destroy call.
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
        // The screenshot is sized from the main display's active configuration.
        Bitmap bmScreenShot = null;
        API21SurfaceFlinger.PhysicalDisplayInfo dispInfo = getMainDisplayInfo();
        if (dispInfo != null) {
            // If copying the active config's fields failed, width and height stay 0 and are passed
            // as is.
            bmScreenShot = screenShot(dispInfo.width, dispInfo.height);
        }
        return bmScreenShot;
    }
}
