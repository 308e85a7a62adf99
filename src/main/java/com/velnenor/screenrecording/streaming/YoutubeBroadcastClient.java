package com.velnenor.screenrecording.streaming;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.livestreamer.api.StreamParameters;
import com.velnenor.screenrecording.ControlsMainView;
import com.velnenor.screenrecording.ScreenRecorder;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class performs all the operations on Google's servers:
 * - Get the access token for the user's account
 * - Create a broadcast
 * - Monitor for the live state before starting the actual video streaming
 * - End the broadcast
 * - Delete broadcast if it ends while not in the live state
 * - Save broadcast data into preferences
 * - Retrieve broadcast data from preferences
 */
public class YoutubeBroadcastClient extends AbstractBroadcastClient {

    /** Youtube logs are disabled. */
    private static final boolean LOGS_ENABLED = false;

    /** The initial clock for the status change to go live */
    private static final long STATUS_CHECK_INTERVAL = 1000L;

    /** Long status check interval */
    private static final long STATUS_CHECK_LONG_INTERVAL = 10000L;

    /** Defines a list of Google services that this application is going to access. */
    public static final String[] SCOPES = {
            "profile",
            "https://www.googleapis.com/auth/youtube"
    };

    /**
     * These values are saved under yt_privacy, so changing them changes the meaning of stored
     * settings. Any other value is sent to the service as private.
     */
    @SuppressWarnings("javadoc")  public static final int PUBLIC = 0;
    @SuppressWarnings("javadoc")  public static final int UNLISTED = 1;
    @SuppressWarnings("javadoc")  public static final int PRIVATE = 2;

    /** Youtube watch url */
    public static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    /** Youtube sign up url */
    public static final String YOUTUBE_SIGNUP_URL = "https://www.youtube.com/live_streaming_signup";

    /** Preference key name for account name */
    private static final String PREF_NAME_ACCOUNT_NAME = "yt_account_name";
    /** Preference key name for broadcast title */
    private static final String PREF_NAME_BROADCAST_TITLE = "yt_broadcast_title";
    /** Preference key name for privacy */
    private static final String PREF_NAME_PRIVACY = "yt_privacy";
    /** Preference key name for last live stream name */
    private static final String PREF_NAME_LASTLIVESTREAM_NAME = "yt_livestream_name";
    /** Preference key name for last live stream title */
    private static final String PREF_NAME_LASTLIVESTREAM_TITLE = "yt_livestream_title";
    /** Preference key name for last live stream URL */
    private static final String PREF_NAME_LASTLIVESTREAM_URL = "yt_livestream_url";
    /** Preference key name for last live stream shareable URL */
    private static final String PREF_NAME_LASTLIVESTREAM_SHAREURL = "yt_livestream_shareurl";
    /** Preference key name for last live stream shareable title */
    private static final String PREF_NAME_LASTLIVESTREAM_SHARETITLE = "yt_livestream_sharetitle";
    /** Preference key name for last live stream ID. */
    private static final String PREF_NAME_LASTLIVESTREAM_STREAMID = "yt_livestream_streamid";
    /** Preference key name for last broadcast ID. */
    private static final String PREF_NAME_LASTLIVESTREAM_BROADCASTID = "yt_livestream_broadcastid";
    /** Preference key name for last publish state */
    private static final String PREF_NAME_LASTLIVESTREAM_PUBLISHSTATE = "yt_livestream_publishstate";

    private static final String TAG = "YoutubeLiveClient";

    /** Maximum timeout for the stream start, in milliseconds */
    private static final long START_TIMEOUT = 30000;

    /** The shared Youtube API object */
    private static YouTube mYoutube = null;

    /** The account name */
    private String mAccountName = null;

    /** The video title */
    private String mBroadcastTitle = null;

    /** Stream privacy */
    private int mPrivacy = PRIVATE;

    /** Application Context */
    private Context mContext = null;

    /** Recorder interface */
    private ScreenRecorder mRecorder = null;

    /** Stream client */
    private YtStreamClient mYtStreamClient = null;

    /** Credential needed to establish session to Google APIs */
    private GoogleAccountCredential mCredential = null;

    /** Stream id */
    private String mStreamId = null;

    /** Broadcast id */
    private String mBroadcastId = null;

    /** Access token generated by Google authorization feature */
    private String mToken = null;

    /** HTTP instance */
    final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();

    /** JSON Factory */
    final JsonFactory mJsonFactory = new GsonFactory();

    /** Set when the broadcast has reached the complete state */
    boolean mYouTubeLiveComplete = false;

    /** Monitor thread interval */
    private long mMtStatusCheckInterval = STATUS_CHECK_INTERVAL;

    private Thread mMonitorThread = null;

    /**
     * The monitor sleeps on this object so stopMonitorThread can wake it early with notifyAll.
     */
    private Object mMtTerminateEvent = new Object();

    /**
     * Held by the monitor across one poll and its listener call.
     */
    private Object mMtResultsLock = new Object();

    /**
     * Volatile because stopMonitorThread clears it from another thread while the monitor loop
     * reads it on each pass.
     */
    private volatile boolean mMtCanRun = false;

    /**
     * When false the monitor polls the stream; when true it polls the broadcast.
     */
    private boolean mMtStreamActive = false;

    /**
     * Reset to "" so the first polled status always counts as a change.
     */
    private String mMtCurrentStatus = "";

