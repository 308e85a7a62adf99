/*
 * Runs a Twitch live broadcast for the screen recorder. The class keeps one set of session
 * credentials, authorizes and creates the stream through TwitchStreamerSession, then on a
 * background thread builds a TwStreamClient from the live stream info and starts the recorder into
 * it with the active audio/video profile. A front-app tracker pauses the recorder when another app
 * comes to the front and resumes it when the monitored game returns, and alerts let the user
 * accept a non-game app as a custom game. A chat client forwards messages to recorder listeners
 * and reconnects with a delay. Credential reads and writes run under getBcastCreateLock, and
 * gameplay and pause durations are reported through GaHelper when streaming resumes or stops.
 */
package com.velnenor.screenrecording.streaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.velnenor.gagtmhelper.GaHelper;
import com.velnenor.livestreamer.api.LiveSessionCredentials;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.livestreamer.api.StreamParameters;
import com.velnenor.livestreamer.twitch.TwitchChannelInfoResponse;
import com.velnenor.livestreamer.twitch.TwitchChatInfoResponse;
import com.velnenor.livestreamer.twitch.TwitchStreamResponse;
import com.velnenor.livestreamer.twitch.TwitchStreamerSession;
import com.velnenor.screenrecording.AlertView;
import com.velnenor.screenrecording.ControlsMainView;
import com.velnenor.screenrecording.R;
import com.velnenor.screenrecording.ScreenRecorder;
import com.velnenor.screenrecording.TwitchFrontGameTracker;

import java.io.IOException;
import java.util.Date;

public class TwitchBroadcastClient extends AbstractBroadcastClient
{
    private static final String TAG = "TwitchBroadcastClient";
    private static final boolean LOGS_ENABLED = false;
    
    /**
     * Year length in ms: 365*24*60*60*1000 = 31,536,000,000, which is larger than the int range,
     * so the 365L literal forces long arithmetic. loadSettings drops stored credentials once they
     * are older than this.
     */
    private static final long ONE_YEAR_IN_MS = 365L * 24 * 60 * 60 * 1000;
    
    /**
     * Result codes for recorder listeners; ERR_TOO_SLOW_NETWORK is sent by
     * askUserToDecreaseVideoProfile when no lower video profile exists.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_GENERIC_ERROR = 9100;
    public static final int ERR_CANT_RESUME_NOT_A_TWITCH_GAME = 9107;
    public static final int ERR_CANT_START_NOT_A_TWITCH_GAME  = 9108;
    public static final int ERR_TOO_SLOW_NETWORK = 9109;
    
    /**
     * Length of the Twitch commercial to run (sec)
     */
    public final static int TWITCH_ADVERTISEMENT_LENGTH_SEC = 30;
    /**
     * Delay before the Twitch commercial is started (ms).
     */
    public final static int OWN_ADVERTISEMENT_LENGTH_MS     = 10000;

    /**
     * Monitor that runCommercials waits on for the lead-in delay; Object.wait needs the caller to
     * hold this monitor, and a notify on it ends the wait early.
     */
    private Object mCommercialsLock;

    /**
     * The two token keys hold the tokens in the reordered form that saveSettings writes, not in
     * the form the service returned.
     */
    private static final String PREF_NAME_AUTH_TOKEN = "tw_00001";
    private static final String PREF_NAME_REFRESH_TOKEN = "tw_00002";
    private static final String PREF_NAME_EXPIRY = "tw_expires_in";
    private static final String PREF_NAME_USER_NAME = "tw_user_name";
    private static final String PREF_NAME_USER_EMAIL = "tw_user_email";
    private static final String PREF_NAME_USER_DISPNAME = "tw_user_dispname";
    private static final String PREF_NAME_ACCESSED_AT = "tw_access_at";
    private static final String PREF_BCAST_TITLE = "tw_bcast_title";
    private static final String PREF_GAME_TITLE = "tw_game_title";
    
    /**
     * Both titles start empty and are persisted by saveSettings; the game title is rewritten as
     * the front app changes, and an empty game title means no game is being tracked.
     */
    private String mBroadcastTitle;
    private String mGameTitle;  
    
    /**
     * Shared credentials: authorize copies into this object, logout resets it, and createBroadcast
     * reads it, all under getBcastCreateLock; the instance itself is never replaced.
     */
    private final LiveSessionCredentials mSessionCreds;
    private TwitchStreamerSession mTwitchServiceSession;
    
    private ScreenRecorder mRecorder = null;
    private TwitchFrontGameTracker mTwFrontGameTracker = null;
    /**
     * Replaced on every setupTwitchStream, which stops the previous instance first.
     */
    private TwStreamClient mTwStreamClient = null;
    private TwChatClient mTwChatClient;  

