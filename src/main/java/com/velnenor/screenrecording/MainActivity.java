/*
 * Hands recording off to ScreenRecordingService: onCreate starts the service and finishes at once,
 * so in that path this activity never shows a layout. runLocally builds the same UI inside the
 * activity instead. It creates a ScreenRecorder, a records manager, a controls view and a view
 * finder, registers listeners and loads saved settings. The ControlsMainController callbacks
 * mostly forward to the recorder. Starting plays a sound and begins recording 500 ms later;
 * stopping leads the recorder listener to report the finished record against the descriptor from
 * the last start. Fields stay null unless runLocally ran, which is why most callbacks check them
 * first.
 */
package com.velnenor.screenrecording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.velnenor.screenrecording.AlertView.AlertViewListener;
import com.velnenor.screenrecording.ControlsMainView.ControlsMainController;
import com.velnenor.screenrecording.FlyingAbsoluteLayout.RotationType;
import com.velnenor.screenrecording.ScreenRecorder.IAsyncResultListener;
import com.velnenor.screenrecording.ScreenRecorder.ScreenRecorderListener;
import com.velnenor.screenrecording.ScreenRecorder.Settings;
import com.velnenor.screenrecording.ScreenRecorder.StorageType;
import com.velnenor.screenrecording.ScreenRecorder.StreamingType;
import com.velnenor.screenrecording.streaming.AbstractBroadcastClient;
import com.velnenor.screenrecording.streaming.ChatMessage;

/**
 * Main activity of the application
 */
public class MainActivity extends Activity implements ControlsMainController {

    /**
     * Name of the private SharedPreferences file that saveSettings and loadSettings both open; it
     * is public, so code outside this class can reach the same store.
     */
    public static final String STORAGE_NAME = "com.velnenor.screenrecording";
    private static final String TAG = "ScreenRecording";

    private ScreenRecorder mRecorder = null;
    private ControlsMainView mControlsView = null;
    private ViewFinderView mViewFinder = null;
    private GlobalScreenRecordsManager mScreenRecMgr = null;

    private MediaActionSound mCameraSound;
    /**
     * Replaced on every recording start; doNotifyUIScreenRecordComplete reads it, so a completion
     * is always reported against the most recent start.
     */
    private VideoFileDescriptor mVFileDescriptor = null;