    private int mMtViewersCount = 0;

    private StatusChangedListener mCallbackListener;

    public interface StatusChangedListener {
        void onStatusChanged(String status);
    }

    /**
     * Constructor
     * @param context Context
     * @param mainViewController Controller of the controls main view
     * @param recorder Screen Recorder reference
     */
    public YoutubeBroadcastClient(Context context, ControlsMainView.ControlsMainController mainViewController,
            ScreenRecorder recorder) {
        super(context, mainViewController);
        mContext = context;
        mRecorder = recorder;

        // Google Credentials with automatic authorization features
        mCredential = GoogleAccountCredential.usingOAuth2(mContext, Arrays.asList(SCOPES));
        // Token requests made through the credential retry with exponential backoff.
        mCredential.setBackOff(new ExponentialBackOff());
    }

    /**
     * Activates the interactive auth activity and waits for the auth process to be complete.
     * @param intent Optional request intent, can be null for a default auth intent
     * @param logOut Method handles log out if this parameter is true otherwise Authorization is done.
     * @return LiveStreamerResult Result of the auth operation.
     */
    private LiveStreamerResult runAuthActivity(Intent intent, boolean logOut) {

        // Clear and hide the controls main view, it'll reappear when the YoutubeAuthActivity has authorized
        if (getMainViewController() != null) {
            getMainViewController().hideControlsView();
        }
        // Activate auth activity and block, supply a notification lock for it to release when it has authed
        LiveStreamerResult authResult = new LiveStreamerResult();
        // The result object is registered before startActivity so the activity has it to fill in
        // and notify when authorization finishes.
        YoutubeAuthActivity.initialize(authResult, intent, logOut);

        Intent i = new Intent(mContext, YoutubeAuthActivity.class);
        // mContext need not be an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
        // Blocks the calling thread until YoutubeAuthActivity notifies authResult, so this must
        // never run on the UI thread. An interrupt, such as the one the startStreaming watchdog
        // sends, ends the wait with result 50003.
        synchronized (authResult) {
            try {
                authResult.wait();
            }
            catch (InterruptedException ex) {
                return new LiveStreamerResult(LiveStreamerResult.ERROR_TIMEOUT, "YouTube authorization timeout");
            }
        }
        // Logout clears the account on the credential. Sign-in passes the chosen account so
        // getToken can fetch a token for it.
        if (logOut) {
            mAccountName = "";
            mCredential.setSelectedAccountName("");
        } else {
            mAccountName = YoutubeAuthActivity.getAccountName();
            // Pass the account name to GoogleAccountCredential so that the access token can be acquired
            mCredential.setSelectedAccountName(mAccountName);
        }
        // Make the controls view re-appear after the auth process is complete
        if (getMainViewController() != null) {
            getMainViewController().makeControlsVisible();
        }
        return authResult;
    }


    /**
     * Authorizes the user using auth activity. Must not be called from UI thread.
     * @return LiveStreamerResult returns the authorization result.
     */
    @Override
    public LiveStreamerResult authorize() {
        LiveStreamerResult authResult = new LiveStreamerResult();

        try {
            // First, check if the Google accounts are usable
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            // When Play services is unavailable, no auth is attempted and authResult is returned
            // as constructed.
            if (result == ConnectionResult.SUCCESS) {
                // Run the auth activity and wait for it to complete
                authResult = runAuthActivity(null, false);
                if (!authResult.isOK()) {
                    return authResult;
                }

                // Upon successful authorization, the mCredentials should contain the access token
                try {
                    mToken = mCredential.getToken();
                } catch (UserRecoverableAuthException e1) {
                    // User action is needed, run the auth activity again and wait for it anew
                    authResult = runAuthActivity(e1.getIntent(), false);
                    if (!authResult.isOK()) {
                        return authResult;
                    }
                } catch (GoogleAuthException e1) {
                    // Other unrecoverable error has occurred
                    return authResult;
                }
                // Check if the token was really retrieved
                if (mToken == null) {
                    return authResult;
                }
            }
        } catch (IOException e) {
            return authResult;
        }
        return authResult;
    }

    public LiveStreamerResult logout() {
        // Run the auth activity in log out mode
        LiveStreamerResult logoutResult = new LiveStreamerResult();
        // The log-out activity runs only for a signed-in account. Afterwards mAccountName is null
        // rather than the "" set by runAuthActivity.
        if (mAccountName != null && !mAccountName.isEmpty()) {
                logoutResult = runAuthActivity(null, true);
                mAccountName = null;
        }
        return logoutResult;
    }

