package com.velnenor.screenrecording;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.display.encoding.AudioRecordWrapper;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.gagtmhelper.GaHelper;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.AlertView.AlertViewListener;
import com.velnenor.screenrecording.DisclaimerView.DisclaimerViewListener;
import com.velnenor.screenrecording.FlyingAbsoluteLayout.RotationType;
import com.velnenor.screenrecording.ScreenRecorder.IAsyncResultListener;
import com.velnenor.screenrecording.ScreenRecorder.ScreenRecorderListener;
import com.velnenor.screenrecording.ScreenRecorder.Settings;
import com.velnenor.screenrecording.ScreenRecorder.StorageType;
import com.velnenor.screenrecording.ScreenRecorder.StreamingType;
import com.velnenor.screenrecording.streaming.AbstractBroadcastClient.PublishingState;
import com.velnenor.screenrecording.streaming.ChatMessage;
import com.velnenor.screenrecording.streaming.NbufferPoolAllocator;
import com.velnenor.screenrecording.streaming.TwitchBroadcastClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Service that handles all business logic: recording of the screen and saving to file
 */
public class ScreenRecordingService extends Service implements ControlsMainView.ControlsMainController {
    public static final boolean DEMO_ITSELF = false;

    /**
     * Set to the running service in onCreate and returned by getSharedContext; it is null before
     * the first onCreate.
     */
    private static Context SHARED_CONTEXT = null;
    
    private static final String TAG = "ScreenRecordingService";

    /**
     * Intent extra keys read only by onStartCommand, and only on userdebug or eng builds; the time
     * limit is a long in milliseconds, with -1 used when the extra is absent.
     */
    private static final String INTENT_EXTRA_IGNORE_SCREENLOCK = "ignore_screen_lock";
    private static final String INTENT_EXTRA_TIME_LIMIT_MS = "time_limit";

    /**
     * Preference key in the STORAGE_NAME file for whether the disclaimer appears on start; a
     * missing key reads as true.
     */
    private static final String PREF_NAME_SHOW_DISCLAIMER = "general.show_disclaimer";
    /**
     * Name of the private SharedPreferences file in which this service, the recorder, the
     * viewfinder and the controls view all keep their settings.
     */
    public static final String STORAGE_NAME = "com.velnenor.screenrecording";

    /** Notification ID to be shown */
    private static final int NOTIFY_ID = 3420;

    /** Below this limit the applications tries to stop recording and shows the alert,
     * because there is no enough free space on device */
    private static final int LOWER_SYSTEM_FREE_SPACE_LIMIT = 100 * 1024 * 1024;

    /** Maximal interval in seconds to check available system storage memory while recording.
     * The close this limits to LOWER_SYSTEM_FREE_SPACE_LIMIT the more often checks are performed */
    private static final int MAX_STORAGE_CHECK_INTERVAL_SEC = 60;

    /** Minimal expected video length used to estimate mim available free space  */
    private static final int MIN_VIDEO_LEN_SEC = 10;

    // MINA buffers are allocated as direct buffers from a pooled allocator.
    static {
        // Runs once when the class loads, before any instance exists; both settings are static in
        // MINA, so they apply to every later IoBuffer allocation in the process.
        IoBuffer.setUseDirectBuffer(true);
        IoBuffer.setAllocator(new NbufferPoolAllocator());
    }
    
    // internal attributes
    //
    
    /** Screen recorder object. */
    private ScreenRecorder mRecorder = null;
    
    /** Main user interface: ScreenRecorder controls to show on screen */
    private ControlsMainView mControlsView = null;
    
    /** Middle user interface: the viewfinder animation that appears temporarily
     *  while recording starts for some seconds reflect the area of the screen will be recorded. */
    private ViewFinderView mViewFinder = null;
    
    /** Aux UI: Notification Area bar */
    private NotificationArea mNotificationArea = null;

    /** Screen Record audio/vido files repository manager */
    private GlobalScreenRecordsManager mScreenRecMgr = null;

    /** Recording result file descriptor */
    private VideoFileDescriptor mVFileDescriptor = null;
 
    /** Stores whether user has previously chosen the disclaimer dialog should not appear against */
    private boolean mShowDisclaimer = true;
    
    /**
     * Set by hideControlsView only when it also hid a viewfinder that was in preview, and cleared
     * by makeControlsVisible after showing that viewfinder again, so a viewfinder that was not
     * showing is never revealed.
     */
    private boolean mShowViewFinderWithControlsView = false;
    
    /** parameter set on startup indicating that pause/stop recording
     * should not be executed when Screen Lock or Phone Call of any state events detected */
    private boolean mParamIgnoreScrLock = false;

    /** handler used to post events to Main thread */
    private Handler mHandler = null;
    
    /**
     * Calls rotateContolsIfNeeded on every sensor orientation change; enabled in onCreate,
     * disabled and dropped in onDestroy.
     */
    private OrientationEventListener mOrientationListener = null;
    
    /** System Events receiver */
    private BroadcastReceiver mSystemEventsBcastReceiver = null;
    
    /** shutter sound player */
    private MediaActionSound mCameraSound = null;