    /**
     * Bound to the main looper in runLocally; while it is null, delayed starts, completion notices
     * and control visibility changes are silently skipped.
     */
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set here; the service does the visible work.
        runService();
    }

    private void runService() {

        Intent intent = new Intent(MainActivity.this, ScreenRecordingService.class);
        startService(intent);
        // The activity closes right after the start request, and a started service keeps running
        // on its own.
        finish();

    }

    /**
     * Builds the in-activity UI. Recorder, manager and views must exist before loadSettings,
     * because loadSettings skips any component that is still null.
     */
    @SuppressWarnings("unused")
    private void runLocally() {
        setContentView(R.layout.activity_main);

        // Runnables posted here run on the UI thread, whichever thread calls hideControlsView,
        // makeControlsVisible or doStartRecording.
        mHandler = new Handler(getMainLooper());

        mRecorder = new ScreenRecorder(this, this);
        mScreenRecMgr = new GlobalScreenRecordsManager(this);

        mControlsView = new ControlsMainView(this, this, null);
        mCameraSound = new MediaActionSound();
        mCameraSound.load(MediaActionSound.START_VIDEO_RECORDING);
        // Both this activity's listener and the controls view receive recorder events.
        mRecorder.addListener(mRecorderListener);
        mRecorder.addListener(mControlsView);

        mViewFinder = new ViewFinderView(this);
        mControlsView.setRotationType(RotationType.POSITION_BOUNDS_PROPORTIONALLY);
        mViewFinder.setRotationType(RotationType.POSITION_LEFT_TOP_PROPORTIONALLY);

        loadSettings();

        // The view finder is attached next to the controls and then hidden, so showViewFinder and
        // hideViewFinder only need to flip its visibility.
        mViewFinder.showOnScreen(mControlsView, false);
        
        mViewFinder.setVisibility(View.INVISIBLE);
        mControlsView.showOnScreen();
    }

    @Override
    public void showNotificationArea() {
        
    }

    @Override
    public void hideNotificationArea() {
       
    }

    /**
     * Returns true even when no view finder exists; showViewFinder behaves the same way.
     */
    @Override
    public boolean hideViewFinder() {
        boolean res = true;
        if (mViewFinder != null) {
            mViewFinder.setVisibility(View.INVISIBLE);
        }
        return res;
    }

    @Override
    public boolean showViewFinder() {
        boolean res = true;
        if (mViewFinder != null) {
            mViewFinder.setVisibility(View.VISIBLE);
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The recorder is told about the rotation before the preview is resized; this call needs
        // mRecorder to be set.
        mRecorder.onDeviceRotation();
        if (mViewFinder != null && mViewFinder.isInPreview()) {
            // Preview dimensions swap with orientation: portrait gives 240x320 and landscape gives
            // 320x240.
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (!isLandscape) {
                mViewFinder.setPreviewSize(240, 320);
            } else {
                mViewFinder.setPreviewSize(320, 240);
            }
        }
    }

    /**
     * Since the "real" stopping routines are approximately the same ,but called for different UI
     * tasks, this wrapper was created.
     */
    private void doStopRecordingWrk() {
        mRecorder.stop();
    }

    private void doStartRecordingWork() {
        // A fresh descriptor is generated for each start and overwrites the previous one.
        mVFileDescriptor = mScreenRecMgr.generateVideoFileDescriptor();
        mRecorder.start(mVFileDescriptor);
    }

    @Override
    public boolean doStartRecording() {
        if (mCameraSound != null) {
            // The start sound plays at once, but recording begins 500 ms later. Without a handler
            // the sound plays, recording never starts, and the method still returns true.
            mCameraSound.play(MediaActionSound.START_VIDEO_RECORDING);
        }
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doStartRecordingWork();
                }
            }, 500L);
        }
        return true;
    }

    @Override
    public boolean doStopRecording() {
        doStopRecordingWrk();
        return true;
    }

    @Override
    public boolean doStopRecordingAndQuit() {
        // Performs the same stop as doStopRecording; nothing in this method finishes the activity.
        doStopRecordingWrk();
        return true;
    }

    private void doNotifyUIScreenRecordComplete(int errorCode, final Bitmap screenShot) {
        // Reports only when a recording was started from this activity. errorCode is not passed
        // on, and the completion runnable is empty.
        if (mScreenRecMgr != null && mVFileDescriptor != null) {
            mScreenRecMgr.notifyUIScreenRecordComplete(
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, screenShot, mVFileDescriptor);
        }
    }

    @Override
    public void quit() {
        // Settings are written before finishAffinity tears the activity down.
        saveSettings();
        // After this function the Activity will get premature destroying very soon.
        finishAffinity();
    }

    @Override
    public Settings getRecorderSettings() {
        // Null when no recorder exists.
        Settings res = null;
        if (mRecorder != null) {
            res = mRecorder.getSettings();
        }
        return res;
    }

    @Override
    public void saveSettings() {
        // Each component writes its own values into the one shared preferences file.
        SharedPreferences prefs = getSharedPreferences(MainActivity.STORAGE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (mRecorder != null) {
                mRecorder.saveSettings(prefs);
            }
            if (mViewFinder != null) {
                mViewFinder.saveSettings(prefs);
            }
            if (mControlsView != null) {
                mControlsView.saveSettings(prefs);
            }
        }
    }

    @Override
    public void loadSettings() {
        // Components load in the same order saveSettings writes them: recorder, then view finder,
        // then controls.
        SharedPreferences prefs = getSharedPreferences(MainActivity.STORAGE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (mRecorder != null) {
                mRecorder.loadSettings(prefs);
            }
            if (mViewFinder != null) {
                mViewFinder.loadSettings(prefs);
            }
            if (mControlsView != null) {
                mControlsView.loadSettings(prefs);
            }
        }
    }

    @Override
    public void showViewFinderControls(boolean show) {
        if (mViewFinder != null) {
            mViewFinder.showControls(show);
        }
    }

    @Override
    public boolean hideControlsView() {
        if (mHandler != null) {
            // Visibility changes go through the UI handler. The method returns true even when no
            // handler exists and nothing gets hidden.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mControlsView != null) {
                        mControlsView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void makeControlsVisible() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mControlsView != null) {
                        mControlsView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public boolean mute(boolean isMute) {
        if (mRecorder != null) {
            mRecorder.mute(isMute);
        }
        return true;
    }

    @Override
    public StreamingType getStreamingType() {
        // Null when no recorder exists; otherwise the value comes from the recorder's current
        // settings.
        return mRecorder != null ? mRecorder.getSettings().getStreamingType() : null;
    }

    @Override
    public void setStreamingType(StreamingType type) {
        if (mRecorder != null) {
            mRecorder.getSettings().setStreamingType(type);
        }
    }

    @Override
    public StorageType getStorageType() {
        return mRecorder != null ? mRecorder.getSettings().getStorageType() : null;
    }

    @Override
    public void setStorageType(StorageType type) {
        if (mRecorder != null) {
            mRecorder.getSettings().setStorageType(type);
        }
    }

    @Override
    public void showAlertOk(int titleResId, int messageResId, int iconResId,
            AlertViewListener alertListener) {

    }

    @Override
    public void showAlertYesNo(int titleResId, int messageResId, int iconResId,
            AlertViewListener alertListener) {

    }

    @Override
    public void showAlertOkCancel(int titleResId, int messageResId, int iconResId,
            AlertViewListener alertListener) {

    }

    /**
     * Registered in runLocally; of all the callbacks, only onRecordingStopped acts.
     */
    ScreenRecorderListener mRecorderListener = new ScreenRecorderListener() {

        @Override
        public void onRecordingStopped(final int errorCode, final Bitmap screenShot) {
            if (mCameraSound != null) {
                // The stop sound plays immediately, and the completion notice follows 500 ms later
                // on the UI handler.
                mCameraSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
            }
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doNotifyUIScreenRecordComplete(errorCode, screenShot);
                    }
                }, 500L);
            }
        }

        @Override
        public void onRecordingStarted() {
        }

        @Override
        public void onRecordingResumed() {
        }

        @Override
        public void onRecordingPaused() {
        }

        @Override
        public void onRecordingError(int errorCode) {
        }

        @Override
        public void onRecordingWarning(int errorCode) {
        }

        @Override
        public void onRecordingPausing() {
        }

        @Override
        public void onRecordingResuming() {
        }

        @Override
        public void onChatMessage(ChatMessage msg) {
        }
    };
    
    @Override
    public boolean doPauseRecording() {
        // Pause and resume call the recorder without a null check, so they need runLocally to have
        // run.
        mRecorder.pause();
        return true;
    }

    @Override
    public boolean doResumeRecording() {
        mRecorder.resume();
        return true;
    }

    @Override
    public Handler getUiHandler() {
        // Null unless runLocally ran.
        return mHandler;
    }

    @Override
    public int getStreamViewersCount() {
        // Gives 0 when no recorder exists.
        int res = 0;
        if (mRecorder != null) {
            res = mRecorder.getStreamViewersCount();
        }
        return res;
    }

    @Override
    public void doCreateBroadcastSession(StreamingType type,
            IAsyncResultListener resultCallback) {
        // Like the other streaming calls below, this forwards straight to the recorder, whose
        // result arrives through resultCallback. It needs mRecorder to be set.
        mRecorder.createBroadcastSession(type, resultCallback);
    }

    @Override
    public void doAuthorize(StreamingType type, IAsyncResultListener resultCallback) {
        mRecorder.authorize(type, resultCallback);
    }

    @Override
    public void doLogout(StreamingType type, IAsyncResultListener resultCallback) {
        mRecorder.logout(type, resultCallback);
    }

    @Override
    public String getStreamingShareUrl() {
        return mRecorder.getStreamingShareUrl();
    }

    @Override
    public String getStreamingShareTitle() {
        return mRecorder.getStreamingTitle();
    }

    @Override
    public void doSetStreamPrivacy(int privacy, IAsyncResultListener resultCallback) {
        mRecorder.setStreamPrivacy(privacy, resultCallback);
    }

    @Override
    public void doSetBroadcastTitle(String broadcastTitle, IAsyncResultListener resultCallback) {
        mRecorder.setBroadcastTitle(broadcastTitle, resultCallback);
    }

    @Override
    public void setNotificationText(String text) {
        
    }

    @Override
    public void doSetVideoQualityProfileId(int profileId, IAsyncResultListener resultCallback) {
        mRecorder.setVideoQualityProfileId(profileId, resultCallback);
    }

    @Override
    public void doCloseBroadcastSessions(IAsyncResultListener resultCallback) {
        mRecorder.closeBroadcastSessions(resultCallback);
    }

    @Override
    public AbstractBroadcastClient.PublishingState getPublishingState() {
        return mRecorder.getPublishingState();
    }
}