    /**
     * Create a broadcast into live streaming Youtube
     * This method can block, so it should be called from a worker thread or else UI/main thread may get blocked
     * @return LiveStreamerResult returns 0 if success.
     */
    @Override
    public LiveStreamerResult createBroadcast() {
        LiveStreamerResult result = new LiveStreamerResult();
        // Holding the creation lock serialises this with the startStreaming worker and
        // closeBroadcast over mStreamId and mBroadcastId. authorize below may block on the auth
        // activity while the lock is held.
        synchronized (getBcastCreateLock()) {
            // This current video height will be used to set the CDN resolution on the RTMP url
            int videoHeight = mRecorder.getSettings().getCurrentVideoProfile().getDesiredVideoSize().y;

            // Start auth process if it hasn't been done yet
            LiveStreamerResult authResult = authorize();
            if (!authResult.isOK()) {
                return authResult;
            }

            try {
                // Now as we have an access token, we can create the object to access the Youtube API
                // Use an appropriate Google client request initializer to perform HTTP client request
                GoogleClientRequestInitializer myGcInitializer = new MyGoogleClientRequestInitializer(mToken);

                // Access Youtube API
                setupYoutubeApi(myGcInitializer);

                // If there's no valid LiveStream in the system, then create a new one
                // And if there is no broadcast associated to it, then create new one too
                if (TextUtils.isEmpty(mStreamId) || TextUtils.isEmpty(mBroadcastId)) {
                    // A saved broadcast is reused only when both ids are present. If either is
                    // missing, both a broadcast and a stream are created anew, overwriting the old
                    // ids.
                    String streamTitle = addXperiaSuffixToTitle(mBroadcastTitle);
                    // Create the stream parameters
                    StreamParameters streamParameters = new StreamParameters(streamTitle,
                            streamTitle);

                    // Create live broadcast snippet
                    LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                    broadcastSnippet.setTitle(streamParameters.getCategory());
                    broadcastSnippet.setScheduledStartTime(new DateTime(new Date()));
                    // Set the scheduled end time one year ahead
                    Date endingDate = new Date();
                    // The scheduled end is one calendar year after now. Calendar.add keeps month,
                    // day and time, clamping a leap day to the last day of February.
                    Calendar c = Calendar.getInstance();
                    c.setTime(endingDate);
                    c.add(Calendar.YEAR, 1);
                    endingDate = c.getTime();
                    broadcastSnippet.setScheduledEndTime(new DateTime(endingDate));

                    // Create privacy status
                    String privacyStr = "private";
                    // An mPrivacy other than PUBLIC, UNLISTED or PRIVATE falls through to the
                    // default, and the broadcast is created private.
                    switch (mPrivacy) {
                    case PUBLIC:
                        privacyStr = "public";
                        break;
                    case UNLISTED:
                        privacyStr = "unlisted";
                        break;
                    case PRIVATE:
                        privacyStr = "private";
                        break;
                    default:
                        break;
                    }
                    LiveBroadcastStatus broadcastStatus = new LiveBroadcastStatus();
                    broadcastStatus.setPrivacyStatus(privacyStr);

                    // Create LiveBroadcast object
                    LiveBroadcast broadcast = new LiveBroadcast();
                    broadcast.setKind("youtube#liveBroadcast");
                    broadcast.setSnippet(broadcastSnippet);
                    broadcast.setStatus(broadcastStatus);

                    // Create LiveBroadcast and retrieve response
                    YouTube.LiveBroadcasts.Insert broadcastInsert =
                            mYoutube.liveBroadcasts().insert("snippet,status", broadcast);
                    // mBroadcastId is kept even if the stream step below fails. The failed result
                    // then makes reset clear it.
                    LiveBroadcast returnedBroadcast = broadcastInsert.execute();

                    // Extract broadcast id
                    mBroadcastId = returnedBroadcast.getId();

                    // Create new LiveStream and link it to the broadcast
                    if (createStreamForBroadcast(videoHeight, returnedBroadcast)) {
                        // Only stream info that passes isValid counts as success. Otherwise result
                        // is left as constructed, and reset runs after the lock is released.
                        result.setResult(LiveStreamerResult.SUCCESS, "OK");
                        // Persists the new ids and stream info so a later session can reuse the
                        // broadcast.
                        getMainViewController().saveSettings();
                    }
                } else {
                    result.setOK();
                }
            } catch (GoogleJsonResponseException e) {
                // Maps the service's error reason to a result code. Any other I/O failure becomes
                // 50002.
                formResultFromJsonException(result, e);
            } catch (IOException e) {
                result.setResult(LiveStreamerResult.GENERIC_SERVER_ERROR, e.getMessage());
            }
        }
        // Failures after authorization discard both ids and the stream info, so the next attempt
        // starts over. An auth failure returns above without resetting.
        if (!result.isOK()) {
            reset();
        }
        return result;
    }

    /**
     * Ends any ongoing broadcast. If the broadcast is not in the LIVE state,
     * then it gets deleted from the Youtube service
     */
    @Override
    public void closeBroadcast() {
        // Stop monitorization since we don't care about state changes anymore,
        // since the stream is going to be eventually closed
        stopMonitorThread();

        // The monitor is detached before the lock is taken, so its listener is not meant to
        // request transitions while the broadcast is completed or deleted. A broadcast that is
        // neither LIVE nor seen complete is deleted instead of being left scheduled.
        synchronized (getBcastCreateLock()) {
            // Complete the broadcast if the state is LIVE or
            // if the broadcast has already reached the complete state
            if (getPublishingState() == PublishingState.LIVE || mYouTubeLiveComplete) {
                // Broadcast must be transitioned to complete in order to properly close it
                startTransition("complete");
            } else { // Broadcast not in the LIVE state, delete it
                deleteCurrentBroadcast();
            }
            // Reset YouTube live complete state
            mYouTubeLiveComplete = false;

            if (mYtStreamClient != null) {
                // Shutdown the RTMP stream
                mYtStreamClient.stop();
            }
            // reset persists the cleared ids, so the next createBroadcast makes a new broadcast
            // and stream.
            reset();
        }
    }