    /**
     * Rebuilt by each setNotificationText call; the most recently built notification is the one
     * passed to startForeground.
     */
    private Notification.Builder mNotificationBuilder;
    
    /** storage space free check thread */
    private volatile Thread mStorageSpaceCheckThread = null;

    /** Used to get information of sensors events and values */
    private SensorManager mSensorManager = null;
    
    /** previous detected rotation */
    private int mDisplayRotation;

    // private static signals error has to be reported to user
    private boolean mIsErrorReported = false;
    /**
     * False until the first onStartCommand; after that, further start commands only restore the
     * controls when they are not shown.
     */
    private boolean mHasCommandStarted = false;
    /**
     * Created in onCreate from the application context and unsubscribed inside quit before
     * stopSelf.
     */
    private GaGtmSubscriber mGaGtmSubscriber;

    /**
     * Shows at most one alert until mIsErrorReported is cleared again, which doStartRecordingWork
     * does at each new start. Audio codes share the microphone-busy text; the two live-permission
     * codes ask the controls view to prompt for live sharing only when the streaming type is
     * YOUTUBE and show no alert otherwise; a code matching no case gets a generic alert worded for
     * local recording or for streaming. The flag is set even when no alert appeared.
     */
    public void reportError(int errorCode) {
        if (mIsErrorReported == false) {
            // Stays true only when none of the cases below matches the code, which selects the
            // generic message.
            boolean isGenericError = true;
            switch (errorCode) {
                case AudioRecordWrapper.ERR_AUDIO_GENERIC_ERROR:
                case AudioRecordWrapper.ERR_AUDIO_UNABLE_TO_START_RECORDER:
                case AudioRecordWrapper.ERR_AUDIO_UNABLE_TO_ENCODE_DATA:
                case AudioRecordWrapper.ERR_AUDIO_ILLEGAL_STATE:
                case AudioRecordWrapper.ERR_AUDIO_ENCRYPTION_FAILS:
                    // All five audio recorder codes share this one message.
                    showAlertOk(R.string.recording_erorr_title, R.string.recording_error_microphone_busy_msg,
                            android.R.drawable.ic_dialog_alert, null);
                    isGenericError = false;
                    break;
                case LiveStreamerResult.ERROR_ACCESS_DENIED:
                    showAlertOk(R.string.recording_erorr_title, R.string.recording_error_access_denied,
                            android.R.drawable.ic_dialog_alert, null);
                    isGenericError = false;
                    break;
                // No alert is shown for these codes; for streaming types other than YOUTUBE they
                // only set the reported flag.
                case LiveStreamerResult.LIVE_STREAMING_NOT_ENABLED:
                case LiveStreamerResult.INSUFFICIENT_LIVE_PERMISSIONS:
                    if (getStreamingType() == StreamingType.YOUTUBE) {
                        mControlsView.askUserToEnableLiveSharingYoutube(false);
                    }
                    isGenericError = false;
                    break;
                case TwitchBroadcastClient.ERR_CANT_RESUME_NOT_A_TWITCH_GAME:
                    showAlertOk(R.string.streaming_started_in_paused_title, R.string.front_app_is_not_a_twitch_game,
                            android.R.drawable.ic_dialog_info, null);
                    isGenericError = false;
                    break;
                case TwitchBroadcastClient.ERR_CANT_START_NOT_A_TWITCH_GAME:
                    showAlertOk(R.string.streaming_started_in_paused_title, R.string.front_app_is_not_a_twitch_game,
                            android.R.drawable.ic_dialog_info, null);
                    isGenericError = false;
                    break;

            }
            // The wording follows the recorder's current storage type, so a code raised while
            // streaming gets the streaming title and message.
            if (isGenericError) {
	            if (mRecorder.getStorageType() == StorageType.LOCAL) {
	                showAlertOk(R.string.recording_erorr_title, R.string.recording_erorr_generic_msg,
	                        android.R.drawable.ic_dialog_alert, null);
	            }
	            else {
	                showAlertOk(R.string.streaming_erorr_title, R.string.streaming_erorr_generic_msg,
	                        android.R.drawable.ic_dialog_alert, null);
	                
	            }
            }
            // Set on every path, so later errors of the same recording stay silent;
            // onRecordingWarning saves and restores this flag to show its warnings anyway.
            mIsErrorReported = true;
        }
    }

