package com.velnenor.display.surfaceflinger;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import com.velnenor.display.reflection.ObjectReflector;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * SurfaceFlinger Hidden APIs
 */
public class API21SurfaceFlinger {

    /**
     * Reflector over the hidden android.view.SurfaceControl class. It stays null if the class
     * cannot be loaded, and every static call below then throws a NullPointerException.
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

    public static final int BUILT_IN_DISPLAY_ID_MAIN = 0;
    public static final int BUILT_IN_DISPLAY_ID_HDMI = 1;

    /**
     * These values are passed unchanged to SurfaceControl.setDisplayPowerMode.
     */
    public static final int POWER_MODE_OFF = 0;
    public static final int POWER_MODE_DOZE = 1;
    public static final int POWER_MODE_NORMAL = 2;
    public static final int POWER_MODE_DOZE_SUSPEND = 3;

    /**
     * Sets the power mode of the given display.
     *
     * @param displayToken The display handle.
     * @param mode The new mode: 0=off, 2=on, 1=doze
     */
    public static void setDisplayPowerMode(IBinder displayToken, int mode) {
        mSurfCtrlObjReflector.invokeS("setDisplayPowerMode", displayToken, mode);
    }

    /**
     * Gets all display configurations and copies each into a
     * {@link PhysicalDisplayInfo} instance.
     *
     * @param physicalDisplayToken The display handle.
     *
     * @return The configurations, or null if none were returned.
     */
    public static PhysicalDisplayInfo[] getDisplayConfigs(IBinder physicalDisplayToken) {
        // The result is cast to Object[]. A null result means no configs and yields a null array
        // rather than an empty one.
        Object[] objectArray = (Object[]) mSurfCtrlObjReflector.invokeS("getDisplayConfigs",
                                                                        physicalDisplayToken);
        PhysicalDisplayInfo[] pdiArray;

        if (objectArray == null) {
            pdiArray = null;
        } else {
            int objectArrayLength = Array.getLength(objectArray);
            // One wrapper per returned element, in the same order. This keeps an id from
            // getActiveConfig valid as an index into this array.
            pdiArray = new PhysicalDisplayInfo[objectArrayLength];

            for (int i = 0; i < objectArrayLength; i++) {
                pdiArray[i] = new PhysicalDisplayInfo();

                try {
                    Class pdiClass = pdiArray[i].getClass();

                    // Every declared field of the hidden element is copied by name onto the
                    // wrapper. The first field that has no same-named wrapper field, or cannot be
                    // read or set, ends copying for that element. Later fields keep their
                    // defaults, and the element stays in the array.
                    for (Field field : objectArray[i].getClass().getDeclaredFields()) {
                        Object fieldValue = field.get(objectArray[i]);
                        Field reflectedField = pdiClass.getDeclaredField(field.getName());
                        // Only the public fields are set here. The wrapper's own hidden instance
                        // is left untouched until its next get().
                        reflectedField.set(pdiArray[i], fieldValue);
                    }
                } catch (IllegalAccessException | NoSuchFieldException e) {
                }
            }
        }

        return pdiArray;
    }

    /**
     * Gets the active display configuration as an id.
     *
     * @param physicalDisplayToken The display handle.
     *
     * @return Returns the active configuration id.
     */
    public static int getActiveConfig(IBinder physicalDisplayToken) {
        // The result is unboxed by cast. The id is an index into the array from getDisplayConfigs.
        return (Integer) mSurfCtrlObjReflector.invokeS("getActiveConfig", physicalDisplayToken);
    }

    /**
     * Sets the active display configuration by id.
     *
     * @param physicalDisplayToken The display handle.
     * @param id The active configuration to use.
     *
     * @return Returns false if the configuration was invalid.
     */
    public static boolean setActiveConfig(IBinder physicalDisplayToken, int id) {
        return (Boolean) mSurfCtrlObjReflector.invokeS("setActiveConfig", physicalDisplayToken, id);
    }

    /**
     * Sets the display projection.
     *
     * @param displayToken The display handle.
     * @param orientation The new display orientation.
     * @param layerStackRect The new display layer stack rectangle.
     * @param displayRect The new display projection rectangle.
     */
    public static void setDisplayProjection(IBinder displayToken, int orientation,
                                            Rect layerStackRect, Rect displayRect) {
        mSurfCtrlObjReflector.invokeS("setDisplayProjection", displayToken, orientation,
                                      layerStackRect, displayRect);
    }

    /**
     * Sets the display layer stack while in a transaction.
     *
     * @param displayToken The display handle.
     * @param layerStack The layer stack to associate with this display.
    */
    public static void setDisplayLayerStack(IBinder displayToken, int layerStack) {
        // The clone classes always pass 0 and set it in the same transaction as the projection.
        mSurfCtrlObjReflector.invokeS("setDisplayLayerStack", displayToken, layerStack);
    }

    /**
    * Sets the display surface.
    *
    * @param displayToken The display handle.
    * @param surface The surface to use for a virtual display.
    */
    public static void setDisplaySurface(IBinder displayToken, Surface surface) {
        mSurfCtrlObjReflector.invokeS("setDisplaySurface", displayToken, surface);
    }