    /**
     * Reset member variables/states
     */
    private void reset() {
        getLiveStreamInfo().reset();
        // Ids are cleared to "" rather than null. createBroadcast treats both as empty through
        // TextUtils.isEmpty, and saveSettings writes them back.
        mStreamId = "";
        mBroadcastId = "";
        setPublishingState(PublishingState.NONE);
        getMainViewController().saveSettings();
    }

    /**
     * Creates Livestream and then binds it to the specified broadcast.
     */
    private boolean createStreamForBroadcast(int videoHeight,
            LiveBroadcast returnedBroadcast)
                    throws IOException {

        // Stream title
        String streamTitle = addXperiaSuffixToTitle(mBroadcastTitle);

        // Create live stream snippet
        LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
        streamSnippet.setTitle(streamTitle);

        // Create cdn settings
        CdnSettings cdnSettings = new CdnSettings();
        // The CDN format is the video height plus "p". For example, a desired size of 1280x720
        // gives "720p".
        cdnSettings.setFormat(videoHeight+"p");
        cdnSettings.setIngestionType("rtmp");

        // Create LiveStream object
        LiveStream stream = new LiveStream();
        stream.setKind("youtube#liveStream");
        stream.setSnippet(streamSnippet);
        stream.setCdn(cdnSettings);

        // Create LiveStream and retrieve response
        YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", stream);
        LiveStream returnedStream = liveStreamInsert.execute();

        // Extract the stream id
        mStreamId = returnedStream.getId();

        // Bind the broadcast and livestream
        YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,contentDetails");
        // Binding attaches the new stream to the broadcast. The watch URL below is built from the
        // id in the bind response.
        liveBroadcastBind.setStreamId(returnedStream.getId());
        LiveBroadcast boundBroadcast = liveBroadcastBind.execute();

        // Extract rtmp-url
        String rtmpUrl = returnedStream.getCdn().getIngestionInfo().getIngestionAddress();
        String rtmpName = returnedStream.getCdn().getIngestionInfo().getStreamName();

        // Extract Broadcast title
        String broadcastTitle = returnedStream.getSnippet().getTitle();
        // Extract Broadcast shareable url
        String broadcastShareUrl = YOUTUBE_WATCH_URL + boundBroadcast.getId();

        // Set the info
        getLiveStreamInfo().setRtmpUrl(rtmpUrl);
        getLiveStreamInfo().setRtmpName(rtmpName);
        getLiveStreamInfo().setTitle(broadcastTitle);
        getLiveStreamInfo().setShareUrl(broadcastShareUrl);
        getLiveStreamInfo().setShareTitle(streamTitle);

        // Check if the stream info is valid
        return getLiveStreamInfo().isValid();
    }

    private void formResultFromJsonException(LiveStreamerResult res,
            GoogleJsonResponseException jException) {
        if (res != null && jException != null) {
            GoogleJsonError err = jException.getDetails();
            // Only the first reported error decides the code. A body with none leaves res
            // unchanged.
            GoogleJsonError.ErrorInfo errInfo = (err == null || err.getErrors() == null
                    || err.getErrors().isEmpty()) ? null : err.getErrors().get(0);

            // Reasons not matched below leave res unchanged, so the caller keeps whatever code it
            // had.
            if (errInfo != null) {
                if (errInfo.getReason().equals("liveStreamingNotEnabled")) {
                    res.setResult(
                            LiveStreamerResult.LIVE_STREAMING_NOT_ENABLED,
                            errInfo.getMessage());
                }
                else if (errInfo.getReason().equals("backendError")) {
                    res.setResult(
                            LiveStreamerResult.GENERIC_SERVER_ERROR,
                            errInfo.getMessage());
                }
                else if (errInfo.getReason().equals("insufficientLivePermissions")) {
                    res.setResult(
                            LiveStreamerResult.INSUFFICIENT_LIVE_PERMISSIONS,
                            errInfo.getMessage());
                } else if (errInfo.getReason().equals("internalError")
                        || errInfo.getReason().equals("liveBroadcastNotFound")
                        || errInfo.getReason().equals("liveBroadcastBindingNotAllowed")) {
                    res.setResult(
                            LiveStreamerResult.BIND_BROADCAST_ERROR,
                            errInfo.getMessage());
                } else if (errInfo.getReason().equals("errorExecutingTransition")) {
                    res.setResult(
                            LiveStreamerResult.CHANGE_STATUS_ERROR,
                            errInfo.getMessage());
                } else if (errInfo.getReason().equals("liveStreamNotFound")) {
                    res.setResult(
                            LiveStreamerResult.STREAM_NOT_FOUND_ERROR,
                            errInfo.getMessage());
                } else if (errInfo.getReason().equals("authError")) {
                    res.setResult(
                            LiveStreamerResult.AUTHENTICATION_ERROR,
                            errInfo.getMessage());
                } else if (errInfo.getReason().equals("invalidScheduledStartTime")) {
                    res.setResult(
                            LiveStreamerResult.INVALID_SCHEDULED_START_TIME,
                            errInfo.getMessage());
                }
            }
        }
    }

