/*
 * Runs YoutubeAuthActivity under Robolectric, with the outcome steered by adding a com.google
 * account to the shadow AccountManager or leaving it out. Each test passes a fresh
 * LiveStreamerResult to YoutubeAuthActivity.initialize before building the activity. It then
 * checks the code the activity puts in that result, the account name it reports and that the
 * activity finishes. Without an account, the activity is expected to open the add-account screen
 * for a result, which the tests answer through the activity's shadow. The last test also keeps a
 * second thread in result.wait() across a recreation and expects it to wake with SUCCESS.
 */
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
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class YoutubeAuthActivityTest {

    /** Started the way YoutubeBroadcastClient starts it. */
    private ActivityController<YoutubeAuthActivity> startSignIn(LiveStreamerResult result) {
        Context context = RuntimeEnvironment.getApplication();
        YoutubeAuthActivity.initialize(result, null, false);
        Intent i = new Intent(context, YoutubeAuthActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<YoutubeAuthActivity> controller =
                Robolectric.buildActivity(YoutubeAuthActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void signsInTheDeviceAccount() {
        // The account is added before the activity starts, so it is already on the device when
        // sign-in runs.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("streamer@example.com", "com.google"));
        LiveStreamerResult result = new LiveStreamerResult();

        YoutubeAuthActivity activity = startSignIn(result).get();

        assertTrue(result.isOK());
        assertEquals("streamer@example.com", YoutubeAuthActivity.getAccountName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsFailureWithoutDeviceAccount() {
        LiveStreamerResult result = new LiveStreamerResult();

        YoutubeAuthActivity activity = startSignIn(result).get();
        // With no account, the activity must have launched the add-account screen for a result;
        // its intent is taken here and answered below with RESULT_CANCELED.
        Intent addAccount = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        shadowOf(activity).receiveResult(addAccount, Activity.RESULT_CANCELED, null);

        assertEquals(LiveStreamerResult.AUTHORIZATION_CANCELLED, result.getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsTheWaiterThroughARotation() throws Exception {
        LiveStreamerResult result = new LiveStreamerResult();
        ActivityController<YoutubeAuthActivity> controller = startSignIn(result);
        Intent addAccount = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Stays -1 unless the waiter wakes and records the code, so a waiter that is never woken
        // fails the final assertion instead of passing.
        int[] woken = {-1};
        CountDownLatch waiting = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            synchronized (result) {
                // Counting down inside the monitor means the empty synchronized block below can
                // enter only after wait() has released it, so no later notify can be missed.
                waiting.countDown();
                try {
                    result.wait();
                } catch (InterruptedException e) {
                    return;
                }
                woken[0] = result.getCode();
            }
        });
        waiter.start();
        waiting.await();
        synchronized (result) {
            // the waiter has let go of the lock inside wait()
        }

        // Recreates the activity, as a rotation does, while the add-account request is still open;
        // the new instance must be the one that wakes the waiter.
        controller.recreate();
        // The account appears only after the recreation and before RESULT_OK comes back, so it is
        // found when the new instance handles that result.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("streamer@example.com", "com.google"));
        shadowOf(controller.get()).receiveResult(addAccount, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 10 s, so a missed notify fails the assertion below instead of hanging the
        // test.
        waiter.join(10000);

        assertEquals(LiveStreamerResult.SUCCESS, woken[0]);
    }
}