    /**
     * Pause and gameplay start times are System.nanoTime()/1000000, a monotonic clock, so their
     * differences are durations, not wall-clock times.
     */
    private String      mPausedApplicationLabel;
    private long        mGamePlayStartTimeMs;
    // start time of the pause while another app was in front
    private long        mGamePauseStartTimeMs; 
    /**
     * mIsGameStreaming is true while gameplay time is being timed; mIsStreamingPaused is true from
     * resetGamePausedValues until reportGamePausedToGa reports it.
     */
    private boolean     mIsGameStreaming;
    private boolean     mIsStreamingPaused;
    /**
     * Wall-clock ms of the last successful stream creation, or the loaded value; saveSettings
     * stores it with the access token.
     */
    private long        mLastTokenAccessTime;
    /**
     * Set only when processFrontAppChange paused the recorder itself, so the automatic resume
     * skips pauses the user made; setupTwitchStream and doResume clear it.
     */
    private boolean     mIsAutoPaused;
    /**
     * Profile in use by the stream; askUserToDecreaseVideoProfile steps down from this id.
     */
    private int mActiveProfileId;
 
    
    /**
     * The client id plus getPartZero() followed by getPartOne() make up the client credentials
     * passed to LiveSessionCredentials and to authorize.
     */
    private static final String twitchClientId = "YOUR_TWITCH_CLIENT_ID";

    private String getPartOne ()
    {
        String    res    = "YOUR_CLIENT_SECRET_PART_2";
        return res;
    }
    
    private String getPartZero()
    {
        String  res     = "YOUR_CLIENT_SECRET_PART_1";
        return res;
    }

    
    /**
     * Chat reconnect timing: each of the first 6 disconnects since the last successful connect
     * waits 10 s, later ones wait 120 s; for example the 7th in a row waits 2 min.
     */
    private static final int CHAT_RECONNECT_DELAY_MS = 10 * 1000;   // 10 sec
    private static final int CHAT_RECONNECT_LONGDELAY_MS = 120 * 1000; // 2 min
    private static final int CHAT_RECONNECT_ATTEMPTS = 6;           

    
    /**
     * Only builds local objects (credentials, service session, front-app tracker bound to this
     * client, idle chat client); no network call happens until createBroadcast or authorize.
     */
    public TwitchBroadcastClient(Context ctxt, ControlsMainView.ControlsMainController controller, ScreenRecorder rec)
    {
        super(ctxt, controller);
        mCommercialsLock = new Object();

        mBroadcastTitle = "";
        mGameTitle = "";
        mSessionCreds = new LiveSessionCredentials(twitchClientId, getPartZero() + getPartOne());        
        mLastTokenAccessTime = 0;
        mTwitchServiceSession = new TwitchStreamerSession(ctxt);
        mRecorder = rec;
        mTwFrontGameTracker = new TwitchFrontGameTracker(ctxt, this);
        mTwChatClient = new TwChatClient();
        mPausedApplicationLabel   = "";
        mGamePlayStartTimeMs      = 0;
        mGamePauseStartTimeMs     = 0;
        mIsGameStreaming      = false;
        mIsStreamingPaused    = false;
    }

    /**
     * Under the create lock, makes sure a token exists, creates the stream with the user titles,
     * reauthorizes and retries once on failure, then sets the share title and pushes the titles
     * online. Java monitors are reentrant, so the nested locks in authorize and
     * updateOnlineBroadcastTitles do not block this thread. Exceptions are swallowed and whatever
     * res held at that point is returned.
     */
    @Override
    public LiveStreamerResult createBroadcast()
    {
        LiveStreamerResult res = new LiveStreamerResult();

        synchronized (getBcastCreateLock()) {
            
            try
            {
                // No token yet: the controls are hidden while the authorization UI is shown and
                // made visible again whatever the outcome.
                if (mSessionCreds.getAccessToken().equals(""))
                {
                    if (getMainViewController() != null) {
                        getMainViewController().hideControlsView ();                        
                    }
                    res = authorize (); 
                    if (getMainViewController() != null) {
                        getMainViewController().makeControlsVisible ();
                    }
                    if (!res.isOK ()) {
                        return res;
                    }
                }
                
                if (!mSessionCreds.getAccessToken ().equals(""))
                {
                    
                    String bcastTitle = addXperiaSuffixToTitle (mBroadcastTitle);
                    
                    StreamParameters streamParams = new StreamParameters (bcastTitle, mGameTitle);
    
                    // Create the stream
                    res = mTwitchServiceSession.createStream(mSessionCreds, streamParams, getLiveStreamInfo());
                    // A stored token may be rejected, so one reauthorization and one retry are
                    // made; if the token is still empty afterwards, the result of authorize is
                    // returned.
                    if (!res.isOK ())
                    {
                        // If create stream with stored credentials failed, authorize again and retry.
                        res = authorize ();
                        if (!mSessionCreds.getAccessToken().equals("")) {
                            res = mTwitchServiceSession.createStream(mSessionCreds, streamParams, getLiveStreamInfo());
                        }
                    }
                    
                    if (res.isOK()) {
                        // update share title
                        getLiveStreamInfo().setShareTitle (addXperiaSuffixToTitle(mBroadcastTitle));
    
                        // From here res is the title-update result, so a created stream whose
                        // titles fail to update reports that failure, while the access time is
                        // still stamped.
                        res = updateOnlineBroadcastTitles(); // Set user chosen titles for stream
                        mLastTokenAccessTime = new Date().getTime();
                    }
                }
            } catch (RemoteException e) {
            } catch (Exception e) {
            }
            
            return res;
        }
    }
    
  
    @Override
    public void closeBroadcast()
    {
        stopChatClient ();
    }
    