    /**
     * Utility method to stop the monitoring thread
     */
    public void stopMonitorThread() {
        if (mMonitorThread != null) {
            // This only signals the thread and does not join it, so the thread may finish one more
            // poll. Nulling mCallbackListener below stops that poll from firing the old listener,
            // unless the poll has already read it or startMonitorThread has already installed a
            // new one.
            mMtCanRun = false;
            if (mMtTerminateEvent != null) {
                synchronized (mMtTerminateEvent) {
                    mMtTerminateEvent.notifyAll();
                }
            }
            mCallbackListener = null;
        }
    }

    /**
     * Start a thread that fetches broad cast or stream status every second and then checks if it has changed
     */
    public void startMonitorThread(StatusChangedListener callbackListener) {
        stopMonitorThread();
        mMtStreamActive = false;
        mMtCurrentStatus = "";
        mMtStatusCheckInterval = STATUS_CHECK_INTERVAL;
        mMtViewersCount = 0;
        mCallbackListener = callbackListener;

        mMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mMtCanRun) {
                    // Exit if a newer monitor thread has replaced this one
                    if (mMonitorThread != Thread.currentThread()) {
                        break;
                    }

                    synchronized (mMtResultsLock) {
                        String status = "";
                        // Polls the stream's status until goLive sees "active", then switches to
                        // the broadcast's life-cycle status. So "active" comes from the stream,
                        // while "testing", "live" and "complete" come from the broadcast.
                        if (mMtStreamActive) {
                            status = getBroadcastStatus();
                        } else {
                            status = getStreamStatus();
                        }

                        if (status.equals("live")) {
                            // The viewer count is refreshed only while the broadcast reports
                            // "live". Otherwise it keeps its last value, which startMonitorThread
                            // resets to 0.
                            mMtViewersCount = getConcurrentViewers();
                        }

                        // The listener fires only when the status changes and a listener is set.
                        // With no listener, mMtCurrentStatus is left as it was, so a later poll
                        // with a listener still reports the status. A failed poll returns
                        // "Unknown", which also counts as a change and is passed on.
                        StatusChangedListener listener = mCallbackListener;
                        if (!status.equals(mMtCurrentStatus) && listener != null) {
                            mMtCurrentStatus = status;
                            // Runs on the monitor thread with mMtResultsLock held, so any network
                            // calls the listener makes delay the next poll.
                            listener.onStatusChanged(status);
                        }
                    }
                    // We use wait() on an object to achieve interruptable timed waiting
                    synchronized (mMtTerminateEvent) {
                        try {
                            mMtTerminateEvent.wait(mMtStatusCheckInterval);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });

        mMtCanRun = true;
        mMonitorThread.start();
    }

    /**
     * Utility method to fetch the stream status
     */
    private String getStreamStatus() {
        try {
            if (mYoutube != null) {
                YouTube.LiveStreams liveStreams = mYoutube.liveStreams();
                if (liveStreams != null) {
                    YouTube.LiveStreams.List liveStreamRequest = liveStreams.list("status");
                    liveStreamRequest.setId(mStreamId);
                    LiveStreamListResponse returnedListResponse = liveStreamRequest.execute();
                    List<LiveStream> returnedList = returnedListResponse.getItems();

                    if (!returnedList.isEmpty()) {
                        // A missing client, an empty list or an I/O failure all yield "Unknown",
                        // which the monitor treats as a new status.
                        return returnedList.get(0).getStatus().getStreamStatus();
                    }
                }
            }
        } catch (IOException e) {
        }

        return "Unknown";
    }