    /**
     * ScreenRecorder status changes listener
     */
    private ScreenRecorderListener mRecorderListener = new ScreenRecorderListener() {

        // Each start launches a new checker; assigning the new thread to the field makes any
        // earlier checker exit when it next wakes.
        @Override
        public void onRecordingStarted() {
            startStorageSpaceCheckThread();
        }
        
        // Pause and resume transitions need no work in the service; the controls view, registered
        // as a second listener in onCreate, gets the same callbacks.
        @Override
        public void onRecordingPausing() {
        }

        @Override
        public void onRecordingPaused() {
        }
        
        @Override
        public void onRecordingResuming() {
        }
        
        @Override
        public void onRecordingResumed() {
        }
        
        // Posts to the main handler because views may only change on the main thread; when
        // mHandler is null the warning is dropped.
        @Override
        public void onRecordingWarning(final int errorCode) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ERR_SUCCESS carries no warning and is ignored.
                        if (errorCode != ScreenRecorder.ERR_SUCCESS) {
                            // warnings are always shown, the reported flag is restored afterwards
                            boolean isReported = mIsErrorReported;
                            mIsErrorReported = false;
                            reportError(errorCode);
                            mIsErrorReported = isReported;
                        }
                    }
                });
            }
        }

        // Reports the code, subject to the once-per-recording flag, then stops the recorder on the
        // main thread; the stop runs even when the code is ERR_SUCCESS.
        @Override
        public void onRecordingError(final int errorCode) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != ScreenRecorder.ERR_SUCCESS) {
                            reportError(errorCode);
                        }
                        doStopRecordingWrk();
                    }
                });
            }
        }
        
        // On success the stop sound plays at once and the completion notice waits 500 ms behind
        // it; on failure only the error is reported and no completion notice is posted. The
        // screenshot is handed on unchanged to the records manager.
        @Override
        public void onRecordingStopped(final int errorCode, final Bitmap screenShot) {
            if ( errorCode == ScreenRecorder.ERR_SUCCESS) {
                if (mCameraSound != null) {
                    mCameraSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                }
                
                if (mHandler != null) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNotifyUIScreenRecordComplete(screenShot);
                        }
                    }, 500); //wait rec sound finished

                }
            }
            else {
            	if (mHandler != null) {
            		mHandler.post(new Runnable() {
            			@Override
            			public void run() {
            			    reportError(errorCode);
            			}
            		});
            	}
            }
        }

        // Chat messages from a broadcast are not handled by the service.
        @Override
        public void onChatMessage(ChatMessage message) {
        }
        
    };

    /**
     * When a phone call received, pause or stop the screen recording if it is in progress
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        // RINGING falls through to OFFHOOK, so both a ringing and an active call stop a local
        // recording or pause a stream; IDLE and other states do nothing, so nothing is resumed
        // when the call ends.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Called when a Phone call (incoming or outgoing)
                    // is ringing or call is waiting
                    // we have to stop recording
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A call is established and active
                    if (!mParamIgnoreScrLock) {
                        doStopRecordingOrPausing();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The first call reads the debug extras, shows the disclaimer or controls and starts an
     * analytics session. Later calls act only when the controls view exists but is not shown: both
     * overlays are removed and added again through showUi, so the disclaimer reappears if it was
     * never accepted with remember set. START_NOT_STICKY tells the system not to recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mHasCommandStarted == false) {
            if ((intent != null) && (getBuildType() != null) 
                    && (getBuildType().equals("userdebug") || getBuildType().equals("eng"))) {
                // Passed on even when absent, so a debug start without the extra gives -1 to
                // setMaxRecordingTimeMs.
                long timeLimitMs = intent.getLongExtra(INTENT_EXTRA_TIME_LIMIT_MS, -1);
                if (mRecorder != null) {
                    mRecorder.setMaxRecordingTimeMs(timeLimitMs);
                }
                
                boolean ignoreScrLock = intent.getBooleanExtra(INTENT_EXTRA_IGNORE_SCREENLOCK, false);
                // Only a true value is copied, so an intent can switch the flag on but never back
                // off.
                if (ignoreScrLock) {
                    mParamIgnoreScrLock = ignoreScrLock;
                }
            }
            showUi();
            mHasCommandStarted = true;
            GaGtmUtils.pushStartSession(this);
        } else {
            if ((mControlsView != null) && (mControlsView.isShown() == false)) {
                //restore and show loaded UI
                mControlsView.removeFromScreen();
                if (mNotificationArea != null) {
                	mNotificationArea.removeFromScreen();
                }
                showUi();
                makeControlsVisible();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Delegates to Configuration; the result may be null, which onStartCommand checks before
     * comparing.
     */
    private String getBuildType() {
        return Configuration.getBuildType();
    }

    /**
     * Order matters: the recorder must exist before the controls view is registered as its
     * listener, and the viewfinder is created before loadSettings so all three objects read their
     * saved values. The final notification call also moves the service into the foreground.
     */
    @Override
    public void onCreate() {
        
        // Set before any other object is constructed, so code reached from the constructors below
        // can already obtain it through getSharedContext.
        SHARED_CONTEXT = this;
        
        // Posts through this handler run on the main thread, where every overlay view change in
        // this service is made.
        mHandler = new Handler(getMainLooper());
        
        mRecorder = new ScreenRecorder(this, this);

        mScreenRecMgr = new GlobalScreenRecordsManager(this);
        
        mNotificationArea = new NotificationArea(this);
        // Starts hidden; showNotificationArea and hideNotificationArea toggle it later.
        mNotificationArea.setVisibility(View.INVISIBLE);
        
        mControlsView = new ControlsMainView(this, this, mNotificationArea);

        mCameraSound = new MediaActionSound();
        
        // The service listener handles storage checks, sounds and alerts, while the controls view
        // gets the same state changes for its own display.
        mRecorder.addListener(mRecorderListener);
        mRecorder.addListener(mControlsView);
        
        TelephonyManager telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneMgr != null) {
            // Call-state callbacks begin here and are turned off in onDestroy with LISTEN_NONE.
            telephoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        
        // Sensor events arrive far more often than the display rotates; rotateContolsIfNeeded
        // compares with the last display rotation and does work only on a real change.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                
                rotateContolsIfNeeded();
            }
            
        };
        mOrientationListener.enable();
        
        // Screen off, shutdown and a user switch to background stop or pause recording; screen on
        // and user present only wake the overlay views.
        IntentFilter slIntentFilter = new IntentFilter();
        slIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        slIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        slIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
        slIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        slIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mSystemEventsBcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                // Waking the views does not resume a recording or stream paused earlier.
                if (action.equals(Intent.ACTION_SCREEN_ON) || (action.equals(Intent.ACTION_USER_PRESENT))) {
                    if (mViewFinder != null) {
                        mViewFinder.resumeView();
                    }
                    if (mControlsView != null) {
                        mControlsView.resumeView();
                    }
                }
                else {
                    // Reached for screen off, shutdown and user background, the remaining
                    // registered actions.
                    if (!mParamIgnoreScrLock) {
                        doStopRecordingOrPausing();
                    }
                    if (mViewFinder != null) {
                        mViewFinder.suspendView();
                    }
                    if (mControlsView != null) {
                        mControlsView.suspendView();
                    }
                }
                
                // A user switch also ends the service; quit posts its shutdown, so the suspend
                // calls above complete first.
                if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
                    quit();
                }
            }
        };
        // Screen on and off broadcasts reach only receivers registered in code; this receiver is
        // unregistered in onDestroy.
        this.registerReceiver(mSystemEventsBcastReceiver, slIntentFilter);

        mViewFinder = new ViewFinderView(this);

        // Each overlay gets its own rotation behaviour before settings are loaded and before the
        // viewfinder is placed on screen.
        mControlsView.setRotationType(RotationType.POSITION_BOUNDS_PROPORTIONALLY);
        mViewFinder.setRotationType(RotationType.POSITION_LEFT_TOP_PROPORTIONALLY);
        mNotificationArea.setRotationType(RotationType.NONE);

        // load settings
        loadSettings();
        
        // Added with the controls view as its argument, then hidden until showViewFinder or
        // makeControlsVisible sets it visible.
        mViewFinder.showOnScreen(mControlsView, false);
        mViewFinder.setVisibility(View.INVISIBLE);
        
        if (mGaGtmSubscriber == null) {
            mGaGtmSubscriber = new GaGtmSubscriber(getApplicationContext());
        }
        // Logging is switched on unconditionally; the tag manager container loads only when
        // isSomcGaEnabled returns true after readAndSetGaEnabled has run.
        GaGtmLog.enable(true);
        GaGtmUtils.readAndSetGaEnabled(this);
        
        if (GaGtmUtils.isSomcGaEnabled(getApplicationContext())) {
            loadGtmContainer();
        }

        // loadSettings has already restored the storage type, so the first foreground notification
        // matches the saved mode.
        if (getStorageType() == StorageType.STREAMING) {
            setNotificationText(getString(R.string.notification_preparing_to_broadcast_live));
        }
        else {
            setNotificationText(getString(R.string.notification_ready_to_record_screen));
        }
        
    }

    /**
     * The disclaimer stands in for the controls until the user agrees; only an agreement with
     * remember set stops it appearing later.
     */
    private void showUi() {
        if (mShowDisclaimer) {
            showDisclaimer();
        } else {
            showControls();
        }
        
    }

    /**
     * The three alert methods differ only in AlertView type; each builds the view on the calling
     * thread and hands it to showAlertOnScreen.
     */
    @Override
    public void showAlertYesNo(int titleId, int messageId, int iconId, final AlertViewListener listener) {
        final AlertView alert = new AlertView(this, titleId, messageId,
                iconId, listener, AlertView.TYPE_YESNO);

        showAlertOnScreen(alert, listener);
    }

    @Override
    public void showAlertOk(int titleId, int messageId, int iconId, final AlertViewListener listener) {
        final AlertView alert = new AlertView(this, titleId, messageId,
                iconId, listener, AlertView.TYPE_OK);

        showAlertOnScreen(alert, listener);
    }

    @Override
    public void showAlertOkCancel(int titleId, int messageId, int iconId, final AlertViewListener listener) {
        final AlertView alert = new AlertView(this, titleId, messageId,
                iconId, listener, AlertView.TYPE_OKCANCEL);

        showAlertOnScreen(alert, listener);
    }


    /**
     * Posting lets callers on other threads request alerts and defers the alert until current
     * main-thread work finishes; the direct call is reached only while mHandler is null, before
     * onCreate sets it.
     */
    private void showAlertOnScreen(final AlertView alert, final AlertViewListener listener) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    alert.showOnScreen(listener, AlertView.NO_STYLE);
                }
            });
        }
        else {
            alert.showOnScreen(listener, AlertView.NO_STYLE);
        }

    }

    /**
     * The notification area is added before the controls view, which was given it in its
     * constructor.
     */
    private void showControls() {
        mNotificationArea.showOnScreen();
        mControlsView.showOnScreen();
    }


    /**
     * Decline ends the service through quit. Agree always shows the controls but saves settings
     * only when remember is chosen, so a plain agree leaves the disclaimer to appear again.
     */
    private void showDisclaimer() {

        final DisclaimerView disclaimer = new DisclaimerView(this);
        if (disclaimer != null) {
            disclaimer.showOnScreen(new DisclaimerViewListener() {
                @Override
                public void onDecline() {
                    quit();
                }

                @Override
                public void onAgree(boolean rememberChoise) {
                    if (rememberChoise) {
                        mShowDisclaimer = false;
                        saveSettings();
                    }
                    showControls();

                }
            });

        }

    }


    /**
     * Always returns true, even without a viewfinder; only visibility changes and the view stays
     * attached.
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
    
    /**
     * Visibility only; the area stays attached until onDestroy or an onStartCommand restore
     * removes it.
     */
    @Override
    public void hideNotificationArea() {
        if (mNotificationArea != null) {
            mNotificationArea.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showNotificationArea() {
        if (mNotificationArea != null) {
            mNotificationArea.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Call callbacks are turned off first, then the recorder is stopped directly rather than
     * through the handler, then overlays, the orientation sensor, the storage checker and the
     * receiver are released. Settings are not saved here; quit saves them before stopSelf.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        TelephonyManager telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneMgr != null) {
            // Listening for no events stops the call-state callbacks.
            telephoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        
        doStopRecordingWrk();//to stop recording if in progress
        if (mControlsView != null) {
            mControlsView.removeFromScreen();
        }
        
        if (mViewFinder != null) {
            mViewFinder.removeFromScreen();
        }
        
        if (mNotificationArea != null) {
        	mNotificationArea.removeFromScreen();
        }
        
        if (mOrientationListener != null) {
            // Disabling stops sensor callbacks, so rotateContolsIfNeeded is not reached after the
            // views are removed.
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        // The storage check thread ends when it next wakes and finds the field changed.
        mStorageSpaceCheckThread = null;
        
        if (mSystemEventsBcastReceiver != null) {
            // Nulling after unregistering keeps a repeated onDestroy from unregistering again,
            // which would throw IllegalArgumentException.
            this.unregisterReceiver(mSystemEventsBcastReceiver);
            mSystemEventsBcastReceiver = null;
        }
    }

    /**
     * Required by Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null tells the system no client can bind.
        return null;
    }
    
    /**
     * Rotation reaches rotateContolsIfNeeded from here as well as from the orientation sensor; the
     * stored rotation turns whichever caller comes second into a no-op.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        rotateContolsIfNeeded();
    }
    
    /**
     * Compares Display.getRotation, one of the Surface ROTATION values, with mDisplayRotation,
     * which starts at 0. Turning from portrait to landscape gives 1, which differs from 0, so the
     * recorder is told and, while the viewfinder is in preview, its dimensions are swapped with
     * isLandscape from a display size such as 1920 by 1080 giving true; the new value is then
     * stored so repeated sensor events do nothing.
     */
    private void rotateContolsIfNeeded() {
        
        WindowManager wmi = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wmi.getDefaultDisplay();
        if (disp != null) {
            int curDispOrientation = disp.getRotation();
            if (curDispOrientation != mDisplayRotation) {
                
                //check that changing of orientation was done
                mRecorder.onDeviceRotation();
                
                if (mViewFinder != null && mViewFinder.isInPreview()) {
                    Point ptDisplay = mViewFinder.getDisplaySize();
                    if (ptDisplay != null) {
                        boolean isLandscape = ptDisplay.x > ptDisplay.y; 
                        mViewFinder.exchangeDimensions(isLandscape);
                    }
                }
                
                // Stored last, so the recorder and viewfinder see each rotation once.
                mDisplayRotation = curDispOrientation;
            }
        }
    }

    /**
     * Actually stop recording process event if it is not started yet
     */
    private void doStopRecordingWrk() {
        
        // Runs on the main thread when reached through doStopRecording, doStopRecordingAndQuit or
        // the error callback, and directly from onDestroy.
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }
    
    /**
     * If in streaming mode, paused recording; - If in record mode- stops recording
     */
    private void doStopRecordingOrPausingWrk() {
        if (mRecorder != null) {

            // A local file is finished, while a stream is only paused and can be continued through
            // doResumeRecording; any other storage type is left running.
            if (mRecorder.getStorageType() == StorageType.LOCAL) {
                mRecorder.stop();                
            }
            else if (mRecorder.getStorageType() == StorageType.STREAMING) {
                mRecorder.pause();
            }
        }
    }
    
    /**
     * Actually start recording process 
     */
    private void doStartRecordingWork() {
        
        // Runs on the main thread 500 ms after doStartRecording. Each start clears the error flag
        // so this recording can show one alert; a local recording gets a fresh file descriptor
        // from the records manager, kept for the completion notice, while streaming drops the
        // descriptor, so no completion notice follows a stream.
        if (mRecorder.getStorageType() == StorageType.LOCAL) {
            mIsErrorReported = false;
    
            mVFileDescriptor = mScreenRecMgr.generateVideoFileDescriptor();
            
            mRecorder.start(mVFileDescriptor);
        }
        else {
            mIsErrorReported = false;
            mVFileDescriptor = null;

            if (mRecorder.getStreamingType() == StreamingType.NONE) {
                showStreamingWizard();
            }
            else {
                mRecorder.startRemoteStreaming();
            }
        }
    }
    
    private void showStreamingWizard() {
    }

    /**
     * True only when the keyguard is showing and is secured, for example by PIN, pattern or
     * password; a swipe-only lock screen returns false and lets recording start.
     */
    private boolean checkLockPolicy() {

        KeyguardManager keyguardMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardMgr.isKeyguardLocked() && keyguardMgr.isKeyguardSecure();
    }

    /**
     * True means the start was scheduled, not that recording began; failures of the start itself
     * arrive later through the recorder listener. Only low space shows an alert; a non-idle call,
     * a missing telephony service or a secure keyguard return false silently.
     */
    @Override
    public boolean doStartRecording() {
        boolean res = false;

        // Requires room for an estimated 10-second video above the 100 MiB reserve.
        if (checkFreeSpaceAvailable(MIN_VIDEO_LEN_SEC)) {
            TelephonyManager telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if ((telephoneMgr != null) && (telephoneMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                if (checkLockPolicy() == false) {
                    if (mCameraSound != null) {
                        mCameraSound.play(MediaActionSound.START_VIDEO_RECORDING);
                    }

                    if (mHandler != null) {
                        // The start work waits 500 ms after the start sound begins; the stop path
                        // waits the same 500 ms after its sound.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doStartRecordingWork();
                            }
                        }, 500);
                    }

                    res = true;
                }
            }
        }
        else
        {
            showAlertOk(R.string.recording_erorr_title, R.string.recording_erorr_storage_full_msg,
                    android.R.drawable.ic_dialog_alert, null);
        }

        return res;
    }
    
    
    /** Does estimation of expected video length and compares it to available system free storage space.
     * @return false if it doesn't seem to fit
     * */
    private boolean checkFreeSpaceAvailable(int videoLenSec) {
        boolean res = false;
        
        // Estimated size in bytes of a video lasting videoLenSec seconds.
        long minimalVideoSize = mRecorder.getAppriximateVideoLenInBytes(videoLenSec);
        
        // The reserve is subtracted first, so the check passes only when the estimate fits
        // strictly above 100 MiB of remaining space. With 150 MiB free the margin is 50 MiB, so a
        // 40 MiB estimate passes and a 50 MiB one fails; the error results -1 and -2 also give a
        // negative margin and fail.
        long currentFreeSpaceExclLimit = getFreeStorageSpaceBytes() - LOWER_SYSTEM_FREE_SPACE_LIMIT;
        
        if (currentFreeSpaceExclLimit > minimalVideoSize) {
            res = true;
        }
        
        return res;
    }

    /**
     * Stops recording on the main thread
     */
    @Override
    public boolean doStopRecording() {

        // The storage checker thread calls this, so the stop is posted to the main thread; true is
        // returned once the stop is scheduled.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doStopRecordingWrk();
                }
            });
        }
        else {
            doStopRecordingWrk();
        }
        
        return true;
    }

    /**
     * Called from the call-state listener and the system event receiver; posting moves the stop or
     * pause onto the main thread.
     */
    private void doStopRecordingOrPausing() {

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doStopRecordingOrPausingWrk();
                }
            });
        }
        else {
            doStopRecordingOrPausingWrk();
        }
    }
    /**
     * Stop recording process event if it is not started yet
     */
    @Override
    public boolean doStopRecordingAndQuit() {
        
        // The stop and the shutdown inside quit go to the same handler, so the stop runs before
        // settings are saved and stopSelf is called.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doStopRecordingWrk();
                }
            });
        }
        else {
            doStopRecordingWrk();
        }
        quit();
        
        return true;
    }

    /**
     * Does nothing after a stream, where mVFileDescriptor is null, and gives the records manager
     * an empty completion callback.
     */
    private void doNotifyUIScreenRecordComplete(final Bitmap screenShot) {
        if ((mScreenRecMgr != null) && (mVFileDescriptor != null)) {

            mScreenRecMgr.notifyUIScreenRecordComplete(new Runnable() {
                @Override
                public void run() {
                }
            }, screenShot, mVFileDescriptor);
        }
    }

    /**
     * Saves settings and stops the service
     */
    @Override
    public void quit() {
        // mHandler is used without a check, so this must not run before onCreate. The work runs
        // later on the main thread: analytics updates are unsubscribed, settings saved, then
        // stopSelf leads to onDestroy, which stops any recording.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mGaGtmSubscriber.unsubscribeGaSettingChanges();
                saveSettings();
                stopSelf();
            }
        });
    }

    @Override
    public Settings getRecorderSettings() {
        Settings res = null;
        
        if (mRecorder != null) {
            res = mRecorder.getSettings();
        }
        
        return res;
    }

    /**
     * The disclaimer flag is committed synchronously before the recorder, viewfinder and controls
     * view write their own keys into the same file, in the same order loadSettings reads them.
     */
    @Override
    public void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean(PREF_NAME_SHOW_DISCLAIMER, mShowDisclaimer);
                edit.commit();
            }
            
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

    /**
     * Parts that do not exist yet keep their defaults; onCreate calls this after creating all
     * three, and a missing disclaimer key means the disclaimer is shown.
     */
    @Override
    public void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            mShowDisclaimer = prefs.getBoolean(PREF_NAME_SHOW_DISCLAIMER, true);
            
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
    public void showViewFinderControls(boolean isShown) {
        if (mViewFinder != null) {
            mViewFinder.showControls(isShown);
        }
    }
    
    
    /**
     * Tells from the external storage root directory how much free space is left
     * 
     * @return free storage space on success, -1 if the directory is not available,
     *         -2 on java.lang.IllegalArgumentException
     */
    public static long getFreeStorageSpaceBytes() {
        long res = -1;
        StatFs stat = null;
        
        try {
            // Every free-space check in this service measures this primary external storage
            // volume.
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                stat = new StatFs(path.getAbsolutePath());
            }
            if (stat != null) {
                stat.restat(path.getAbsolutePath());
                long blockSize = stat.getBlockSizeLong();
                stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                // Bytes available to the app: 25,600 available blocks of 4,096 bytes give
                // 104,857,600, exactly the 100 MiB reserve, so checkFreeSpaceAvailable would then
                // fail any positive estimate.
                res = availableBlocks * blockSize;
            }
        }
        catch (java.lang.IllegalArgumentException argException) {
            // StatFs throws IllegalArgumentException for a path it cannot read.
            res = -2;
        }
        return res;
    }

    /**
     * Each pass first checks that it is still the current checker; clearing or replacing the
     * volatile field ends it after its current sleep. With room for 60 seconds of video it sleeps
     * 60 s, with room for only 10 to 60 seconds it sleeps 10 s, so checks grow denser as space
     * runs out; below the 10-second estimate it stops recording, clears the field and ends.
     */
    public void startStorageSpaceCheckThread() {
        mStorageSpaceCheckThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        if (Thread.currentThread() == mStorageSpaceCheckThread) {
                            if (checkFreeSpaceAvailable(MIN_VIDEO_LEN_SEC)) {
                                int verifyIntervalSec = MIN_VIDEO_LEN_SEC; 
                                if (checkFreeSpaceAvailable(MAX_STORAGE_CHECK_INTERVAL_SEC)) {
                                    verifyIntervalSec = MAX_STORAGE_CHECK_INTERVAL_SEC;
                                }
                                // An interrupt ends the sleep early and the loop simply checks
                                // again.
                                Thread.sleep(verifyIntervalSec * 1000);
                            } else {
                                doStopRecording();
                                mStorageSpaceCheckThread = null;
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        
        if (mStorageSpaceCheckThread != null) {
            mStorageSpaceCheckThread.start();
        }
    }

    public ScreenRecorder getRecorder() {
        return mRecorder;
    }
    
    /**
     * Builds a new descriptor from the current one, which is null before the first local recording
     * and after a stream starts.
     */
    public VideoFileDescriptor getVideoFileDescriptorCopy() {
        return new VideoFileDescriptor(mVFileDescriptor);
    }
    
    /**
     * Tries to initialize MediaPlayer with given file and if it has been successful (and
     * then released again) considers this file valid when it has an audio and a video track
     * 
     * @param videoFilePath path of the file to test
     * @return true if media file seems to be valid
     */
    public boolean isVideoFileValid(String videoFilePath) {
        boolean res = false;
        MediaPlayer mp = null;
        
        try {
            File file = new File(videoFilePath);
            mp = MediaPlayer.create(this, Uri.fromFile(file));
            if (mp != null) {
                if (mp.getDuration() > 0) {
                    TrackInfo[] trackInfo = mp.getTrackInfo();
                    // Only the first two tracks are inspected and each of audio and video must be
                    // among them: video then audio passes, while a video-only file or one ordered
                    // video, subtitle, audio fails.
                    if ((trackInfo != null)
                            && (trackInfo.length >= 2)
                            && ((trackInfo[0].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                                    || (trackInfo[1].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO))
                            && ((trackInfo[0].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                                    || (trackInfo[1].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO))) 
                    {
                        res = true;
                    }
                }
            }
        }
        catch (IllegalStateException e) {
            res = false;
        }
        finally {
            // Release runs on every path, including after an IllegalStateException, so the probe
            // player is never left open.
            if (mp != null) {
                mp.release();
            }
        }
        
        return res;
    }

    public static Context getSharedContext() {
        return SHARED_CONTEXT;
    }

    public ControlsMainView getMainView() {
        return mControlsView;
    }

    /**
     * Returns true even when no recorder exists to mute.
     */
    @Override
    public boolean mute(boolean isMute) {
        if (mRecorder != null) {
            mRecorder.mute(isMute);
        }
        
        return true;
    }

    @Override
    public StreamingType getStreamingType() {
        return mRecorder != null?mRecorder.getSettings().getStreamingType():null;
    }

    /**
     * Written into the recorder's settings and stored with them by saveSettings.
     */
    @Override
    public void setStreamingType(StreamingType type) {
        if (mRecorder != null) {
            mRecorder.getSettings().setStreamingType(type);
        }
    }
    
    @Override
    public StorageType getStorageType() {
        return mRecorder != null?mRecorder.getSettings().getStorageType():null;
    }

    @Override
    public void setStorageType(StorageType type) {
        if (mRecorder != null) {
            mRecorder.getSettings().setStorageType(type);
        }
    }

    /**
     * The visibility change is posted and happens later on the main thread while true is returned
     * at once; with a null handler nothing is hidden.
     */
    @Override
    public boolean hideControlsView() {

        if (mHandler != null) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mControlsView != null) {
                        mControlsView.setVisibility(View.INVISIBLE);
                    }

                    // Only a viewfinder in preview is hidden and remembered, so
                    // makeControlsVisible later restores just what this call hid.
                    if ((mViewFinder != null) && mViewFinder.isInPreview()) {
                        mViewFinder.setVisibility(View.INVISIBLE);
                        mShowViewFinderWithControlsView = true;
                    }// else do not hide again if it has not shown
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

                    if (mShowViewFinderWithControlsView && (mViewFinder != null)) {
                        mViewFinder.setVisibility(View.VISIBLE);
                        mShowViewFinderWithControlsView = false;
                    }
                }
            });
        }

    }

    /**
     * Neither pause nor resume checks for null or posts, so both expect the recorder created in
     * onCreate and a call on the main thread.
     */
    @Override
    public boolean doPauseRecording() {
        mRecorder.pause();

        return true;
    }

    @Override
    public boolean doResumeRecording() {
        mRecorder.resume();
        return true;
    }

    /**
     * The main-looper handler created in onCreate, null only before then.
     */
    @Override
    public Handler getUiHandler() {
        return mHandler;
    }

    /**
     * Zero when no recorder exists.
     */
    @Override
    public int getStreamViewersCount() {
        int res = 0;
        if (mRecorder != null) {
            res = mRecorder.getStreamViewersCount();
        }
        return res;
    }

    /**
     * The session, authorization and logout calls pass straight to the recorder, which reports the
     * outcome through resultCallback.
     */
    @Override
    public void doCreateBroadcastSession(StreamingType streamingType, IAsyncResultListener resultCallback) {
        mRecorder.createBroadcastSession(streamingType, resultCallback);
    }

    @Override
    public void doCloseBroadcastSessions(IAsyncResultListener resultCallback) {
        mRecorder.closeBroadcastSessions(resultCallback);
    }

    @Override
    public void doAuthorize(StreamingType streamingType, IAsyncResultListener resultCallback) {
        mRecorder.authorize(streamingType, resultCallback);
    }

    @Override
    public void doLogout(StreamingType streamingType, IAsyncResultListener resultCallback) {
        mRecorder.logout(streamingType, resultCallback);
    }

    /**
     * GTM * * * * * * 
     */
    private void loadGtmContainer() {
        // Loads the tag manager container, preferring a non-default version over the bundled raw
        // resource, and waits at most GaHelper.GTM_LOAD_TIMEOUT_MILLISECONDS for the callback. On
        // success the holder is stored in GaGtmUtils, defaults are pushed and exception parsing is
        // enabled; a result that is not a success sets up nothing.
        final TagManager tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(false);
        final PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(
                "GTM-XXXXXXX", 
                R.raw.gtm_default_container);
        
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                if (containerHolder.getStatus().isSuccess()) {
                    GaGtmUtils.setContainerHolder(containerHolder);
                    GaGtmUtils.pushInitDefaultsToDataLayer(getApplicationContext());
                    GaGtmUtils.setContainerDefaults(getApplicationContext());
                    GaGtmExceptionParser.enableExceptionParsing(getApplicationContext());
                }
            }
        }, GaHelper.GTM_LOAD_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /*
     * Youtube Live specific * * * * *
     */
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
    public void doSetVideoQualityProfileId(int profileId, IAsyncResultListener resultCallback) {
        mRecorder.setVideoQualityProfileId(profileId, resultCallback);
    }
    
    //STATUS BAR notification specific
    @Override
    public void setNotificationText(String text) {
        // Each call rebuilds the notification and calls startForeground with the same NOTIFY_ID,
        // which replaces the shown notification and keeps the service in the foreground. Tapping
        // it sends, through PendingIntent.getService, an intent whose action is this class's
        // canonical name.
        String cls = getClass().getCanonicalName();
        
        Intent runIntent = new Intent(cls);
        PendingIntent notifyPendingIntent = PendingIntent.getService(this, 0, runIntent, 0);
        
        mNotificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.record_btn_large)
                .setContentIntent(notifyPendingIntent);
        
        startForeground(NOTIFY_ID, mNotificationBuilder.build());
    }

    @Override
    public PublishingState getPublishingState() {

        return mRecorder.getPublishingState();
    }
    
}