    /**
     * Authorizes on a copy of the credentials so the lock is not held during the service call
     * unless the caller already holds it, as createBroadcast does. The copy is written back only
     * on success, so a failed attempt leaves the existing credentials untouched.
     */
    @Override
    public LiveStreamerResult authorize()
    {        
        LiveStreamerResult res = new LiveStreamerResult();            
        LiveSessionCredentials creds = new LiveSessionCredentials ();
        
        synchronized (getBcastCreateLock ()) {
            creds.copyFrom(mSessionCreds);
        }       
 
        
        try
        {
            if (getMainViewController() != null) {
                getMainViewController().hideControlsView ();                        
            }
            res = mTwitchServiceSession.authorize(twitchClientId, getPartZero () + getPartOne (), creds);
            
        } catch (Exception e)
        {
            // Any exception from the service becomes GENERIC_ERROR carrying the exception message.
            res.setResult(LiveStreamerResult.GENERIC_ERROR, 
                          e.getMessage ());                       
        }
        if (getMainViewController() != null) {
            getMainViewController().makeControlsVisible ();
        }
        
        synchronized (getBcastCreateLock ()) {
            if (res.isOK ()) {
                mSessionCreds.copyFrom(creds);
            }
        }
        
        return res;
    }
    
    /**
     * Always reports OK; it clears only the in-memory credentials, and the stored values change
     * only when saveSettings runs next.
     */
    public LiveStreamerResult logout ()
    {
        LiveStreamerResult res = new LiveStreamerResult ();
        res.setOK ();
        synchronized (getBcastCreateLock ()) {
            if (mSessionCreds != null) {
                mSessionCreds.reset ();
            }
        }
        return res;
    }
    
    /**
     * A missing access time defaults to now, so it passes the one-year check and the token fields
     * load with their empty defaults. Tokens longer than 20 chars are reordered as (from 20 on) +
     * (10..20) + (0..10); for example a 25-char "abcdefghij0123456789VWXYZ" becomes
     * "VWXYZ0123456789abcdefghij". Shorter tokens are used as stored.
     */
    public void loadSettings (SharedPreferences preferences)
    {
        if (preferences != null)
        {
            mLastTokenAccessTime = preferences.getLong (PREF_NAME_ACCESSED_AT, new Date ().getTime ());
             
             long now = new Date ().getTime ();
             // Credentials stamped more than a year ago are reset; the titles below are loaded in
             // both cases.
             if (now < mLastTokenAccessTime + ONE_YEAR_IN_MS) {
                 
                String accToken = preferences.getString (PREF_NAME_AUTH_TOKEN, ""); 
                if (accToken.length () > 20) {
                    accToken = accToken.substring (20) + accToken.substring (10, 20) +
                               accToken.substring (0, 10);
                }
                mSessionCreds.setAccessToken(accToken);         
                
                String refToken = preferences.getString (PREF_NAME_REFRESH_TOKEN, "");   
                if (refToken.length () > 20) {
                    refToken = refToken.substring (20) + refToken.substring (10, 20) +
                               refToken.substring (0, 10);
               }
                mSessionCreds.setRefreshToken (refToken);               
                
                mSessionCreds.setExpiresAt (preferences.getLong (PREF_NAME_EXPIRY, 0));                
                mSessionCreds.setUserName (preferences.getString(PREF_NAME_USER_NAME, ""));            
                mSessionCreds.setUserEmail (preferences.getString(PREF_NAME_USER_EMAIL, ""));                
                mSessionCreds.setUserDisplayName (preferences.getString(PREF_NAME_USER_DISPNAME, ""));
             }
             else {
                 mSessionCreds.reset ();
             }
             
            // Check if there are stored name/values in the preferences object
            mBroadcastTitle = preferences.getString(PREF_BCAST_TITLE, "");
            mGameTitle = preferences.getString(PREF_GAME_TITLE, "");
        }
    }

