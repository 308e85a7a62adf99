/*
 * Wraps the hidden SurfaceControl class through reflection: each static method forwards its
 * arguments, by method name, to the SurfaceControl method of that name and casts the result.
 * PhysicalDisplayInfo mirrors the hidden display-info object with plain public fields plus a
 * private hidden instance. get() pushes the fields into that instance before any delegated call,
 * and update() copies them back after getDisplayInfo has filled it. Both reflectors are resolved
 * once, when their class loads. Display changes are grouped between openTransaction and
 * closeTransaction, as the clone display classes do around every call.
 */
package com.velnenor.display.surfaceflinger;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import com.velnenor.display.reflection.ObjectReflector;

/**
 * SurfaceFlinger Hidden APIs
 */
public class API18SurfaceFlinger {

    /**
     * Shared by every static wrapper below; it stays null when SurfaceControl cannot be loaded.
     */
    private static ObjectReflector mSurfCtrlObjReflector = null;
    static {
        try {
            Class<?> surfCtrlClass = Class.forName("android.view.SurfaceControl");
            mSurfCtrlObjReflector = new ObjectReflector(surfCtrlClass);
        } catch (ClassNotFoundException e) {
            mSurfCtrlObjReflector = null;
        }
    }

    // this function returns true if this wrapper supports the current system
    public static boolean isSupported() {
        return true;
    }

    /**
     * The clone display passes this id to get the main display token for its info and screenshots.
     */
    public static final int BUILT_IN_DISPLAY_ID_MAIN = 0;
    public static final int BUILT_IN_DISPLAY_ID_HDMI = 1;

    public static IBinder getBuiltInDisplay(int builtInDisplayId) {
        return (IBinder) mSurfCtrlObjReflector.invokeS("getBuiltInDisplay", builtInDisplayId);
    }

    /**
     * The clone display always passes false for secure.
     */
    public static IBinder createDisplay(String name, boolean secure) {
        return (IBinder) mSurfCtrlObjReflector.invokeS("createDisplay", name, secure);
    }

    public static void setDisplaySurface(IBinder displayToken, Surface surface) {
        mSurfCtrlObjReflector.invokeS("setDisplaySurface", displayToken, surface);
    }

    public static void destroyDisplay(IBinder displayToken) {
        mSurfCtrlObjReflector.invokeS("destroyDisplay", displayToken);
    }

    /**
     * The clone display always passes layer stack 0 before setting the projection.
     */
    public static void setDisplayLayerStack(IBinder displayToken, int layerStack) {
        mSurfCtrlObjReflector.invokeS("setDisplayLayerStack", displayToken, layerStack);
    }

    // note, Surface.ROTATION_X for rotation
    public static void setDisplayProjection(IBinder displayToken, int orientation,
                                            Rect layerStackRect, Rect displayRect) {
        mSurfCtrlObjReflector.invokeS("setDisplayProjection", displayToken, orientation,
                                      layerStackRect, displayRect);
    }

    /**
     * Two-way sync: the fields are pushed into the hidden instance, the hidden call fills that
     * same instance, and the fields are read back.
     */
    public static boolean getDisplayInfo(IBinder displayToken, PhysicalDisplayInfo outInfo) {
        boolean ret = (Boolean) mSurfCtrlObjReflector.invokeS("getDisplayInfo",
                                                              displayToken, outInfo.get());
        // Without this step the public fields would keep their old values; the clone display sizes
        // its screenshot from width and height read here.
        outInfo.update();
        return ret;
    }

    public static void blankDisplay(IBinder displayToken) {
        mSurfCtrlObjReflector.invokeS("blankDisplay", displayToken);
    }

    public static void unblankDisplay(IBinder displayToken) {
        mSurfCtrlObjReflector.invokeS("unblankDisplay", displayToken);
    }

    public static Bitmap screenshot(int width, int height) {
        // Width and height set the bitmap size; the clone display passes the main display's
        // reported size.
        return (Bitmap) mSurfCtrlObjReflector.invokeS("screenshot", width, height);
    }

    public static Bitmap screenshot(int width, int height, int minLayer, int maxLayer) {
        return (Bitmap) mSurfCtrlObjReflector.invokeS("screenshot", width, height, minLayer,
                                                      maxLayer);
    }

