/*
 * Checks that a GaGtmSubscriber follows changes to the GA system setting until it is unsubscribed.
 * Setup loads a container and starts with the setting off. After the setting is turned on and the
 * main looper idled, a pushed event must reach the data layer. After unsubscribing, turning the
 * setting off must go unnoticed, so the next event still lands.
 */
package com.velnenor.gagtmhelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GaGtmSubscriberTest {

    @Test
    public void followsSettingChangesUntilUnsubscribed() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
        // Reuses the loader from GaGtmUtilsTest, so pushEvent has a container.
        GaGtmUtils.setContainerHolder(GaGtmUtilsTest.loadContainer(context));
        Settings.System.putInt(resolver, GaGtmUtils.GA_SETTING, 0);
        GaGtmUtils.readAndSetGaEnabled(context);
        GaGtmSubscriber subscriber = new GaGtmSubscriber(context);

        Settings.System.putInt(resolver, GaGtmUtils.GA_SETTING, 1);
        // Runs what the setting change posted to the main looper, so the subscriber has reacted
        // before the push.
        shadowOf(Looper.getMainLooper()).idle();
        GaGtmUtils.pushEvent(context, "ui_action", "button_press", "switched_on", "0");
        assertEquals("switched_on", dataLayer.get("eventLabel"));

        subscriber.unsubscribeGaSettingChanges();
        Settings.System.putInt(resolver, GaGtmUtils.GA_SETTING, 0);
        shadowOf(Looper.getMainLooper()).idle();
        GaGtmUtils.pushEvent(context, "ui_action", "button_press", "unsubscribed", "0");
        // Had the subscriber still been listening, GA would now be off and this label would not
        // arrive.
        assertEquals("unsubscribed", dataLayer.get("eventLabel"));
    }
}