    /**
     * Applies the same three-part reorder as loadSettings to tokens over 20 chars; the access time
     * is written only when the access token is non-null. commit() writes synchronously on the
     * calling thread.
     */
    public void saveSettings(SharedPreferences preferences)
    {
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null)
            {
                String accessToken =mSessionCreds.getAccessToken ();
                if (accessToken != null)
                {
                    if (accessToken.length () > 20) {
                        accessToken = accessToken.substring (20) + accessToken.substring (10, 20) + 
                                      accessToken.substring (0, 10);
                        prefEditor.putString (PREF_NAME_AUTH_TOKEN, accessToken);
                        prefEditor.putLong (PREF_NAME_ACCESSED_AT, mLastTokenAccessTime); 
                    }
                    else {
                        prefEditor.putString (PREF_NAME_AUTH_TOKEN, accessToken);
                        prefEditor.putLong (PREF_NAME_ACCESSED_AT, mLastTokenAccessTime); 
                    }
                }      
                
                String refreshToken = mSessionCreds.getRefreshToken ();
                if (refreshToken != null) {
                    if (refreshToken.length () > 20) {
                        refreshToken = refreshToken.substring (20) + refreshToken.substring (10, 20) + 
                                       refreshToken.substring (0, 10);
                        prefEditor.putString (PREF_NAME_REFRESH_TOKEN, refreshToken);
                    }
                    else {
                        prefEditor.putString (PREF_NAME_REFRESH_TOKEN, refreshToken);
                    }                   
                }      
                
                prefEditor.putLong (PREF_NAME_EXPIRY, mSessionCreds.getExpiresAt ());   
                prefEditor.putString(PREF_NAME_USER_NAME, mSessionCreds.getUserName ());            
                prefEditor.putString(PREF_NAME_USER_EMAIL, mSessionCreds.getUserEmail ());               
                prefEditor.putString(PREF_NAME_USER_DISPNAME, mSessionCreds.getUserDisplayName ());               
                
                prefEditor.putString(PREF_BCAST_TITLE, mBroadcastTitle);
                prefEditor.putString(PREF_GAME_TITLE, mGameTitle);
                prefEditor.commit();
            }
        }
        
    }

    /**
     * Returns "" rather than null when there are no credentials or no user name; getUserEmail
     * follows the same rule.
     */
    @Override
    public String getAccountName()
    {
        String res = "";
        if ((mSessionCreds != null) && (mSessionCreds.getUserName() != null))
        {
            res = mSessionCreds.getUserName();
        }
        return res;
    }
    
    @Override
    public String getUserEmail ()
    {
        String res = "";
        if ((mSessionCreds != null) && (mSessionCreds.getUserEmail() != null))
        {
            res = mSessionCreds.getUserEmail();
        }
        return res;
    }
    
    @Override
    public Bitmap getUserIcon()
    {
        return null;
    }
    
    @Override
    public String getShareUrl()
    {
        return  getLiveStreamInfo ().getShareUrl();
    }

    /**
     * Checks only that a token is present; the stored expiry is not consulted.
     */
    public boolean isAuthorized()
    {
        return (mSessionCreds != null) && (!mSessionCreds.getAccessToken().equals(""));
    }
    
    /**
     * Asks the service whether the label names a known game; false without a token or with a null
     * label.
     */
    public boolean isAppKnownAsGame (String frontAppLabel)
    {
        boolean isGame = false;
        
        if ((mSessionCreds != null) &&
            (!mSessionCreds.getAccessToken().equals("")) && (frontAppLabel != null))
        {
            isGame = mTwitchServiceSession.isGameKnown (mSessionCreds, frontAppLabel);
        }
        return isGame;
    }
    
    @Override
    public String getBroadcastTitle()
    {
        return mBroadcastTitle;
    }

    @Override
    public void setBroadcastTitle(String broadcastTitle)
    {
        this.mBroadcastTitle = broadcastTitle;
    }

    
    public String getGameTitle()
    {
        return mGameTitle;
    }

    public void setGameTitle(String gameTitle)
    {
        this.mGameTitle = gameTitle;
    }
    
    /**
     * Sends the titles only when a token exists, and updates the share title only if the service
     * accepted them. With no token the fresh result object is returned unchanged; exceptions
     * become GENERIC_ERROR.
     */
    @Override
    public LiveStreamerResult updateOnlineBroadcastTitles ()
    {
        LiveStreamerResult res = new LiveStreamerResult ();
        
        synchronized (getBcastCreateLock ())
        {
            try {
                if (!mSessionCreds.getAccessToken ().equals(""))
                {                
                    String bcastTitle = addXperiaSuffixToTitle (mBroadcastTitle);
                    res = mTwitchServiceSession.updateBroadcastTitles (bcastTitle, 
                                                               mGameTitle, mSessionCreds);    
                    if (res.isOK ()) {
                        // Update Share title
                        getLiveStreamInfo().setShareTitle (bcastTitle);
                    }
                }
            } catch (Exception e) {
                res.setResult (LiveStreamerResult.GENERIC_ERROR, 
                               e.getMessage ());
            }
            return res;
        }
    }

    /**
     * Returns ERR_SUCCESS at once; the real work runs on a new thread that holds the create lock.
     * It reuses valid live stream info or creates a broadcast, and on failure tells every recorder
     * listener onRecordingStopped with the code and stops. Otherwise it sets up the stream for the
     * current front app, starts the front-app monitor, and starts chat.
     */
    @Override
    public int startStreaming()
    {
        
        Thread asyncThread = new Thread (new Runnable () {
            
            @Override
            public void run ()
            {
                synchronized (getBcastCreateLock()) {
                    
                    LiveStreamerResult  res = new LiveStreamerResult ();        
                    if (getLiveStreamInfo().isValid ()) {
                        res.setOK ();
                    }
                    else {
                        res = createBroadcast ();
                        if (!res.isOK ()) {
                            for (ScreenRecorder.ScreenRecorderListener listener : mRecorder.getListenerSet())
                            {
                                listener.onRecordingStopped(res.getCode(), null);
                            }
                            return;
                        }
                    }

                    TwitchFrontGameTracker.FrontAppInfo frontApp = mTwFrontGameTracker.getFrontApplicationInfo();
                    setupTwitchStream(frontApp);                                    
                    // The monitor calls back into processFrontAppChange and reads the current game
                    // title each time, so later setGameTitle calls change which app counts as the
                    // game.
                    mTwFrontGameTracker.startMonitorThread(new TwitchFrontGameTracker.AppChangedListener() {
                        
                        @Override
                        public void onFrontAppChanged() {
                            processFrontAppChange ();
                        }
                        
                        @Override
                        public String getMonitoredGameName ()
                        {
                            return getGameTitle();
                        }
                        
                    });
                    startChatClient();                
                }
            }
            
        });
        
        asyncThread.start ();
        
        return ERR_SUCCESS;
     
    }
    
    /**
     * Any front-app change pauses a running recorder; it resumes only when the front label equals
     * the game title and the pause was automatic. For example, streaming game "X" then switching
     * to a browser pauses and stays paused; switching back to "X" finds the recorder paused, the
     * label matching and the flag set, so it resumes.
     */
    private void processFrontAppChange ()
    {
        boolean isRecorderPaused = mRecorder.isPaused ();
        // Mark that this pause was caused by Front App change.
        if (!isRecorderPaused) {
            mRecorder.pause(); 
            mIsAutoPaused  = true;
        }
                    
        // Resume if the monitored game is back in front.
        TwitchFrontGameTracker.FrontAppInfo info = 
                mTwFrontGameTracker.getFrontApplicationInfo ();
        if (info != null) {
            if (info.label.equals (getGameTitle ())) {
               if (mIsAutoPaused) {
                   mRecorder.resume ();
               }
            }
        }
    }
    
    /**
     * Only a non-empty label starts a pause interval; pause() passes mGameTitle, so with no game
     * title no pause time is recorded.
     */
    private void resetGamePausedValues (String topAppLabel)
    {
        // Record pause start
        if (topAppLabel != null && !topAppLabel.isEmpty ())
        {
            mIsStreamingPaused = true;
            mPausedApplicationLabel = topAppLabel;    
            mGamePauseStartTimeMs = System.nanoTime()/1000000;
        }
    }
    
    /**
     * Reports whole seconds paused by integer division, e.g. 65,400 ms gives 65, then clears the
     * flag so the same interval is reported only once.
     */
    private void reportGamePausedToGa ()
    {
        if (mIsStreamingPaused) {
            long curTimeMs = System.nanoTime()/1000000;
            GaHelper.trackEvent(mContext,
                                GaHelper.CustDefRecordingType.TWITCH,
                                mRecorder.getProfilesString(),
                                GaHelper.EventCategory.GAMEPLAY,
                                GaHelper.EventAction.PAUSED,
                                mPausedApplicationLabel, 
                                (curTimeMs - mGamePauseStartTimeMs)/1000L); 
            mIsStreamingPaused = false;
        }        
    }
    
    private void resetGameCompleteToGaValues (String topAppLabel)
    {
        mIsGameStreaming = true;
        mGamePlayStartTimeMs = System.nanoTime()/1000000;        
    }
    
    /**
     * Reports play time against the current game title and clears the flag; doResume calls it
     * before resetGameCompleteToGaValues, which overwrites the start time.
     */
    private void reportGameCompleteToGa ()
    {       
        if (mIsGameStreaming) {
            long curTimeMs = System.nanoTime()/1000000;
            GaHelper.trackEvent(mContext,
                    GaHelper.CustDefRecordingType.TWITCH,
                    mRecorder.getProfilesString(),
                    GaHelper.EventCategory.GAMEPLAY,
                    GaHelper.EventAction.COMPLETED,
                    mGameTitle, 
                    (curTimeMs - mGamePlayStartTimeMs)/1000L);
            
            mIsGameStreaming = false;
        }
    }
    
    /**
     * Stops any previous stream client and builds a new one from the live stream info's title,
     * RTMP URL and name; its status callback does nothing. Then the recorder's current profile is
     * applied and recording started, with the not-a-game alert enabled.
     */
    protected void setupTwitchStream (final TwitchFrontGameTracker.FrontAppInfo frontApp)
    {
        if (getLiveStreamInfo() != null)
        {
            if (mTwStreamClient != null) {
                mTwStreamClient.stop();
            }
            mIsAutoPaused = false;
            String appVersionName = "2.0.0.A.2.9";
            mTwStreamClient = new TwStreamClient(getLiveStreamInfo().getTitle(),
                                                 getLiveStreamInfo().getRtmpUrl(),
                                                 getLiveStreamInfo().getRtmpName(),
                                                 appVersionName,
                                                 new BaseStreamClient.StatusCallback() {
                @Override public void onRtmpStatusChange(StreamingStatus status) {}
                @Override public void increaseEncoderBitrate() {}
                @Override public void decreaseEncoderBitrate(float queueFullCriteria) {}
            });
            mTwStreamClient.setReconnectListener(new BaseStreamClient.ReconnectListener() {

                @Override
                public boolean onConnectionClosed(long bytesSend, int sendQ, int sendQMax)
                {
                    // Nothing sent, or a send queue at its maximum, is taken as a link too slow
                    // for the profile: returns false and offers a lower profile; otherwise returns
                    // true.
                    if (bytesSend == 0 || sendQ == sendQMax)
                    {
                        askUserToDecreaseVideoProfile(frontApp);
                        return false;
                    }
                    
                    return true;
                }
            });
            
            mActiveProfileId = mRecorder.getSettings().getProfileID();
            setupTwitchStreamVideoAudio(frontApp, mActiveProfileId, true);
        }
    }
    
    /**
     * Runs on its own thread because stopSync blocks. After stopping the recorder it asks for a
     * lower profile; the same id back means there is none, and listeners get ERR_TOO_SLOW_NETWORK.
     * Otherwise a yes/no alert is shown: OK restarts with the lower profile without the not-a-game
     * alert, Cancel leaves the recorder stopped.
     */
    private void askUserToDecreaseVideoProfile(final TwitchFrontGameTracker.FrontAppInfo frontApp)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRecorder.stopSync();
                final int lowerVideoProfileId = mRecorder.getSettings().getLowerProfileId(mActiveProfileId);
                if (lowerVideoProfileId != mActiveProfileId)
                {
                    getMainViewController().showAlertYesNo(R.string.streaming_erorr_title,
                            R.string.streaming_auto_decrease_video_quality, 0, new AlertView.AlertViewListener() {
                        
                        @Override
                        public void onAlertOK() {
                            mActiveProfileId = lowerVideoProfileId;
                            setupTwitchStreamVideoAudio(frontApp, mActiveProfileId, false);
                        }

                        @Override
                        public void onAlertCancel() {
                        }
                    });
                }
                else
                {
                    for (ScreenRecorder.ScreenRecorderListener listener : mRecorder.getListenerSet()) {
                        listener.onRecordingError(ERR_TOO_SLOW_NETWORK);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Applies the profile's audio and video settings to the stream client and starts the recorder
     * into it. If the front app is neither a known game nor a custom-enabled app, recording is
     * paused, the game title cleared and play timing stopped, with an alert only when
     * notifyIsGameResult is true. Otherwise the front app becomes the game and play timing starts.
     */
    private void setupTwitchStreamVideoAudio (final TwitchFrontGameTracker.FrontAppInfo frontApp,
            int profileId, boolean notifyIsGameResult)
    {
        ScreenRecorder.AudioSettingsProfile audioProps = mRecorder.getSettings().getAudioProfile(profileId);
        ScreenRecorder.VideoSettingsProfile videoProps = mRecorder.getSettings().getVideoProfile(profileId);
        
        mTwStreamClient.setAudioProps(audioProps.getSampleRate(), 
                                audioProps.getChannelCount(), 
                                audioProps.getBitrate(),
                                mRecorder.getAudioFrameLengthMs());
        mTwStreamClient.setVideoProps(videoProps.getDesiredVideoSize().x,
                                videoProps.getDesiredVideoSize().y,
                                videoProps.getBitrate(),
                                videoProps.getFrameRate(),
                                videoProps.getIFrameIntervalSec());
        
        mRecorder.doStart(mTwStreamClient, videoProps, audioProps); 
        if (frontApp != null) {
            // If front Application is not a known game put us in pause.
            if (!frontApp.isGame && !mTwFrontGameTracker.isCustomEnabledAppName (frontApp.label)) {
                mRecorder.pause(); 
                setGameTitle ("");
                mIsGameStreaming = false;
                if (notifyIsGameResult)
                {
                    // The caller may be a background thread, so the alert is posted to the main
                    // looper, where UI work must run.
                    Handler handler = new Handler(Looper.getMainLooper ());
                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            getMainViewController().showAlertYesNo(
                                    R.string.streaming_started_in_paused_title, 
                                    R.string.front_app_is_not_a_twitch_game, 0, 
                                    new AlertView.AlertViewListener() {

                                // Accepting makes the front app the monitored game, saves
                                // settings, and registers it as custom-enabled so later front-app
                                // and resume checks treat it as a game.
                                @Override
                                public void onAlertOK() {
                                    // Enabled the custom monitored front app.
                                    setGameTitle(frontApp.label);  
                                    mIsGameStreaming = true;
                                    getMainViewController().saveSettings ();
                                    mTwFrontGameTracker.setCustomEnabledAppName (frontApp.label);                      
                                    mRecorder.resume (); // Use the recorder resume as we are in Main thread here.
                                }

                                @Override
                                public void onAlertCancel() {
                                    mIsGameStreaming = false;
                                }                            
                            });
                    
                        }
                    });
                } //  if (notifyIsGameResult)
            }
            else {
                setGameTitle (frontApp.label);        
                resetGameCompleteToGaValues (frontApp.label);
            }
        }
        
    }
    
    /**
     * Stops chat, reports any open pause interval and then play time, and stops the monitor if it
     * is running; it does not stop the recorder or the stream client.
     */
    @Override
    public void stopStreaming()
    {   
        mTwChatClient.stopTwitchChat ();
        reportGamePausedToGa ();
        reportGameCompleteToGa();
        if (mTwFrontGameTracker != null) {
            if (mTwFrontGameTracker.isMonitoring ()) {
                mTwFrontGameTracker.stopMonitorThread();
            }
        }
    }
    
    /**
     * Never refuses; it only starts pause timing for the current game title and leaves pausing the
     * recorder to the caller.
     */
    @Override
    public boolean pause ()
    {
        boolean canPause = true;
        resetGamePausedValues (mGameTitle);
        return canPause;
    }
    
    /**
     * On a new thread, waits up to 10,000 ms (OWN_ADVERTISEMENT_LENGTH_MS) on mCommercialsLock,
     * then asks the service for a 30 s commercial. An interrupt or IO error skips the commercial
     * silently.
     */
    private void runCommercials() {
        
         Thread commercial = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (mCommercialsLock) {
                            mCommercialsLock.wait(OWN_ADVERTISEMENT_LENGTH_MS);
                        }

                        mTwitchServiceSession.runCommercial (mSessionCreds, 
                                                        TWITCH_ADVERTISEMENT_LENGTH_SEC);
                    } catch (InterruptedException e) {
                    } catch (IOException e) {
                    }
                }

            });
         commercial.start();
         
    }
    
    /**
     * If the front app is neither a game nor custom-enabled, it makes sure recording is paused and
     * posts an alert; the callback then gets OK after doResume, or an untouched result on Cancel.
     * Otherwise it resumes at once and reports OK. With no tracker or no front-app info, canResume
     * stays false and the callback is never called.
     */
    @Override
    public void resume (final ScreenRecorder.IAsyncResultListener  resultCallback)
    {
        boolean canResume = false;
        final LiveStreamerResult result = new LiveStreamerResult ();
        String appLabel = "";
        if (mTwFrontGameTracker != null) {
            final TwitchFrontGameTracker.FrontAppInfo frontApplicationInfo = 
                    mTwFrontGameTracker.getFrontApplicationInfo();
            if (frontApplicationInfo != null) {
                // If front Application is not a known game put us in pause.
                if (!frontApplicationInfo.isGame && !mTwFrontGameTracker.isCustomEnabledAppName (frontApplicationInfo.label)) {
                    if (!mRecorder.isPaused ()) {
                        mRecorder.pause (); 
                    }
                    setGameTitle ("");
                    mIsGameStreaming = false;
                    Handler handler = new Handler(Looper.getMainLooper ());
                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            getMainViewController().showAlertYesNo(
                                    R.string.streaming_started_in_paused_title, 
                                    R.string.front_app_is_not_a_twitch_game, 0, 
                                    new AlertView.AlertViewListener() {

                                @Override
                                public void onAlertOK() {
                                    // Enabled the custom monitored front app.
                                    setGameTitle(frontApplicationInfo.label);  
                                    mIsGameStreaming = true;
                                    getMainViewController().saveSettings ();
                                    mTwFrontGameTracker.setCustomEnabledAppName (frontApplicationInfo.label);  
                                    // Call resume here.
                                    doResume (frontApplicationInfo.label);
                                    result.setOK();
                                    if (resultCallback != null)
                                        resultCallback.onResult (result);
                                }

                                @Override
                                public void onAlertCancel() {
                                    if (resultCallback != null)
                                        resultCallback.onResult (result);
                                    
                                }                            
                            });
                    
                        }
                    });
                }
                else {
                    canResume = true;
                    
                } // if (!frontApplicationInfo.isGame && ...
                appLabel = frontApplicationInfo.label;
            } // if (frontApplicationInfo != null)  
        } // if (mTwFrontGameTracker != null)          
        
        if (canResume) {
            doResume (appLabel);
            result.setOK();
            if (resultCallback != null)
                resultCallback.onResult (result);
        }
    }

    /**
     * Closes the previous gameplay interval before starting a new one for appLabel, sets that
     * label as the game title and pushes the titles online (result ignored), then reports pause
     * time. It does not resume the recorder itself.
     */
    private void doResume (final String appLabel)
    {
        reportGameCompleteToGa();
        resetGameCompleteToGaValues (appLabel);
        setGameTitle(appLabel);         
        updateOnlineBroadcastTitles (); 
        // Report the time spent paused, if we were paused.
        reportGamePausedToGa ();
        mIsAutoPaused = false;                           
    }
    
    /**
     * Returns 0 when the service gives no stream info or no viewer count.
     */
    @Override
    public int getStreamViewersCount ()
    {
        int res = 0;
        if ((mTwitchServiceSession != null && mSessionCreds != null))
        {
            
            TwitchStreamResponse streamInfo = 
                        mTwitchServiceSession.getCurrentStreamInfo (mSessionCreds);
            
            if (streamInfo != null && streamInfo.viewers != null) {
                res = streamInfo.viewers;
            }
        }
        return res;
    }
    
    /**
     * Needs both chat info and channel info; if either is null, chat is not started and nothing is
     * reported.
     */
    private void startChatClient ()
    {
        if ((mTwitchServiceSession != null && mSessionCreds != null))
        {
            
            final TwitchChatInfoResponse chatInfo = 
                        mTwitchServiceSession.getChatInfo (mSessionCreds);
            if (chatInfo != null) {    
                final TwitchChannelInfoResponse channelInfo = 
                             mTwitchServiceSession.getCurrentChannelInfo ();
                if (channelInfo != null) {
                    mTwChatClient.setListener(new TwChatClient.IChatListener () {                    
                        // Counts disconnects since the last successful connect; it picks the short
                        // or long delay and is reset in onChatConnected.
                        private int mReconects = 0;
                        @Override
                        public void onChatMessage(ChatMessage chatMsg)
                        {
                            for (ScreenRecorder.ScreenRecorderListener    listener:mRecorder.getListenerSet()) {
                                listener.onChatMessage(chatMsg);
                            }
                        }
                        
                        @Override
                        public void onChatDisconnected(LiveStreamerResult result)
                        {
                            try {
                                // The sleep runs on the thread that calls onChatDisconnected, then
                                // it reconnects only if the recorder is still started, so chat
                                // stays down after streaming ends.
                                if (mReconects < CHAT_RECONNECT_ATTEMPTS) {
                                    Thread.sleep(CHAT_RECONNECT_DELAY_MS);
                                } else {
                                    Thread.sleep(CHAT_RECONNECT_LONGDELAY_MS);
                                }
                            }
                            catch (InterruptedException e) { }
                            mReconects++;
                            
                            // If we are streaming attempt to reconnect the chat client
                            if (mRecorder.isStarted())
                            {
                                mTwChatClient.startTwitchChat(channelInfo.name, mSessionCreds.getUserName (), 
                                                          mSessionCreds.getAccessToken (), chatInfo);
                            }
                        }
                        
                        @Override
                        public void onChatConnected(LiveStreamerResult result)
                        {
                            mReconects = 0; // Chat has reconnected. 
                        }
                    });
                    mTwChatClient.startTwitchChat(channelInfo.name, mSessionCreds.getUserName (), 
                                                  mSessionCreds.getAccessToken (), chatInfo);
                    
                }
            }
        }
    }

    private void stopChatClient ()
    {
        mTwChatClient.stopTwitchChat();
    }

}