    /**
     * Starts a transaction that groups related display changes.
     */
    public static void openTransaction() {
        mSurfCtrlObjReflector.invokeS("openTransaction");
    }

    /**
     * Closes the transaction so SurfaceFlinger applies the pending changes.
     */
    public static void closeTransaction() {
        mSurfCtrlObjReflector.invokeS("closeTransaction");
    }

    public static void setAnimationTransaction() {
        mSurfCtrlObjReflector.invokeS("setAnimationTransaction");
    }

    public static class PhysicalDisplayInfo {
        private static ObjectReflector mPhDispObjReflector = null;
        static {
            try {
                Class<?> phDispInfoCls = Class.forName(
                        "android.view.SurfaceControl$PhysicalDisplayInfo");
                mPhDispObjReflector = new ObjectReflector(phDispInfoCls);
            } catch (ClassNotFoundException e) {
                mPhDispObjReflector = null;
            }
        }

        /**
         * The field names match the hidden object's fields one for one, since get() and update()
         * address them by these names.
         */
        public int width = 0;
        public int height = 0;
        public float refreshRate = 0;
        public float density = 0;
        public float xDpi = 0;
        public float yDpi = 0;
        public boolean secure = false;

        /**
         * Made in a field initializer, so every constructor, the copy constructor too, gets its
         * own hidden instance before its body runs.
         */
        private Object mPhDispInstance = mPhDispObjReflector.newInstance();

        public PhysicalDisplayInfo() {
        }

        /**
         * this() runs first, so copyFrom fills a fully built object; the hidden instance is not
         * shared with other and is only synced at the next get().
         */
        public PhysicalDisplayInfo(PhysicalDisplayInfo other) {
            this();
            copyFrom(other);
        }

        /**
         * It syncs both objects into their hidden instances and compares those, so collections
         * compare the same way as the hash codes.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof PhysicalDisplayInfo)
                    && (Boolean) mPhDispObjReflector.invokeO(get(), "equals", ((PhysicalDisplayInfo) other).get());
        }

        @Override
        public int hashCode() {
            // get() syncs first, so two infos whose public fields match yield the same hash.
            return (Integer) mPhDispObjReflector.invokeO(get(), "hashCode");
        }

        /**
         * Copies only the public fields, never mPhDispInstance, so both objects keep separate
         * hidden instances.
         */
        public void copyFrom(PhysicalDisplayInfo other) {
            width = other.width;
            height = other.height;
            refreshRate = other.refreshRate;
            density = other.density;
            xDpi = other.xDpi;
            yDpi = other.yDpi;
            secure = other.secure;
        }

        /**
         * Reads each hidden field and unboxes it; it is called only from getDisplayInfo, after
         * SurfaceControl has written the values.
         */
        private void update() {
            width = (Integer) mPhDispObjReflector.fieldO(mPhDispInstance, "width");
            height = (Integer) mPhDispObjReflector.fieldO(mPhDispInstance, "height");
            refreshRate = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "refreshRate");
            density = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "density");
            xDpi = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "xDpi");
            yDpi = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "yDpi");
            secure = (Boolean) mPhDispObjReflector.fieldO(mPhDispInstance, "secure");
        }

        @Override
        public String toString() {
            // Goes through get() so the text shows the current public fields, not stale hidden
            // values.
            return (String) mPhDispObjReflector.invokeO(get(), "toString");
        }

        /**
         * Always returns the same instance, so the hidden call in getDisplayInfo writes into the
         * object that update() later reads.
         */
        private Object get() {
            mPhDispObjReflector.fieldO(mPhDispInstance, "width", width);
            mPhDispObjReflector.fieldO(mPhDispInstance, "height", height);
            mPhDispObjReflector.fieldO(mPhDispInstance, "refreshRate", refreshRate);
            mPhDispObjReflector.fieldO(mPhDispInstance, "density", density);
            mPhDispObjReflector.fieldO(mPhDispInstance, "xDpi", xDpi);
            mPhDispObjReflector.fieldO(mPhDispInstance, "yDpi", yDpi);
            mPhDispObjReflector.fieldO(mPhDispInstance, "secure", secure);
            return mPhDispInstance;
        }
    }

}
