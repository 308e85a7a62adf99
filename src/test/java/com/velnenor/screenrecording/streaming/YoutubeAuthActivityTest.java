package com.velnenor.screenrecording.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.velnenor.livestreamer.api.LiveStreamerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YoutubeAuthActivityTest {

    /** Started the way YoutubeBroadcastClient starts it. */
    private YoutubeAuthActivity startSignIn(LiveStreamerResult result) {
        Context context = RuntimeEnvironment.getApplication();
        YoutubeAuthActivity.initialize(result, null, false);
        Intent i = new Intent(context, YoutubeAuthActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        YoutubeAuthActivity activity =
                Robolectric.buildActivity(YoutubeAuthActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signsInTheDeviceAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("streamer@example.com", "com.google"));
        LiveStreamerResult result = new LiveStreamerResult();

        YoutubeAuthActivity activity = startSignIn(result);

        assertTrue(result.isOK());
        assertEquals("streamer@example.com", YoutubeAuthActivity.getAccountName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsFailureWithoutDeviceAccount() {
        LiveStreamerResult result = new LiveStreamerResult();

        YoutubeAuthActivity activity = startSignIn(result);
        Intent addAccount = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        shadowOf(activity).receiveResult(addAccount, Activity.RESULT_CANCELED, null);

        assertEquals(LiveStreamerResult.AUTHORIZATION_CANCELLED, result.getCode());
        assertTrue(activity.isFinishing());
    }
}
