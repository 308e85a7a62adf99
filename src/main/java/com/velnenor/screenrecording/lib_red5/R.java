package com.velnenor.screenrecording.lib_red5;

/**
 * Application constant definitions.
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f08000b;
    }
}
