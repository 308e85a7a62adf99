/*
 * Replaces the window session Robolectric's WindowManagerGlobal shadow creates. After the normal
 * relayout, every WindowRelayoutResult argument has its merged configuration set to the
 * application's current configuration, so each relayout reports the configuration already in
 * force.
 */
package com.velnenor.screenrecording.host;

import android.util.MergedConfiguration;
import android.view.WindowManagerGlobal;
import android.view.WindowRelayoutResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/**
 * Stand-in for the phone's window manager: like a phone's, it answers every relayout with the
 * configuration in force, as Robolectric's does with every resize. With Robolectric's alone, a
 * window's next relayout after a resize (a window showing or hiding the status bar) looked like a
 * change back to an empty configuration, and its views got onConfigurationChanged when nothing had
 * changed.
 */
@Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
public class DeviceWindowManagerGlobal extends ShadowWindowManagerGlobal {

    @Override
    protected WindowSessionDelegate createWindowSessionDelegate() {
        return new WindowSessionDelegate() {
            @Override
            protected int relayout(Object[] args) {
                // The normal relayout runs first, so its frames and other results are kept and
                // only the configuration is overwritten.
                int result = super.relayout(args);
                for (Object arg : args) {
                    if (arg instanceof WindowRelayoutResult) {
                        ((WindowRelayoutResult) arg).mergedConfiguration.setTo(new MergedConfiguration(
                                RuntimeEnvironment.getApplication().getResources().getConfiguration()));
                    }
                }
                return result;
            }
        };
    }
}
