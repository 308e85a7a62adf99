package com.velnenor.gagtmhelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * GA on/off state and the pushes to the Tag Manager data layer. Every push is dropped while GA is
 * off or no container has been loaded.
 */
public class GaGtmUtils {
    private static final String TAG = "GaGtmUtils";

    /**
     * The system setting that holds the user's GA choice: 1 allows GA, anything else or no value
     * means off.
     */
    static final String GA_SETTING = "ga_enabled";

    private static volatile boolean mGaEnabled = false;
    private static volatile ContainerHolder mContainerHolder = null;
    /**
     * Sent with events that name no recording type or resolution; taken from the container.
     */
    private static volatile String mDefaultRecType = "";
    private static volatile String mDefaultResolution = "";

    private GaGtmUtils() {
    }

    public static boolean isSomcGaEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), GA_SETTING, 0) == 1;
    }

    public static void readAndSetGaEnabled(Context context) {
        mGaEnabled = isSomcGaEnabled(context);
        GaGtmLog.d(TAG, "GA enabled: " + mGaEnabled);
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        mContainerHolder = containerHolder;
    }

    public static void pushStartSession(Context context) {
        push(context, DataLayer.mapOf("event", "startSession"));
    }

    /**
     * Pushes the app version, which every tag can read.
     */
    public static void pushInitDefaultsToDataLayer(Context context) {
        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GaGtmLog.e(TAG, "No package info: " + e);
        }
        push(context, DataLayer.mapOf("appVersion", version));
    }

    /**
     * Takes the default recording type and resolution from the loaded container.
     */
    public static void setContainerDefaults(Context context) {
        ContainerHolder holder = mContainerHolder;
        if (holder != null) {
            mDefaultRecType = holder.getContainer().getString("recType");
            mDefaultResolution = holder.getContainer().getString("resolution");
        }
    }

    public static void pushEvent(Context context, String category, String action, String label,
            String value) {
        pushEvent(context, mDefaultRecType, mDefaultResolution, category, action, label, value);
    }

    public static void pushEvent(Context context, String recType, String resolution,
            String category, String action, String label, String value) {
        push(context, DataLayer.mapOf("event", "gaEvent", "recType", recType,
                "resolution", resolution, "eventCategory", category, "eventAction", action,
                "eventLabel", label, "eventValue", value));
    }

    static void pushException(Context context, String description) {
        push(context, DataLayer.mapOf("event", "exception", "exceptionDescription", description,
                "exceptionFatal", true));
    }

    private static void push(Context context, Map<String, Object> update) {
        if (!mGaEnabled || mContainerHolder == null) {
            return;
        }
        GaGtmLog.d(TAG, "push " + update);
        TagManager.getInstance(context).getDataLayer().push(update);
    }
}
