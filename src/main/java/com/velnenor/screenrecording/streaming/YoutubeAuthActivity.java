package com.velnenor.screenrecording.streaming;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.velnenor.livestreamer.api.LiveStreamerResult;

/**
 * Runs a Google sign-in or sign-out, writes the outcome to the static LiveStreamerResult and wakes
 * a thread waiting on it.
 */
public class YoutubeAuthActivity extends FragmentActivity implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = "YoutubeAuthActivity";
  private static final int TASK_LOG_IN = 2001;
  private static final int TASK_LOG_OUT = 2002;
  /**
   * Static state shared by all instances. initialize() must run before the activity starts.
   */
  private static LiveStreamerResult mResult = null;
  private static int mTask = TASK_LOG_IN;
  private static Intent mRecoverableIntent = null;
  private static String mAccountName = null;

  private GoogleApiClient mClient = null;
  private static final int REQUEST_RESOLVE_ERROR = 1001;
  private static final int REQUEST_RECOVERABLE_AUTH_ERROR = 1002;
  private static final String DIALOG_ERROR = "dialog_error";
  private static final String STATE_RESOLVING_ERROR = "resolving_error";
  // Bool to track whether the app is already resolving an error
  private boolean mResolvingError = false;

  public static void initialize(LiveStreamerResult result, Intent recoverableIntent, boolean logOut) {
    mResult = result;
    mRecoverableIntent = recoverableIntent;
    mTask = ((logOut) ? TASK_LOG_OUT : TASK_LOG_IN);
  }

  public static String getAccountName() {
    return mAccountName;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mClient = new GoogleApiClient.Builder(this, this, this)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_LOGIN)
        .addScope(Plus.SCOPE_PLUS_PROFILE)
        .addScope(new Scope("https://www.googleapis.com/auth/youtube"))
        .build();

    // Restore the state where the user needs to pick an account.
    mResolvingError = (savedInstanceState != null && savedInstanceState.getBoolean(
        STATE_RESOLVING_ERROR, false));

    // initialize result as canceled
    if (mResult != null) {
      // Defaults to canceled so any exit without success reports a cancel.
      mResult.setResult(LiveStreamerResult.AUTHORIZATION_CANCELLED, "Login canceled by user");
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // skip connecting client since it already has a problem that must be solved by the user
    if (!mResolvingError) {
      if (mRecoverableIntent != null) {
        // try to solve OAuth problem and don't trigger connection to mClient as long a the error is not solved
        mResolvingError = true;
        startActivityForResult(mRecoverableIntent, REQUEST_RECOVERABLE_AUTH_ERROR);
        mRecoverableIntent = null;
      } else if (mClient != null) {
        mClient.connect();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A configuration change recreates the activity with the sign-in still running.
    if (isChangingConfigurations()) {
      return;
    }
    if (mResult != null) {
      synchronized (mResult) {
        // A waiter is released on every other destroy, including when the user backs out.
        mResult.notify();
      }
    }
    finishActivity(0);
    finish();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onConnected(Bundle bundle) {
    switch (mTask) {
      case TASK_LOG_IN:
        mAccountName = Plus.AccountApi.getAccountName(mClient);
        if (mResult != null) {
          mResult.setResult(LiveStreamerResult.SUCCESS, "Login OK");
        }
        break;

      case TASK_LOG_OUT:
        if (mClient != null) {
          Plus.AccountApi.clearDefaultAccount(mClient);
          mResult.setResult(LiveStreamerResult.SUCCESS, "Logout OK");
        }
        break;
    }
    if (mResult != null) {
      synchronized (mResult) {
        mResult.notify();
      }
    }
    finishActivity(0);
    finish();
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Failures arriving while a resolution is already running are ignored.
    if (!mResolvingError) {
      if (result.hasResolution()) {
        try {
          mResolvingError = true;
          result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
        } catch (IntentSender.SendIntentException e) {
          // There was an error with the resolution intent. Try again.
          mClient.connect();
        }
      } else {
        if (mResult != null) {
          synchronized (mResult) {
            mResult.setResult(LiveStreamerResult.CONNECTION_ERROR, "Connection failed");
            mResult.notify();
          }
        }
        finishActivity(0);
        finish();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both resolution paths are handled alike: OK reconnects, anything else reports cancel.
    if ((requestCode == REQUEST_RESOLVE_ERROR) || (requestCode == REQUEST_RECOVERABLE_AUTH_ERROR)) {
      mResolvingError = false;
      if (resultCode == RESULT_OK) {
        // Make sure the app is not already connected or attempting to connect
        if (!mClient.isConnecting() && !mClient.isConnected()) {
          mClient.connect();
        }
      } else {
        mResult.setResult(LiveStreamerResult.AUTHORIZATION_CANCELLED, "Login canceled by user");

        finishActivity(0);
        finish();

        synchronized (mResult) {
          mResult.notify();
        }
      }
    }
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Kept so a recreated activity does not start a second resolution.
    outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
  }
}
