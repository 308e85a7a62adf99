/*
 * Checks the two guards in GaGtmUtils.pushEvent. With no container holder, or with the GA setting
 * read as off, an event must not reach the data layer; with both in place, it must.
 * readAndSetGaEnabled runs after every setting change, because pushEvent goes by the value that
 * call stored and not by the setting itself.
 */
package com.velnenor.gagtmhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.screenrecording.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaGtmUtilsTest {

    /**
     * Loads the container from the bundled default resource and captures the holder in the result
     * callback; the one-element array lets the lambda write it. It returns holder[0] as soon as
     * setResultCallback returns, which is null if the callback has not run by then.
     * Package-private so GaGtmSubscriberTest can share it.
     */
    static ContainerHolder loadContainer(Context context) {
        final ContainerHolder[] holder = new ContainerHolder[1];
        TagManager.getInstance(context)
                .loadContainerPreferNonDefault("GTM-XXXXXXX", R.raw.gtm_default_container)
                .setResultCallback(h -> holder[0] = h, 0, TimeUnit.MILLISECONDS);
        return holder[0];
    }

    @Test
    public void pushEventIsNoOpWithoutContainerOrWhileGaOff() {
        Context context = RuntimeEnvironment.getApplication();
        DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

        Settings.System.putInt(context.getContentResolver(), GaGtmUtils.GA_SETTING, 1);
        GaGtmUtils.readAndSetGaEnabled(context);
        GaGtmUtils.setContainerHolder(null);
        // Each case pushes a distinct action, so a value left over from an earlier push cannot
        // satisfy the assertion.
        GaGtmUtils.pushEvent(context, "local", "1920x1080", "recording", "no_container", "", "5");
        assertNotEquals("no_container", dataLayer.get("eventAction"));

        GaGtmUtils.setContainerHolder(loadContainer(context));
        Settings.System.putInt(context.getContentResolver(), GaGtmUtils.GA_SETTING, 0);
        GaGtmUtils.readAndSetGaEnabled(context);
        GaGtmUtils.pushEvent(context, "local", "1920x1080", "recording", "ga_off", "", "5");
        assertNotEquals("ga_off", dataLayer.get("eventAction"));

        Settings.System.putInt(context.getContentResolver(), GaGtmUtils.GA_SETTING, 1);
        GaGtmUtils.readAndSetGaEnabled(context);
        // Only with a container and GA on does the action reach the data layer.
        GaGtmUtils.pushEvent(context, "local", "1920x1080", "recording", "completed", "", "5");
        assertEquals("completed", dataLayer.get("eventAction"));
    }
}
