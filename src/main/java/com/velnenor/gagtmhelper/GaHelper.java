package com.velnenor.gagtmhelper;

import android.app.ActivityManager;
import android.content.Context;

/**
 * GaHelper contains any helper classes for Google Analytics.
 */
public class GaHelper {

    public final static String GTM_CONTAINER_ID = "GTM-5V3VFD";
    public final static long GTM_LOAD_TIMEOUT_MILLISECONDS = 0L;

    // GA: Top-level event categories
    public static enum EventCategory {
        /**
         * The string given to each constant is what toString returns and what gets sent as the
         * event category. Renaming a constant leaves the tracked value alone, but editing the
         * string changes it.
         */
        UI_ACTION("ui_action"),
        RECORDING("recording"),
        GAMEPLAY("gameplay");

        private final String name;

        private EventCategory(String name) {
            this.name = name;
        }

        /**
         * Compares against the tracked string, not the constant name. A null argument gives false
         * instead of throwing.
         */
        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        @Override
        public String toString() {
           return this.name;
        }
    }

    // GA: Event actions
    public static enum EventAction {
        /**
         * As with EventCategory, the string is the value that is sent, through toString.
         */
        COMPLETED("completed"),
        PAUSED("paused"),
        BUTTON_PRESS("button_press");

        private final String name;

        private EventAction(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        @Override
        public String toString() {
           return this.name;
        }
    }

    // GA: Custom definition for recording type
    public static enum CustDefRecordingType {
        /**
         * Sent as the recording type only through the overload that also takes a resolution.
         */
        LOCAL("local"),
        TWITCH("twitch"),
        YOUTUBE("youtube");

        private final String name;

        private CustDefRecordingType(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        @Override
        public String toString() {
           return this.name;
        }
    }

    /**
     * Check if tracking is enabled or not.
     */
    public static boolean trackingOn() {
        // Tracking is off while the platform reports a monkey test run, so automated UI stress
        // runs send no events.
        boolean monkeyMode = ActivityManager.isUserAMonkey();
        return !monkeyMode;
    }

    /**
     * Push an event as a pre-formatted object.
     *
     * @param context context passed on to GaGtmUtils.
     * @param recType recording type (local, youtube etc.)
     * @param resolution recording resolution
     * @param categoryEnum category enum
     * @param actionEnum action enum
     * @param label an optional value for the event
     * @param value an optional long value for the event
     */
    public static void trackEvent(Context context,
                                  CustDefRecordingType recType,
                                  String resolution,
                                  EventCategory categoryEnum,
                                  EventAction actionEnum,
                                  String label, long value) {
        // A null enum throws NullPointerException here, because toString is called before the
        // tracking check.
        trackEvent(context,
                   recType.toString(), resolution,
                   categoryEnum.toString(), actionEnum.toString(),
                   label, value);
    }

    /**
     * Push an event as a pre-formatted object.
     *
     * @param context context passed on to GaGtmUtils.
     * @param categoryEnum category enum
     * @param actionEnum action enum
     * @param label an optional value for the event
     * @param value an optional long value for the event
     */
    public static void trackEvent(Context context,
                                  EventCategory categoryEnum,
                                  EventAction actionEnum,
                                  String label, long value) {
        trackEvent(context,
                   categoryEnum.toString(), actionEnum.toString(),
                   label, value);
    }

    /**
     * Push an event as a pre-formatted object.
     *
     * @param context context passed on to GaGtmUtils.
     * @param category category
     * @param action action
     * @param label an optional value for the event
     * @param value an optional long value for the event
     */
    public static synchronized void trackEvent(Context context,
                                               String category,
                                               String action,
                                               String label,
                                               long value) {
        // This overload is synchronized on the GaHelper class, so pushes through it are
        // serialized, unlike the private overload. The long is sent as its decimal string, e.g.
        // 1080 becomes "1080".
        if (trackingOn()) {
            GaGtmUtils.pushEvent(context, category, action, label, Long.valueOf(value).toString());
        }
    }

    /**
     * Push an event as a pre-formatted object.
     *
     * @param context context passed on to GaGtmUtils.
     * @param recType recording type
     * @param resolution recording resolution
     * @param category category
     * @param action action
     * @param label an optional value for the event
     * @param value an optional long value for the event
     */
    private static void trackEvent(Context context,
                                   String recType, String resolution,
                                   String category, String action,
                                   String label, long value) {
        // Events are dropped, not queued, while tracking is off.
        if (trackingOn()) {
            GaGtmUtils.pushEvent(context, recType, resolution,
                                 category, action,
                                 label, Long.valueOf(value).toString());
        }
    }

}