    /**
     * Utility method to fetch the broadcast status
     */
    private String getBroadcastStatus() {
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    YouTube.LiveBroadcasts.List liveBroadcastRequest = liveBcasts.list("status");
                    liveBroadcastRequest.setId(mBroadcastId);
                    LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
                    List<LiveBroadcast> returnedList = returnedListResponse.getItems();

                    if (!returnedList.isEmpty()) {
                        return returnedList.get(0).getStatus().getLifeCycleStatus();
                    }
                }
            }
        } catch (IOException e) {
        }
        return "Unknown";
    }

    /**
     * Utility method to fetch the broadcast viewers
     */
    private int getConcurrentViewers() {
        int viewers = 0;
        try {
            if (mYoutube != null) {
                YouTube.Videos videos = mYoutube.videos();
                if (videos != null) {
                    YouTube.Videos.List videosRequest = videos.list("liveStreamingDetails");
                    videosRequest.setId(mBroadcastId);
                    VideoListResponse videoResponse = videosRequest.execute();
                    List<Video> videoList = videoResponse.getItems();
                    if (!videoList.isEmpty()) {
                        // Looked up with the broadcast id as the video id. BigInteger.intValue
                        // keeps only the low 32 bits, and a missing count yields 0.
                        BigInteger concurrentViewers = videoList.get(0).getLiveStreamingDetails().getConcurrentViewers();
                        if (concurrentViewers != null) {
                            viewers = concurrentViewers.intValue();
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return viewers;
    }

    /**
     * Fetch the current broadcast and update broadcast title
     */
    @Override
    public LiveStreamerResult updateOnlineBroadcastTitles() {
        LiveStreamerResult lsRes = new LiveStreamerResult();
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    YouTube.LiveBroadcasts.List liveBroadcastRequest = liveBcasts.list("id,snippet");
                    liveBroadcastRequest.setId(mBroadcastId);
                    LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
                    List<LiveBroadcast> returnedList = returnedListResponse.getItems();

                    if (!returnedList.isEmpty()) {
                        LiveBroadcast currentBroadcast = returnedList.get(0);
                        if (currentBroadcast != null) {
                            String streamTitle = addXperiaSuffixToTitle(mBroadcastTitle);
                            currentBroadcast.getSnippet().setTitle(streamTitle);

                            YouTube.LiveBroadcasts.Update liveBroadcastUpdate = liveBcasts.update("id,snippet", currentBroadcast);
                            LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();
                            // The title is recorded locally only after the service returns a
                            // non-empty broadcast. Otherwise, and on any I/O failure, lsRes is
                            // returned as constructed.
                            if (returnedBroadcast != null && !returnedBroadcast.isEmpty()) {
                                getLiveStreamInfo().setShareTitle(streamTitle);
                                lsRes.setOK();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return lsRes;
    }

    /**
     * Utility method to delete the current broadcast
     */
    public void deleteCurrentBroadcast() {
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    YouTube.LiveBroadcasts.Delete deleteRequest = liveBcasts.delete("id");
                    deleteRequest.setId(mBroadcastId);
                    deleteRequest.execute();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
        }
    }

    /**
     * Utility method to update the current broadcast privacy
     */
    public boolean updateCurrentBroadcastPrivacy(int privacy) {
        boolean res = false;
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    YouTube.LiveBroadcasts.List liveBroadcastRequest = liveBcasts.list("id,status");
                    liveBroadcastRequest.setId(mBroadcastId);
                    LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
                    List<LiveBroadcast> returnedList = returnedListResponse.getItems();

                    if (!returnedList.isEmpty()) {
                        LiveBroadcast currentBroadcast = returnedList.get(0);
                        if (currentBroadcast != null) {
                            String privacyStr = "private";

                            // Unknown privacy values fall back to "private". mPrivacy itself is
                            // not changed by this call.
                            switch (privacy) {
                            case PUBLIC:
                                privacyStr = "public";
                                break;
                            case UNLISTED:
                                privacyStr = "unlisted";
                                break;
                            case PRIVATE:
                                privacyStr = "private";
                                break;
                            default:
                                break;
                            }

                            currentBroadcast.getStatus().setPrivacyStatus(privacyStr);
                            YouTube.LiveBroadcasts.Update liveBroadcastUpdate = liveBcasts.update("id,status", currentBroadcast);
                            LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();
                            if (returnedBroadcast != null) {
                                if (!returnedBroadcast.isEmpty()) {
                                    res = true;
                                } else {
                                    res = false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * When the current broadcast resolution changes, then we need to create
     * a new stream to correspond the new cdn settings
     * We also need to bind the existing broadcast with new stream
     */
    public boolean updateCurrentStreamResolutionCdn(Point desiredVideoSize) {
        boolean res = false;
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    YouTube.LiveBroadcasts.List liveBroadcastRequest = liveBcasts.list("id,status");
                    liveBroadcastRequest.setId(mBroadcastId);
                    LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
                    List<LiveBroadcast> returnedList = returnedListResponse.getItems();

                    if (!returnedList.isEmpty()) {
                        LiveBroadcast currentBroadcast = returnedList.get(0);
                        if (currentBroadcast != null) {
                            // bind: remove all existing streams from the broadcast
                            YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(currentBroadcast.getId(), "id,contentDetails");
                            LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();

                            // Delete current stream if it exists
                            try {
                                YouTube.LiveStreams liveStreams = mYoutube.liveStreams();
                                if (liveStreams != null) {
                                    YouTube.LiveStreams.Delete delLiveRq = liveStreams.delete("id");
                                    delLiveRq.setId(mStreamId);
                                    // A failed delete is ignored. The old stream may remain on the
                                    // service, but it is no longer referenced here.
                                    delLiveRq.execute();
                                }
                            } catch (IOException ex) {
                            }
                            // The old id is dropped before the new stream is created. If creation
                            // throws, mStreamId stays empty and the outer catch returns false.
                            mStreamId = "";
                            // The new CDN format comes from the desired height, as in
                            // createBroadcast.
                            res = createStreamForBroadcast(desiredVideoSize.y, returnedBroadcast);
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Utility method to set the status of the broadcast
     */
    private void startTransition(String status) {
        try {
            if (mYoutube != null) {
                YouTube.LiveBroadcasts liveBcasts = mYoutube.liveBroadcasts();
                if (liveBcasts != null) {
                    // Every exception is swallowed, so a rejected transition shows up only in the
                    // monitor's next status.
                    YouTube.LiveBroadcasts.Transition liveBroadcastTransit = liveBcasts.transition(status, mBroadcastId, "id,status");
                    liveBroadcastTransit.execute();
                }
            }
        } catch (Exception e) {
        }
    }

    private void goLive() {
        StatusChangedListener callbackListener = new StatusChangedListener() {
                @Override
                public void onStatusChanged(String status) {
                    // A state machine driven by the monitor. Stream "active" requests the
                    // "testing" transition, broadcast "testing" requests "live", and "live" and
                    // "complete" only update local state. Each transition is requested once,
                    // because the listener fires only on a change of status.
                    if (status.equals("active")) {
                        // Stream detected, start a status check for broadcast stream
                        mMtStreamActive = true;
                        startTransition("testing");
                    } else if (status.equals("testing")) {
                        setPublishingState(PublishingState.READY);
                        getMainViewController().saveSettings();
                        startTransition("live");
                    } else if (status.equals("live")) {
                        setPublishingState(PublishingState.LIVE);
                        getMainViewController().saveSettings();
                        // Once live, polling slows from 1 s to 10 s. The loop reads
                        // mMtStatusCheckInterval on every pass, so the next wait already uses the
                        // new interval.
                        mMtStatusCheckInterval = STATUS_CHECK_LONG_INTERVAL;
                    } else if (status.equals("complete")) {
                        setPublishingState(PublishingState.NONE);
                        getMainViewController().saveSettings();
                        // Marks the broadcast as ended on the service, so closeBroadcast
                        // transitions it to "complete" instead of deleting it.
                        mYouTubeLiveComplete = true;
                        // Runs on the monitor thread, so stopping the recorder here happens
                        // outside the broadcast-creation lock.
                        mRecorder.stop();
                    }
                }
            };
        startMonitorThread(callbackListener);
    }

    @Override
    public int startStreaming() {
        // Issue the streaming parameters inside an async thread
        final Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker holds the creation lock for the whole start. Because Java monitors
                // are reentrant, createBroadcast can take the same lock below, and closeBroadcast
                // waits until the recorder has been started.
                synchronized (getBcastCreateLock()) {
                    LiveStreamerResult result = new LiveStreamerResult();

                    // If we already have a valid LiveStream, just start the stream!
                    if (getLiveStreamInfo().isValid()) {
                        // Stream info restored from saved settings is reused without contacting
                        // the service.
                        result.setOK();
                    } else { // Create new broadcast plus stream and then start
                        result = createBroadcast();
                        if (!result.isOK()) {
                            // A creation failure is reported to every recorder listener with the
                            // result's code before the worker exits.
                            for (ScreenRecorder.ScreenRecorderListener listener : mRecorder.getListenerSet()) {
                                listener.onRecordingStopped(result.getCode(), null);
                            }
                            return;
                        }
                    }

                    // Any previous RTMP client is stopped before being replaced, so only one is
                    // running at a time.
                    if (mYtStreamClient != null) {
                        mYtStreamClient.stop();
                    }

                    // Create RTMP output stream
                    mYtStreamClient = new YtStreamClient(getLiveStreamInfo().getTitle(), getLiveStreamInfo().getRtmpUrl(), getLiveStreamInfo().getRtmpName(), new BaseStreamClient.StatusCallback() {
                            @Override
                            public void increaseEncoderBitrate() {
                            }

                            @Override
                            public void decreaseEncoderBitrate(float queueFullCriteria) {
                            }

                            @Override
                            public void onRtmpStatusChange(
                                    StreamingStatus status) {
                                // ERROR stops streaming and reports 50015 to every listener.
                                // STREAMING starts the monitor through goLive, which drives the
                                // broadcast live.
                                switch (status) {
                                    case ERROR:
                                        stopStreaming();
                                        for (ScreenRecorder.ScreenRecorderListener listener : mRecorder.getListenerSet()) {
                                            listener.onRecordingStopped(LiveStreamerResult.STREAM_ERROR, null);
                                        }
                                        break;
                                    case STREAMING:
                                        goLive();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                    final ScreenRecorder.AudioSettingsProfile audioProps = mRecorder.getSettings().getCurrentAudioProfile();
                    final ScreenRecorder.VideoSettingsProfile videoProps = mRecorder.getSettings().getCurrentVideoProfile();
                    // Audio and video properties must be set on the client before doStart hands it
                    // to the recorder.
                    mYtStreamClient.setAudioProps(audioProps.getSampleRate(), audioProps.getChannelCount(), audioProps.getBitrate(), mRecorder.getAudioFrameLengthMs());
                    mYtStreamClient.setVideoProps(videoProps.getDesiredVideoSize().x, videoProps.getDesiredVideoSize().y, videoProps.getBitrate(), videoProps.getFrameRate(), videoProps.getIFrameIntervalSec());

                    mRecorder.doStart(mYtStreamClient, videoProps, audioProps);
                }
            }
        });

        /* Watchdog to stop startStreaming() if it does not finish within the timeout */
        Thread watchdogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits up to START_TIMEOUT, 30 s, for the worker. If it is still running, it
                    // is interrupted and every listener is told 50003. An interrupt only ends
                    // blocking waits such as the auth wait, so the worker may keep running
                    // afterwards.
                    asyncThread.join(START_TIMEOUT);
                    if (asyncThread.isAlive()) {
                        Log.e(TAG, "youtube streaming failed. Res = 50003");
                        asyncThread.interrupt();

                        for (ScreenRecorder.ScreenRecorderListener listener : mRecorder.getListenerSet()) {
                            listener.onRecordingStopped(LiveStreamerResult.ERROR_TIMEOUT, null);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });

        // Start stream between the worker threads and return 0 fast for UI to remain responsive
        asyncThread.start();
        watchdogThread.start();
        // Returns 0 at once. The real outcome reaches callers only through the recorder listeners.
        return 0;
    }

    /**
     * Utility method to setup Youtube API
     */
    private void setupYoutubeApi(GoogleClientRequestInitializer myGcInitializer) {
        // mYoutube is static, so each call replaces the client for every instance. The token is
        // fixed inside the initializer, so a new token needs a new setup.
        final String APP_NAME = mContext.getApplicationInfo().name;
        // Ensure we have a valid app name
        String appName = (APP_NAME == null ? "ScreenRecorder" : APP_NAME);
        // Ensure the account name is set
        mCredential.setSelectedAccountName(mAccountName);
        // Youtube object builder method
        mYoutube = new YouTube.Builder(mTransport, mJsonFactory, mCredential).setApplicationName(appName).setGoogleClientRequestInitializer(myGcInitializer).build();
    }

    @Override
    public void stopStreaming() {
        stopMonitorThread();
        // Stops the monitor first, then the RTMP client under the lock. The broadcast itself stays
        // on the service until closeBroadcast.
        synchronized (getBcastCreateLock()) {
            if (mYtStreamClient != null) {
                mYtStreamClient.stop();
            }
        }
    }

    /**
     * Missing keys give empty strings, PRIVATE, and publishing state ordinal 0.
     */
    public void loadSettings(SharedPreferences prefs) {
        if (prefs != null) {
            mAccountName = prefs.getString(PREF_NAME_ACCOUNT_NAME, "");
            mBroadcastTitle = prefs.getString(PREF_NAME_BROADCAST_TITLE, "");
            mPrivacy = prefs.getInt(PREF_NAME_PRIVACY, PRIVATE);
            getLiveStreamInfo().setRtmpName(prefs.getString(PREF_NAME_LASTLIVESTREAM_NAME, ""));
            getLiveStreamInfo().setTitle(prefs.getString(PREF_NAME_LASTLIVESTREAM_TITLE, ""));
            getLiveStreamInfo().setRtmpUrl(prefs.getString(PREF_NAME_LASTLIVESTREAM_URL, ""));
            getLiveStreamInfo().setShareUrl(prefs.getString(PREF_NAME_LASTLIVESTREAM_SHAREURL, ""));
            getLiveStreamInfo().setShareTitle(prefs.getString(PREF_NAME_LASTLIVESTREAM_SHARETITLE, ""));
            mStreamId = prefs.getString(PREF_NAME_LASTLIVESTREAM_STREAMID, "");
            mBroadcastId = prefs.getString(PREF_NAME_LASTLIVESTREAM_BROADCASTID, "");
            setPublishingState(prefs.getInt(PREF_NAME_LASTLIVESTREAM_PUBLISHSTATE, 0));
        }
    }

    public void saveSettings(SharedPreferences prefs) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_ACCOUNT_NAME, mAccountName);
                editor.putString(PREF_NAME_BROADCAST_TITLE, mBroadcastTitle);
                editor.putInt(PREF_NAME_PRIVACY, mPrivacy);
                // Save latest live stream
                editor.putString(PREF_NAME_LASTLIVESTREAM_NAME, getLiveStreamInfo().getRtmpName());
                editor.putString(PREF_NAME_LASTLIVESTREAM_TITLE, getLiveStreamInfo().getTitle());
                editor.putString(PREF_NAME_LASTLIVESTREAM_URL, getLiveStreamInfo().getRtmpUrl());
                editor.putString(PREF_NAME_LASTLIVESTREAM_SHAREURL, getLiveStreamInfo().getShareUrl());
                editor.putString(PREF_NAME_LASTLIVESTREAM_SHARETITLE, getLiveStreamInfo().getShareTitle());
                editor.putString(PREF_NAME_LASTLIVESTREAM_STREAMID, mStreamId);
                editor.putString(PREF_NAME_LASTLIVESTREAM_BROADCASTID, mBroadcastId);
                // The publishing state is stored by ordinal and read back through
                // setPublishingState(int), so reordering PublishingState changes the meaning of
                // saved values.
                editor.putInt(PREF_NAME_LASTLIVESTREAM_PUBLISHSTATE, getPublishingState().ordinal());

                // commit writes synchronously on the calling thread, and its result is ignored.
                editor.commit();
            }
        }
    }

    public int getPrivacy() {
        return mPrivacy;
    }

    public void setPrivacy(int privacy) {
        mPrivacy = privacy;
    }

    @Override
    public String getAccountName() {
        return mAccountName;
    }

    @Override
    public String getBroadcastTitle() {
        return mBroadcastTitle;
    }

    @Override
    public void setBroadcastTitle(String broadcastTitle) {
        mBroadcastTitle = broadcastTitle;
    }

    @Override
    public String getUserEmail() {
        // No email is exposed; this always returns null.
        return null;
    }

    @Override
    public Bitmap getUserIcon() {
        return null;
    }

    @Override
    public boolean pause() {
        // Does nothing and always returns true.
        return true;
    }

    @Override
    public void resume(ScreenRecorder.IAsyncResultListener resultCallback) {
        // Needs no service work and reports OK at once.
        if (resultCallback != null) {
            LiveStreamerResult res = new LiveStreamerResult();
            res.setOK();
            resultCallback.onResult(res);
        }
    }

    @Override
    public int getStreamViewersCount() {
        return mMtViewersCount;
    }

    /**
     * Inner class used to set the authorization
     */
    class MyGoogleClientRequestInitializer implements GoogleClientRequestInitializer {
        private String mAuthToken;

        public MyGoogleClientRequestInitializer(String token) {
            mAuthToken = token;
        }

        @Override
        public void initialize(AbstractGoogleClientRequest<?> request)
                throws IOException {
            // Every request carries the token captured when this initializer was built. The
            // credential is also passed to the builder.
            request.getRequestHeaders().setAuthorization("Bearer " + mAuthToken);
        }
    }
}