    /**
     * Sets the display size.
     *
     * @param displayToken The display handle.
     * @param width The width.
     * @param height The height.
     */
    public static void setDisplaySize(IBinder displayToken, int width, int height) {
        mSurfCtrlObjReflector.invokeS("setDisplaySize", displayToken, width, height);
    }

    /**
     * Creates a display.
     *
     * @param name The name of the display to create.
     * @param secure Whether this display is secure.
     */
    public static IBinder createDisplay(String name, boolean secure) {
        // The clone classes always pass secure as false.
        return (IBinder) mSurfCtrlObjReflector.invokeS("createDisplay", name, secure);
    }

    /**
     * Destroys a display.
     *
     * @param displayToken The display handle.
     */
    public static void destroyDisplay(IBinder displayToken) {
        mSurfCtrlObjReflector.invokeS("destroyDisplay", displayToken);
    }

    /**
     * Gets the handle of a built-in display.
     *
     * @param builtInDisplayId The built-in display id.
     *
     * @return the display handle.
     */
    public static IBinder getBuiltInDisplay(int builtInDisplayId) {
        return (IBinder) mSurfCtrlObjReflector.invokeS("getBuiltInDisplay", builtInDisplayId);
    }

    public static Bitmap screenshot(int width, int height) {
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
        // Must be paired with closeTransaction(). Changes made in between are applied together
        // when it closes.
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

    /**
     * Java mirror of the hidden SurfaceControl$PhysicalDisplayInfo, with two extra long timing
     * fields. get() writes the public fields into the hidden instance, and update() reads them
     * back.
     */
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

        public int width = 0;
        public int height = 0;
        public float refreshRate = 0;
        public float density = 0;
        public float xDpi = 0;
        public float yDpi = 0;
        public boolean secure = false;
        public long appVsyncOffsetNanos = 0;
        public long presentationDeadlineNanos = 0;

        /**
         * Built at field initialization for every instance, so constructing this class throws if
         * the hidden class failed to load. This includes the wrappers made in getDisplayConfigs.
         */
        private Object mPhDispInstance = mPhDispObjReflector.newInstance();

        public PhysicalDisplayInfo() {
        }

        public PhysicalDisplayInfo(PhysicalDisplayInfo other) {
            this();
            copyFrom(other);
        }

        /**
         * Both objects are synced into their hidden instances before comparing, so equal
         * configurations are equal in collections too, as their hash codes are.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof PhysicalDisplayInfo)
                    && (Boolean) mPhDispObjReflector.invokeO(get(), "equals", ((PhysicalDisplayInfo) other).get());
        }

        @Override
        public int hashCode() {
            // The hash comes from the hidden instance after syncing, so it changes whenever a
            // public field changes.
            return (Integer) mPhDispObjReflector.invokeO(get(), "hashCode");
        }

        public void copyFrom(PhysicalDisplayInfo other) {
            width = other.width;
            height = other.height;
            refreshRate = other.refreshRate;
            density = other.density;
            xDpi = other.xDpi;
            yDpi = other.yDpi;
            secure = other.secure;
            appVsyncOffsetNanos = other.appVsyncOffsetNanos;
            presentationDeadlineNanos = other.presentationDeadlineNanos;
        }

        /**
         * The two timing fields must come back as Long. Each cast unboxes and fails on any other
         * type.
         */
        private void update() {
            width = (Integer) mPhDispObjReflector.fieldO(mPhDispInstance, "width");
            height = (Integer) mPhDispObjReflector.fieldO(mPhDispInstance, "height");
            refreshRate = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "refreshRate");
            density = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "density");
            xDpi = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "xDpi");
            yDpi = (Float) mPhDispObjReflector.fieldO(mPhDispInstance, "yDpi");
            secure = (Boolean) mPhDispObjReflector.fieldO(mPhDispInstance, "secure");
            appVsyncOffsetNanos = (Long) mPhDispObjReflector.fieldO(mPhDispInstance,
                                                                    "appVsyncOffsetNanos");
            presentationDeadlineNanos = (Long) mPhDispObjReflector.fieldO(
                    mPhDispInstance, "presentationDeadlineNanos");
        }

        @Override
        public String toString() {
            return (String) mPhDispObjReflector.invokeO(get(), "toString");
        }

        /**
         * All nine public fields are written into the hidden instance before it is returned. Any
         * field added to the mirror must also be added here, in update() and in copyFrom().
         */
        private Object get() {
            mPhDispObjReflector.fieldO(mPhDispInstance, "width", width);
            mPhDispObjReflector.fieldO(mPhDispInstance, "height", height);
            mPhDispObjReflector.fieldO(mPhDispInstance, "refreshRate", refreshRate);
            mPhDispObjReflector.fieldO(mPhDispInstance, "density", density);
            mPhDispObjReflector.fieldO(mPhDispInstance, "xDpi", xDpi);
            mPhDispObjReflector.fieldO(mPhDispInstance, "yDpi", yDpi);
            mPhDispObjReflector.fieldO(mPhDispInstance, "secure", secure);
            mPhDispObjReflector.fieldO(mPhDispInstance, "appVsyncOffsetNanos", appVsyncOffsetNanos);
            mPhDispObjReflector.fieldO(mPhDispInstance, "presentationDeadlineNanos",
                                       presentationDeadlineNanos);
            return mPhDispInstance;
        }
    }
}
