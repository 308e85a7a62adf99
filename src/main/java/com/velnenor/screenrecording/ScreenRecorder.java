/*
 * Records the screen and microphone, either to a local MP4 file or to a live broadcast. Encoders
 * are built from a chosen quality profile: an AVC video encoder fed through an input surface by a
 * display frame handler, and an AAC audio encoder fed by a microphone wrapper. Both encoders go to
 * a MuxerTracksHandler, which writes them to an ITracksMuxer and reports back through the listener
 * callbacks implemented here. Start, stop, pause and resume share the fields under mStateLock, and
 * stop, pause and resume do their work on new background threads. The expected order is
 * loadSettings, then an optional broadcast session, then start or doStart, and finally stop.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.velnenor.display.encoding.AudioRecordWrapper;
import com.velnenor.display.encoding.FrameInputHandler;
import com.velnenor.display.encoding.ITracksMuxer;
import com.velnenor.display.encoding.MediaMuxerWrapper;
import com.velnenor.display.encoding.MuxerTracksHandler;
import com.velnenor.display.encoding.inputhandlers.DisplayFrameInputFactory;
import com.velnenor.gagtmhelper.GaHelper;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.streaming.AbstractBroadcastClient;
import com.velnenor.screenrecording.streaming.ChatMessage;
import com.velnenor.screenrecording.streaming.TwitchBroadcastClient;
import com.velnenor.screenrecording.streaming.YoutubeBroadcastClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the muxer's event listener, so muxer start, stop and errors drive audio capture,
 * listener notification and file deletion. It is also the audio wrapper's listener, so audio
 * failures reach the ScreenRecorderListener set.
 */
public class ScreenRecorder 
implements MuxerTracksHandler.MediaEventsListener, AudioRecordWrapper.AudioRecordWrapperListener
{

    /**
     * Codes returned by doStart and passed to listeners; ERR_SUCCESS is zero and is the value
     * every callback compares against to tell success from failure.
     */
    public static final int ERR_SUCCESS = 0; // no errors
    public static final int ERR_GENERIC_ERROR = 3000; // General error
    public static final int ERR_CANT_INIT_VIRTUAL_DISPLAY = 3001; // Can't init virtual display
    public static final int ERR_CANT_SETUP_VIRTUAL_DISPLAY = 3002; // Can't setup virtual display
    public static final int ERR_CANT_INIT_VIDEO_CODEC = 3003; // Can't init video codec
    public static final int ERR_CANT_INIT_AUDIO_CODEC = 3004; // Can't init audio codec
    public static final int ERR_CANT_CONFIGURE_VIDEO_CODEC = 3005; // Failed to configure video codec
    public static final int ERR_CANT_CONFIGURE_AUDIO_CODEC = 3006; // Failed to configure audio codec

    /**
     * Smallest limit setMaxOutputFileSize accepts: 10*1024*1024 = 10485760 bytes.
     */
    public static final long MIN_VIDEO_FILE_SIZE_BYTES = 10*1024*1024;
    /**
     * Default size cap restored by setDefaultRecordingLimit, equal to 2147483647 bytes.
     */
    public static final long MAX_VIDEO_FILE_SIZE_BYTES = Integer.MAX_VALUE;

    private static final String TAG = "ScreenRecorder";
    private static final boolean LOGS_ENABLED = false;
    private static final boolean USE_OPENGL = true;

    /**
     * Text handed to createPauseOverlays in doStart, shown on the overlay while the recording is
     * paused.
     */
    private static final String PAUSED_BROADCAST_MESSAGE = "Broadcast has been paused and will soon resume ";

    private MediaCodec mVideoCodec = null;
    private MediaCodec mAudioCodec = null;
    private MuxerTracksHandler mMuxTracksHandler = null;
    private MediaMuxerWrapper mMuxerWrp = null;
    private FrameInputHandler mDispHandler = null;
    private AudioRecordWrapper mAudioRec = null;
    private Context mContext = null;
    private Settings mSettings = new Settings();
    /**
     * A copy-on-write set lets listeners be added or removed while the pause, resume and muxer
     * paths iterate it on other threads; adding the same listener twice keeps one entry.
     */
    private Set<ScreenRecorderListener> mListenerSet = new CopyOnWriteArraySet<ScreenRecorder.ScreenRecorderListener>();
    private Bitmap mLastScreenShot = null;
    /**
     * The size and time limits are exclusive. Each setter turns the other limit off with -1, and
     * isRecordingLimitReached skips any limit equal to -1.
     */
    private long mOutFileSizeLimit = MAX_VIDEO_FILE_SIZE_BYTES;
    private long mRecordingTimeLimitMs = -1;
    /**
     * Monotonic milliseconds (nanoTime / 1000000) taken when the muxer starts, and measured
     * against mRecordingTimeLimitMs.
     */
    private long mRecordingStartTimeMs = 0;
    private YoutubeBroadcastClient mYtLiveClient = null;
    private TwitchBroadcastClient mTwLiveClient = null;
    /**
     * Null during a plain local recording. It is chosen by startRemoteStreaming or
     * createBroadcastSession and cleared by closeBroadcastSessions; stop, pause and resume talk to
     * the broadcast only through it.
     */
    private AbstractBroadcastClient mActiveBcastClient = null;
    /**
     * Volatile because isPaused and isStarted read these flags without taking mStateLock, while
     * the worker threads write them under the lock.
     */
    private volatile boolean mIsPaused = false;
    private volatile boolean mIsStarted = false;
    private Surface mVideoCodecSurface;
    private MediaPlayer mAdsVideoPlayer = null;
    /**
     * Serialises doStart, stopSync and the pause and resume workers, so a teardown cannot run in
     * the middle of a setup or a pause change.
     */
    private ReentrantLock mStateLock = new ReentrantLock();
    private GaHelper.CustDefRecordingType  mRecordingType = GaHelper.CustDefRecordingType.LOCAL;
    private long mStreamingStartTimeMs = 0;
    private boolean mIsStreamingStarted = false;
    /**
     * Set in doStart from the profile; for the 2500000 bps live profile the range becomes 1250000
     * to 5000000.
     */
    private int mVideoBitrate;
    private int mVideoBitrateMin;
    private int mVideoBitrateMax;
    /**
     * Start of the current pause in monotonic milliseconds, valid only while mIsPausingStarted is
     * true.
     */
    private long mPausingStartTimeMs = 0;
    private boolean mIsPausingStarted = false;
    /**
     * Kept from start() so deleteVideoFileOnError knows which file to remove after a muxer
     * failure.
     */
    private VideoFileDescriptor mVFileDescriptor;
    /**
     * Starts muted and is applied to each new AudioRecordWrapper in doStart, so calling mute()
     * before a recording starts still takes effect.
     */
    private boolean mIsMute = true;

    /**
     * Receives the two surfaces from MuxerTracksHandler.setupSurfaces. The display frame handler
     * draws into the first surface; the clip player renders into the second, which is used while
     * pause has switched the frame source to VIDEO_FILE.
     */
    private MuxerTracksHandler.IRndSurfacesReadyListener mMuxerSurfacesReadyListener = new MuxerTracksHandler.IRndSurfacesReadyListener() {
        public void onSurfacesReady(Surface displayTarget, Surface videoTarget, Point desiredVideoSize, Point displaySize) {
            //configure dispHandler encoder input
            if (mDispHandler != null) {
                // mDispHandler is created in doStart before setupSurfaces is called, so during
                // start this branch is normally taken.
                mDispHandler.setup(desiredVideoSize, displaySize, displayTarget);
            }

            //connect ads video player with output surface
            if (mAdsVideoPlayer != null) {
                // The player is created by setupAdsVideoPlayer later in doStart than
                // setupSurfaces, so it is attached here only if this callback runs after that
                // point.
                mAdsVideoPlayer.setSurface(videoTarget);
            }
        }
    };

    /**
     * Constructor
     */
    public ScreenRecorder(Context context, ControlsMainView.ControlsMainController bcastController) {
        // Both broadcast clients are built at once and receive this recorder. Settings can then
        // call getAccountName and similar methods on them without null checks.
        this.mContext = context;

        // initializes ytLiveClient and twLiveClient objects
        mTwLiveClient = new TwitchBroadcastClient(mContext, bcastController, this);
        // The same controller is shared by both clients; which one is used is decided later from
        // the streaming type.
        mYtLiveClient = new YoutubeBroadcastClient(mContext, bcastController, this);
    }

    /**
     * Carries one of the ERR_ codes, or the muxer's own start code, so doStart's catch block can
     * return it and pass it to listeners.
     */
    private class ScreenRecordingException extends Exception {
        
        private int mErrorCode;

        public ScreenRecordingException(String message, int errorCode) {
            super (message);
            this.mErrorCode = errorCode;;
        }

        public ScreenRecordingException(String message, int errorCode, Throwable cause) {
            super (message, cause);
            this.mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    // Settings profile
    public static class VideoSettingsProfile {
        /**
         * Indexed by the Settings ids HIGH=0, MEDIUM=1 and LOW=2. The sizes are stored landscape,
         * width first, and swapped at use for portrait.
         */
        public final static VideoSettingsProfile[] PROFILES = {
            new VideoSettingsProfile(1920, 1080, 17500000, 60, 1), //1080p/60fps/17.5Mb/i-frame every second for local recording
            new VideoSettingsProfile(1280, 720, 7000000, 60, 1),   //720p/60fps/7Mb/i-frame every second for local recording
            new VideoSettingsProfile( 854, 480, 1000000, 60, 1)    //480p/60fps/1Mb/i-frame every second for local recording
        };
        /**
         * Same indices as PROFILES, but with lower bitrates, 30 fps and a key frame every 2
         * seconds; getVideoProfile picks this array when storage is STREAMING.
         */
        public final static VideoSettingsProfile[] LIVE_PROFILES = {
                new VideoSettingsProfile(1920, 1080, 4500000, 30, 2), //1080p/30fps/4.5Mb/i-frame every 2 seconds for live streaming
                new VideoSettingsProfile(1280,  720, 2500000, 30, 2),   //720p/30fps/2.5Mb/i-frame every 2 seconds for live streaming
                new VideoSettingsProfile( 640,  360, 750000, 30, 2)    //360p/30fps/0.75Mb/i-frame every 2 seconds for live streaming
        };
        
        private final Point mDesiredVideoSize;
        private final int mBitRate;
        private final int mFrameRate;
        private final int mIFrameIntervalSeconds;

        public VideoSettingsProfile(int width, int height, int bitrate, int frameRate, int iFrameInterval) {
            mDesiredVideoSize = new Point(width, height);
            mBitRate = bitrate;
            mFrameRate = frameRate;
            mIFrameIntervalSeconds = iFrameInterval;
        }

        /**
         * Builds an AVC format whose width and height follow the orientation. The 1280x720 profile
         * gives 1280 by 720 in landscape and 720 by 1280 in portrait.
         */
        public MediaFormat getMediaFormat(boolean landscape) {
            MediaFormat mediaFormat;
            if (landscape)
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getDesiredVideoSize().x, getDesiredVideoSize().y);
            else
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getDesiredVideoSize().y, getDesiredVideoSize().x);

            if (mediaFormat != null) {
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate());
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
                // Key-frame spacing is given in seconds: 1 for the local profiles and 2 for the
                // live ones.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameIntervalSeconds);
            }
            return mediaFormat;
        }

        public int getIFrameIntervalSec() {
            return mIFrameIntervalSeconds;
        }

        public Point getDesiredVideoSize() {
            return mDesiredVideoSize;
        }

        public int getBitrate() {
            return mBitRate;
        }

        public int getFrameRate() {
            return mFrameRate;
        }

        /**
         * Uses the same swap as getMediaFormat so the text matches the encoded size, for example
         * "720x1280" for the 720p profile in portrait.
         */
        public String getResolutionString(boolean landscape) {
            if (!landscape)
                return mDesiredVideoSize.y + "x" + mDesiredVideoSize.x;
            return mDesiredVideoSize.x + "x" + mDesiredVideoSize.y;
        }
    }

    // AudioSettings profile
    public static class AudioSettingsProfile {

        /**
         * Shares its indices with VideoSettingsProfile, so one profile id selects a matching video
         * and audio pair; both arrays hold three entries with the same values.
         */
        public static final AudioSettingsProfile[] PROFILES = {
            new AudioSettingsProfile(48000, 2, 192000), //Stereo/192kbps for local recording
            new AudioSettingsProfile(48000, 2, 164000), //Stereo/164kbps for local recording
            new AudioSettingsProfile(48000, 2, 128000)  //Stereo/128kbps for local recording
        };
        public static final AudioSettingsProfile[] LIVE_PROFILES = {
                new AudioSettingsProfile(48000, 2, 192000), //Stereo/192kbps for live streaming
                new AudioSettingsProfile(48000, 2, 164000), //Stereo/164kbps for live streaming
                new AudioSettingsProfile(48000, 2, 128000)  //Stereo/128kbps for live streaming
        };

        private int mSampleRate;
        private int mChannelCount;
        private int mBitrate;

        AudioSettingsProfile(int sampleRate, int channelCount, int bitRate) {
            setSampleRate(sampleRate);
            setChannelCount(channelCount);
            this.mBitrate = bitRate;
        }

        /**
         * AAC LC format; the channel count also decides, through isStereo, whether doStart asks
         * the microphone wrapper for stereo capture.
         */
        public MediaFormat getMediaFormat() {
            MediaFormat mediaFormat = new MediaFormat();
            if (mediaFormat != null) {
                mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, getSampleRate());
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannelCount());
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            }

            return mediaFormat;
        }

        /**
         * Exactly two channels count as stereo; any other count is passed to setupRecordingMic as
         * mono.
         */
        public boolean isStereo() {
            return getChannelCount() == 2;
        }

        public int getBitrate() {
            return mBitrate;
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        public void setSampleRate(int mSampleRate) {
            this.mSampleRate = mSampleRate;
        }

        public int getChannelCount() {
            return mChannelCount;
        }

        public void setChannelCount(int mChannelCount) {
            this.mChannelCount = mChannelCount;
        }
    }

    // Settings
    public class Settings {

        /**
         * Profile ids index the profile arrays, with a higher id meaning lower quality; LANDSCAPE
         * and PORTRAIT are the stored orientation values.
         */
        public static final int HIGH = 0;
        public static final int MEDIUM = 1;
        public static final int LOW = 2;
        public static final int LANDSCAPE = 0;
        public static final int PORTRAIT = 1;
        /**
         * SharedPreferences keys read by load and written by save; the two enum types are stored
         * by their constant names.
         */
        private static final String PREF_NAME_ORIENTATION = "video.orientation";
        private static final String PREF_NAME_LOCAL_PROFILE = "video.profile_id";
        private static final String PREF_NAME_LIVE_PROFILE = "live.profile_id";
        private static final String PREF_STORAGE_TYPE = "storage.type";
        private static final String PREF_STREAMING_TYPE = "streaming.type";

        private int mLocalProfileId = HIGH;
        /**
         * The live default is LOW, which selects the 640x360 live profile.
         */
        private int mLiveProfileId = LOW; //360p
        private int mOrientation = LANDSCAPE;
        private StorageType mStorageType = StorageType.LOCAL;
        private StreamingType mStreamingType = StreamingType.NONE;

        /**
         * A null prefs object leaves every field as it was. Missing keys fall back to the defaults
         * shown, and unknown enum strings fall back through fromString. The profile ids are not
         * range-checked here; getVideoProfile returns null for an id outside 0 to 2.
         */
        public void load(SharedPreferences prefs) {

            if (prefs != null) {
                mOrientation = prefs.getInt(PREF_NAME_ORIENTATION, LANDSCAPE);
                mStorageType = StorageType.fromString(prefs.getString(PREF_STORAGE_TYPE, StorageType.LOCAL.toString()));
                mStreamingType = StreamingType.fromString(prefs.getString(PREF_STREAMING_TYPE, StreamingType.NONE.toString()));
                mLocalProfileId = prefs.getInt(PREF_NAME_LOCAL_PROFILE, HIGH);
                mLiveProfileId = prefs.getInt(PREF_NAME_LIVE_PROFILE, LOW);
            }
        }

        /**
         * Writes both profile ids, so switching between local and streaming keeps a separate
         * choice for each.
         */
        public void save(SharedPreferences prefs) {
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt(PREF_NAME_LOCAL_PROFILE, mLocalProfileId);
                    edit.putInt(PREF_NAME_LIVE_PROFILE, mLiveProfileId);
                    edit.putInt(PREF_NAME_ORIENTATION, mOrientation);
                    edit.putString(PREF_STORAGE_TYPE, mStorageType.toString());
                    edit.putString(PREF_STREAMING_TYPE, mStreamingType.toString());
                    // apply() sets the values in memory at once, so a load right after this
                    // reads them, and writes them to disk off the caller's thread.
                    edit.apply();
                }
            }
        }

        /**
         * Streaming is always treated as landscape, whatever orientation is stored.
         */
        public boolean isLandscape() {
            return ((mOrientation == LANDSCAPE) || (mStorageType == StorageType.STREAMING));
        }

        public VideoSettingsProfile getCurrentVideoProfile() {
            // The result is null when the stored id is out of range, and getProfilesString and
            // getAppriximateVideoLenInBytes dereference it.
            return ((mStorageType == StorageType.STREAMING)? getVideoProfile(mLiveProfileId): getVideoProfile(mLocalProfileId));
        }

        public AudioSettingsProfile getCurrentAudioProfile() {
            return ((mStorageType == StorageType.STREAMING)? getAudioProfile(mLiveProfileId): getAudioProfile(mLocalProfileId));
        }

        public int getProfileID() {
            return ((mStorageType == StorageType.STREAMING)? mLiveProfileId : mLocalProfileId);
        }

        public int getOrientation() {
            return mOrientation;
        }

        /**
         * Only the id belonging to the current storage type changes; for example, while STREAMING,
         * setProfileID(1) leaves the local choice untouched.
         */
        public void setProfileID(int profileId) {
            if(mStorageType == StorageType.STREAMING)
                mLiveProfileId = profileId;
            else
                mLocalProfileId = profileId;
        }
        public void setOrientation(int orientation) {
        	
            mOrientation = orientation;
        
       }

        public StreamingType getStreamingType() {
            return mStreamingType;
        }

        public void setStreamingType(StreamingType type) {
            mStreamingType = type;
        }

        public StorageType getStorageType() {
            return mStorageType;
        }

        public void setStorageType(StorageType type) {
            mStorageType = type;
        }

        /**
         * Any type other than TWITCH, NONE included, is answered by the Youtube client; the same
         * rule holds in the two title methods below.
         */
        public String getAccountName(StreamingType type) {
            return (type == StreamingType.TWITCH) ? mTwLiveClient.getAccountName() : mYtLiveClient.getAccountName();
        }
        public String getBroadcastTitle(StreamingType type) {
            return (type == StreamingType.TWITCH) ? mTwLiveClient.getBroadcastTitle() : mYtLiveClient.getBroadcastTitle();
        }
        public void setBroadcastTitle(StreamingType type, String broadcastTitle) {
            if (type == StreamingType.TWITCH)
                mTwLiveClient.setBroadcastTitle(broadcastTitle);
            else
                mYtLiveClient.setBroadcastTitle(broadcastTitle);
        }
        public int getYoutubePrivacy() {
            return mYtLiveClient.getPrivacy();
        }
        
        public void setYoutubePrivacy(int checkedId) {
            mYtLiveClient.setPrivacy(checkedId);
        }

        /**
         * The array is chosen by the current storage type, not by the caller. The bound uses
         * PROFILES.length, which equals LIVE_PROFILES.length at three. For example, id 2 while
         * STREAMING gives the 640x360 live profile, and id 3 or -1 gives null.
         */
        public VideoSettingsProfile getVideoProfile(int profileId) {
            VideoSettingsProfile res = null;

            if ((profileId >= 0) && (profileId<VideoSettingsProfile.PROFILES.length)){
                switch (mStorageType) {
                case LOCAL:
                    res = VideoSettingsProfile.PROFILES[profileId];
                    break;
                case STREAMING:
                    res = VideoSettingsProfile.LIVE_PROFILES[profileId];
                    break;
                }
            }

            return res;
        }

        /**
         * Uses the same bounds and storage-type choice as getVideoProfile, so a video and audio
         * lookup with one id stay paired.
         */
        public AudioSettingsProfile getAudioProfile(int profileId) {
            AudioSettingsProfile res = null;

            if ((profileId >= 0) && (profileId<AudioSettingsProfile.PROFILES.length)){
                switch (mStorageType) {
                case LOCAL:
                    res = AudioSettingsProfile.PROFILES[profileId];
                    break;
                case STREAMING:
                    res = AudioSettingsProfile.LIVE_PROFILES[profileId];
                    break;
                }
            }

            return res;
        }

        /**
         * Steps one place toward lower quality and stops at the last index: 0 gives 1, 1 gives 2,
         * and 2 stays 2.
         */
        public int getLowerProfileId(int setttedUpProfileId) {
            int lowerProfileId = setttedUpProfileId;

            if(mStorageType == StorageType.STREAMING)
                lowerProfileId = (lowerProfileId < VideoSettingsProfile.LIVE_PROFILES.length-1)? lowerProfileId+1: lowerProfileId;
            else
                lowerProfileId = (lowerProfileId < VideoSettingsProfile.PROFILES.length-1)? lowerProfileId+1: lowerProfileId;

            return lowerProfileId;
        }
    }

    public static enum StorageType {
        LOCAL,
        STREAMING;

        /**
         * Null, empty or unknown text gives LOCAL. valueOf matches the exact constant name, which
         * is what save writes through toString.
         */
        public static StorageType fromString(String string) {
            StorageType state = LOCAL;
            if (string != null && !string.isEmpty()) {
                try {
                    state = StorageType.valueOf(string);
                } catch (Exception e) {
                }
            }
            return state;
        }
    }

    public static enum StreamingType {
        NONE,
        TWITCH,
        YOUTUBE;

        /**
         * Null, empty or unknown text gives NONE, so an unreadable preference turns streaming off
         * instead of throwing.
         */
        public static StreamingType fromString(String string) {
            StreamingType type = NONE;
            if (string != null && !string.isEmpty()) {
                try {
                    type = StreamingType.valueOf(string);
                } catch (Exception e) {
                }
            }
            return type;
        }
    }

    /**
     * Callbacks can come from the pause, resume and stop worker threads and from the muxer and
     * audio wrappers, not only from the caller's thread.
     */
    public static interface ScreenRecorderListener {

        void onRecordingStopped(int result, Bitmap screenShot);
        void onRecordingStarted();
        void onRecordingPausing();
        void onRecordingPaused();
        void onRecordingResuming();
        void onRecordingResumed();
        void onRecordingError(int errorCode);
        void onRecordingWarning(int warningCode);
        void onChatMessage(ChatMessage msg);
    }

    /**
     * Loads the bundled clip shown while paused. Failures are swallowed, and the player then has
     * no data source, so the prepare in pause throws and is caught there. The player is not
     * prepared here; pause prepares it each time before starting it.
     */
    protected void setupAdsVideoPlayer(){
        mAdsVideoPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("z3spin.mp4");
            if(afd!=null){
                mAdsVideoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed as soon as the data source is set.
                afd.close();

                mAdsVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Restarting on completion loops the clip for as long as the pause lasts;
                        // if resume has already stopped the player, the exception is ignored.
                        try {
                            mAdsVideoPlayer.start();
                        }
                        catch (IllegalStateException e) {}
                    }
                });

                mAdsVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        //should return true so that onCompletion() isn't called
                        return true;
                    }
                });
            }
        }
        catch (IllegalArgumentException e){
        }
        catch (SecurityException e){
        }
        catch (IllegalStateException e){
        }
        catch (IOException e){
        }
    }

    /**
     * Loads the recorder settings first, then each client's own settings from the same
     * preferences.
     */
    public void loadSettings(SharedPreferences prefs) {
          if (mSettings != null)
            mSettings.load(prefs);
        if (mTwLiveClient != null)
            mTwLiveClient.loadSettings(prefs);
        if (mYtLiveClient != null)
            mYtLiveClient.loadSettings(prefs);
    }

    public void saveSettings(SharedPreferences prefs) {
        if (mSettings != null)
            mSettings.save(prefs);
        if (mTwLiveClient != null)
            mTwLiveClient.saveSettings(prefs);
        if (mYtLiveClient != null)
            mYtLiveClient.saveSettings(prefs);
    }

    public void addListener(ScreenRecorderListener l) {
        mListenerSet.add(l);
    }

    public void removeListener(ScreenRecorderListener l) {
        mListenerSet.remove(l);
    }

    /**
     * Local recording path: creates an MP4 muxer at the descriptor's path and starts the Ga timer
     * with type LOCAL before running the shared start sequence. The descriptor is kept for
     * deletion on error.
     */
    public int start(VideoFileDescriptor videoFileDescriptor){

        mVFileDescriptor = videoFileDescriptor;
        mMuxerWrp = new MediaMuxerWrapper(videoFileDescriptor.getFilePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        
        AudioSettingsProfile aProfile = mSettings.getCurrentAudioProfile();
        VideoSettingsProfile vProfile = mSettings.getCurrentVideoProfile();
        resetStreamingGaValues(GaHelper.CustDefRecordingType.LOCAL);

        return doStart(mMuxerWrp, vProfile, aProfile);
    }
    
    /**
     * For example, "1920x1080" for the HIGH local profile in landscape; it is used as a label in
     * the Ga reports.
     */
    public String getProfilesString() {
        VideoSettingsProfile vProfile = mSettings.getCurrentVideoProfile();
        return vProfile.getResolutionString(mSettings.isLandscape());
    }

    /**
     * Only selects a client and asks it to start; with NONE the active client keeps whatever
     * createBroadcastSession set. If no client is active the result is ERR_GENERIC_ERROR.
     */
    public int startRemoteStreaming() {
        int startResult = ERR_GENERIC_ERROR;
        //pick the broadcast client for the selected streaming type
        switch (mSettings.mStreamingType) {
                case TWITCH:
                    mActiveBcastClient = mTwLiveClient;
                    resetStreamingGaValues(GaHelper.CustDefRecordingType.TWITCH);
                    break;
                case YOUTUBE:
                    mActiveBcastClient = mYtLiveClient;
                    resetStreamingGaValues(GaHelper.CustDefRecordingType.YOUTUBE);
                    break;
                default:
                    break;
            }

        if (mActiveBcastClient != null)
            startResult = mActiveBcastClient.startStreaming();

        return startResult;
    }

    /**
     * Runs under mStateLock: it computes sizes, builds the display handler, configures and starts
     * both encoders, connects surfaces and microphone, then adds tracks and starts the muxer. Any
     * failure is turned into an error code, and a stop is scheduled whose stopSync waits on the
     * lock and so runs after this method releases it. mIsStarted becomes true only when every step
     * succeeded.
     */
    public int doStart(ITracksMuxer trackMuxer, VideoSettingsProfile vProfile, AudioSettingsProfile aProfile) {
        int result = ERR_SUCCESS;

        try {
            mStateLock.lock();

            Point pxDesiredVideoSize = new Point();
            Point pxDisplaySize = new Point();
            // Sizes are computed from the current profile and orientation before any surface is
            // set up; setupSurfaces and the display handler both depend on them.
            getDisplaySizeAndVideoSize(pxDisplaySize, pxDesiredVideoSize);

            mMuxTracksHandler = new MuxerTracksHandler();

            //Setup VideoHandler
            mDispHandler = new DisplayFrameInputFactory().createHandler();
            if (mDispHandler == null) // should never happen - just being defensive
                throw new ScreenRecordingException("Can't init virtual display", ERR_CANT_INIT_VIRTUAL_DISPLAY);

            //init videoEncoder
            mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (mVideoCodec == null) // should never happen - just being defensive
                throw new ScreenRecordingException("Can't init video codec", ERR_CANT_INIT_VIDEO_CODEC);

            MediaFormat videoMediaFormat = null;
            //configure videoEncoder
            if (vProfile != null) {
                videoMediaFormat = vProfile.getMediaFormat(mSettings.isLandscape());
                // The frame handler sees the final format before the encoder is configured with
                // it.
                mDispHandler.prepare(videoMediaFormat);
                try {
                    mVideoCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    //remember bit rate and its allowed range
                    mVideoBitrate = vProfile.getBitrate(); //current bit rate
                    mVideoBitrateMax = mVideoBitrate * 2; //upper bit rate range
                    mVideoBitrateMin = mVideoBitrate / 2; //lower bit rate range
                } catch (IllegalStateException exx) {
                    throw new ScreenRecordingException("Can't configure video codec", ERR_CANT_CONFIGURE_VIDEO_CODEC, exx);
                }
                try {
                    // MediaCodec allows an input surface only after configure and before start, so
                    // these three steps must stay in this order.
                    mVideoCodecSurface = mVideoCodec.createInputSurface();
                    mVideoCodec.start();
                    // Hands the encoder's input surface to the tracks handler; the surfaces then
                    // come back through mMuxerSurfacesReadyListener.
                    mMuxTracksHandler.setupSurfaces(pxDesiredVideoSize, pxDisplaySize, mVideoCodecSurface, mMuxerSurfacesReadyListener);

                } catch (IllegalStateException exx) {
                    throw new ScreenRecordingException("Can't setup virtual display", ERR_CANT_SETUP_VIRTUAL_DISPLAY, exx);
                }
            }

            //Setup audioEncoder
            mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            if (mAudioCodec == null) // should never happen - just being defensive
                throw new ScreenRecordingException("Can't init audio codec", ERR_CANT_INIT_AUDIO_CODEC);
            MediaFormat audioMediaFormat = null;
            if (aProfile != null) {
                audioMediaFormat = aProfile.getMediaFormat();
                try {
                    mAudioCodec.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (IllegalStateException exx) {
                    throw new ScreenRecordingException("Can't configure audio codec", ERR_CANT_CONFIGURE_AUDIO_CODEC, exx);
                }
                // The audio encoder is started before the wrapper is attached, so captured samples
                // have a running codec to go into; capture itself starts later, in onMuxerStarted.
                mAudioCodec.start();
                mAudioRec = new AudioRecordWrapper();
                mAudioRec.setListener(this);
                mAudioRec.setupRecordingMic(mAudioCodec, aProfile.isStereo());
                    // Applies a mute() call made before start, since mute() only reaches a wrapper
                    // that already exists.
                    mAudioRec.mute(mIsMute);
            }

            // The muxer and this listener are set before the tracks are added and start is called,
            // so onMuxerStarted and the error callbacks reach this recorder.
            mMuxTracksHandler.setTracksMuxer(trackMuxer);
            mMuxTracksHandler.setListener(this);
            // Builds the overlays from a drawable resource and PAUSED_BROADCAST_MESSAGE.
            mMuxTracksHandler.createPauseOverlays(mContext, R.drawable.xperia_logo, PAUSED_BROADCAST_MESSAGE);
            setupAdsVideoPlayer();

            if (mMuxTracksHandler != null) {
                // A track is added only for a format configured above, so a null profile leaves
                // that stream out of the file.
                if (videoMediaFormat != null)
                    mMuxTracksHandler.AddTrack(mVideoCodec, videoMediaFormat);
                if (audioMediaFormat != null)
                    mMuxTracksHandler.AddTrack(mAudioCodec, audioMediaFormat);

                // A nonzero code from the tracks handler becomes the returned error code.
                int muxerStartResult = mMuxTracksHandler.start();
                if(muxerStartResult!=ERR_SUCCESS){
                    throw new ScreenRecordingException("MediaMuxerWrapper.start() failed", muxerStartResult);
                }

                // The time limit is measured from this point in milliseconds, not from when
                // capture begins.
                mRecordingStartTimeMs = System.nanoTime()/1000000;
            }

            mIsStarted = true;

        } catch (ScreenRecordingException exx) {
            Log.e(TAG, "ScreenRecorder.start() failed with error code " + exx.getErrorCode(), exx);

            result = exx.getErrorCode();
            // stop() runs stopSync on a new thread, so listeners hear onRecordingStopped before
            // that teardown has finished.
            stopRecordingAndNotifyListeners(result);

        } catch (Exception exx) {
            Log.e(TAG, "ScreenRecorder.start() failed. ", exx);
            result = ERR_GENERIC_ERROR;
            stopRecordingAndNotifyListeners(result);

        } finally {
            mStateLock.unlock();
        }

        return result;
    }

    /**
     * The caller returns at once; the worker blocks on mStateLock until any running start or pause
     * step has finished.
     */
    public void stop() {
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                ScreenRecorder.this.stopSync();
            };
        });
        asyncThread.start();
    }

    /**
     * The Ga reports run first and outside the lock. Under the lock the flags are cleared, and
     * then teardown runs from data producers toward outputs: broadcast, audio, muxer stop, display
     * handler, clip player, muxer release, encoders and finally the encoder's input surface. Every
     * field is null-checked, so a second stop or a stop after a failed start passes over the parts
     * already gone.
     */
    public void stopSync() {
        reportPausingValuesToGa();
        reportStreamingValuesToGa();

        try {
            mStateLock.lock();
            mIsPaused = false;
            mIsStarted = false;

            if (mDispHandler != null) {
                // The screenshot is taken before the display handler stops, so onMuxerStopped can
                // hand a final frame to listeners.
                mLastScreenShot = mDispHandler.takeScreenShot();
            }
            if (mActiveBcastClient != null) {
                mActiveBcastClient.stopStreaming();
            }

            if (mAudioRec != null) {
                // Stopping the microphone first ends the audio input before the muxer is stopped.
                mAudioRec.stop();
                mAudioRec = null;
            } else {
                Log.e(TAG, "Audio recorder already stopped");
            }

            if (mMuxTracksHandler != null) {
                // The muxer is stopped before the encoders feeding it are released further down.
                mMuxTracksHandler.stop();
            }

            if (mDispHandler != null) {
                mDispHandler.stop();
                mDispHandler = null;
            }

            if(mAdsVideoPlayer != null){
                mAdsVideoPlayer.stop();
                mAdsVideoPlayer.release();
                mAdsVideoPlayer = null;
            }

            if (mMuxTracksHandler != null) {
                mMuxTracksHandler.release();
                mMuxTracksHandler = null;
            }

            if (mMuxerWrp != null) {
                mMuxerWrp = null;
            }

            if (mAudioCodec != null) {
                mAudioCodec.release();
                mAudioCodec = null;
            }

            if (mVideoCodec != null) {
                mVideoCodec.release();
                mVideoCodec = null;
            }

            if (mVideoCodecSurface != null) {
                // The surface is released after the video codec that created it.
                mVideoCodecSurface.release();
                mVideoCodecSurface = null;
            }
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Listeners get a null screenshot here, because the asynchronous stop may not have captured
     * one yet.
     */
    private void stopRecordingAndNotifyListeners(int result) {
        stop();
        for (ScreenRecorderListener l : mListenerSet)
            l.onRecordingStopped(result, null);
    }

        /**
         * Takes a fresh frame while a recording is running; otherwise it returns the frame saved
         * by the last stopSync, which may be null.
         */
        public Bitmap getScreenshot(){
        if (mDispHandler != null) {
            mLastScreenShot = mDispHandler.takeScreenShot();
        }
        return mLastScreenShot;
    }

    /**
     * Sums the video and audio bitrates in bits per second, multiplies by the seconds and divides
     * by 8. For example, MEDIUM local gives (7000000 + 164000) * 60 / 8 = 53730000 bytes for a
     * minute. The arithmetic is done in long to avoid int overflow.
     */
    public long getAppriximateVideoLenInBytes(int recordingTimeSeconds) {
        long res = -1;

        if(mSettings != null) {
            long videoBitrate = mSettings.getCurrentVideoProfile().getBitrate();
            long audioBitrate = mSettings.getCurrentAudioProfile().getBitrate();
            res = (videoBitrate + audioBitrate) * recordingTimeSeconds / 8;
        }

        return res;
    }

    /**
     * pause recording
     */
    public void pause(){
        // tryLock keeps the caller from blocking; if a start, stop or pause holds the lock,
        // onRecordingPausing is skipped but the worker below still runs.
        if(mStateLock.tryLock()){
            try{
                if(mIsStarted){
                    for (ScreenRecorderListener l : mListenerSet)
                        l.onRecordingPausing();
                }
            }
            finally {
                mStateLock.unlock();
            }
        }

        // The worker takes the lock and pauses only once. It starts the clip, pauses the broadcast
        // and audio, and switches the frame source to the clip. Listeners are told
        // onRecordingPaused even when the recording was already paused.
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                try {
                    mStateLock.lock();
                    if(!mIsPaused) {
                        if(mAdsVideoPlayer != null){
                            try{
                                // prepare is needed on each pause, because a MediaPlayer left
                                // stopped by resume, or one that was only given a data source,
                                // must be prepared before start.
                                mAdsVideoPlayer.prepare();
                                mAdsVideoPlayer.start();
                            }
                            catch (IllegalStateException e){}
                            catch (IOException e){}
                        }

                        if (mActiveBcastClient != null) {
                            mActiveBcastClient.pause();
                        }
                        if(mAudioRec!=null)
                            mAudioRec.pause();
                
                        if(mMuxTracksHandler!=null)
                            mMuxTracksHandler.setFrameSourceType(MuxerTracksHandler.FramesSourceType.VIDEO_FILE);

                        mIsPaused = true;
                    }

                    if(mIsStarted) {
                        // Each pause call while started restarts the pause timer, so a repeated
                        // pause shortens the reported pause time.
                        resetPausingGaValues();

                        for (ScreenRecorderListener l : mListenerSet) {
                            l.onRecordingPaused();
                        }
                    }
                }
                finally { mStateLock.unlock(); }
            }
        });

        asyncThread.start();
    }

    /**
     * resume recording
     */
    public void resume() {
        // Works like pause: a held lock means onRecordingResuming is skipped, not waited for.
        if(mStateLock.tryLock()){
            try{
                if(mIsStarted){
                    for (ScreenRecorderListener l : mListenerSet)
                        l.onRecordingResuming();
                }
            }
            finally {
                mStateLock.unlock();
            }
        }

        // Undoes the pause only when the recording has started; the actual switch back happens in
        // the callback below.
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                try {
                    mStateLock.lock();
                    //resume broadcast
                    if (mIsStarted) {
                        // Audio, frame source, clip and mIsPaused are changed only inside this
                        // callback, and only when the broadcast client reports success. Without an
                        // active broadcast client (a local recording), it is called with OK at once.
                        IAsyncResultListener resumed = new IAsyncResultListener() {
                            public void onResult(LiveStreamerResult result) {
                                // On failure nothing is changed, mIsPaused stays true, and the
                                // check further down tells listeners the recording is still
                                // paused.
                                if(result.isOK()){
                                    if(mAudioRec != null)
                                        mAudioRec.resume();
                
                                    if(mMuxTracksHandler!=null)
                                        mMuxTracksHandler.setFrameSourceType(MuxerTracksHandler.FramesSourceType.DISPLAY);

                                    if(mAdsVideoPlayer != null)
                                        mAdsVideoPlayer.stop();

                                    mIsPaused = false;

                                    for (ScreenRecorderListener l : mListenerSet) {
                                        l.onRecordingResumed();
                                    }

                                    // Reports how long the pause lasted and clears the pause
                                    // timer.
                                    reportPausingValuesToGa();
                                }
                            }
                        };
                        if (mActiveBcastClient != null) {
                            mActiveBcastClient.resume(resumed);
                        } else {
                            // A local recording has no client to ask, so success is reported at
                            // once, on this worker thread.
                            LiveStreamerResult ok = new LiveStreamerResult();
                            ok.setOK();
                            resumed.onResult(ok);
                        }
                    }

                    // If mIsPaused is still true here, the client reported failure or has not
                    // called back yet, so listeners are told the recording is still paused.
                    if(mIsStarted && mIsPaused) {
                        for (ScreenRecorderListener l : mListenerSet) {
                            l.onRecordingPaused();
                        }
                    }
                }
                    finally {    mStateLock.unlock();  }
            }
        });

        asyncThread.start();
    }

    /*
     * return TRUE if recording is paused
     */
    public boolean isPaused(){
        return mIsPaused;
    }

    /**
     * Recomputes sizes for the new orientation and sets up the display handler again on the
     * existing video-source surface. This runs without mStateLock, and a failure ends the
     * recording with ERR_CANT_SETUP_VIRTUAL_DISPLAY.
     */
    public void onDeviceRotation() {
        final Point pxDesiredVideoSize = new Point();
        final Point pxDisplaySize = new Point();

        getDisplaySizeAndVideoSize(pxDisplaySize, pxDesiredVideoSize);
        if ((mDispHandler != null) && (mMuxTracksHandler != null)){
            try {
                mDispHandler.setup(pxDesiredVideoSize, pxDisplaySize, mMuxTracksHandler.getVideoSrcDestSurface());
            } catch (IllegalStateException exx) {
                Log.e(TAG, "Can't setup virtual display", exx);
                stopRecordingAndNotifyListeners(ERR_CANT_SETUP_VIRTUAL_DISPLAY);
            }
        }
    }

    /**
     * Fills both points from the profile and the default display. With no context or settings,
     * both points are left unchanged, and with a null profile only the desired size is left
     * unchanged. In portrait, the 1280x720 profile gives x=720 and y=1280.
     */
    private void getDisplaySizeAndVideoSize(Point outDisplaySize, Point outDesiredVideoSize) {
        if ((mContext == null) || (mSettings == null)) {
            return; // currently cannot calculate sizes
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        VideoSettingsProfile videoProfile = mSettings.getCurrentVideoProfile();

        if (videoProfile != null) {
            if (mSettings.isLandscape()) {
                outDesiredVideoSize.x = videoProfile.getDesiredVideoSize().x;
                outDesiredVideoSize.y = videoProfile.getDesiredVideoSize().y;
            } else {
                outDesiredVideoSize.x = videoProfile.getDesiredVideoSize().y;
                outDesiredVideoSize.y = videoProfile.getDesiredVideoSize().x;
            }
        }

        display.getSize(outDisplaySize);
    }

    @Override
    public void onMuxerStarted() {
        if(mAudioRec != null)
        mAudioRec.start();

        for (ScreenRecorderListener l : mListenerSet) {
            l.onRecordingStarted();
        }

        if(mIsPaused)
            pause();
    }

    @Override
    public void onMuxerStopped(int errorCode) {
        for (ScreenRecorderListener l : mListenerSet)
            l.onRecordingStopped(errorCode, mLastScreenShot);

        if(errorCode != ERR_SUCCESS){
            deleteVideoFileOnError();
        }
    }

    @Override
    public void onMuxerError(int errorCode) {
        if(errorCode != ERR_SUCCESS){
            for (ScreenRecorderListener l : mListenerSet)
                l.onRecordingError(errorCode);

            deleteVideoFileOnError();
        }
    }

     /**
      * Deletes the file that start() recorded and forgets it, so a later error after the muxer
      * stops does not delete it again.
      */
     private void deleteVideoFileOnError() {
        if(mVFileDescriptor!=null){
            File l_fileToDelete = new File(mVFileDescriptor.getFilePath());
            l_fileToDelete.delete();
            mVFileDescriptor = null;

        }
    } 

    public Settings getSettings() {
        return mSettings;
    }

    @Override
    public void onAudioStarted() {
    }

    @Override
    public void onAudioStopped(int errorCode) {
        if(errorCode != ERR_SUCCESS)
            for (ScreenRecorderListener l : mListenerSet)
                l.onRecordingError(errorCode);
    }

    @Override
    public void onAudioError(int errorCode) {
        // Unlike onMuxerError, every code is forwarded here and the file is kept.
        for (ScreenRecorderListener l : mListenerSet)
            l.onRecordingError(errorCode);
    }

    /**
     * Restores no time limit and the size cap of 2147483647 bytes.
     */
    private void setDefaultRecordingLimit(){
        mRecordingTimeLimitMs = -1;//no limit
        mOutFileSizeLimit = MAX_VIDEO_FILE_SIZE_BYTES;//max output file size
    }

    /**
     * A size of at least 10485760 bytes replaces the time limit and returns true. A smaller one
     * resets both limits to defaults and returns false; for example, 5000000 gives false and the
     * default cap.
     */
    public boolean setMaxOutputFileSize(long newSize) {
        boolean res = false;

        if ((newSize >= MIN_VIDEO_FILE_SIZE_BYTES)){
            mOutFileSizeLimit = newSize;
            mRecordingTimeLimitMs = -1;//no limit on recording time
            res = true;
        }
        else
            setDefaultRecordingLimit();

        return res;
    }

    /**
     * Any positive limit turns the size limit off; zero or a negative value restores the defaults
     * and returns false.
     */
    public boolean setMaxRecordingTimeMs(long recordingTimeLimitMs) {
        boolean res = false;

        if (recordingTimeLimitMs > 0){
            mRecordingTimeLimitMs = recordingTimeLimitMs;
            mOutFileSizeLimit = -1;//no limit on output file size
            res = true;
        }
        else
            setDefaultRecordingLimit();

        return res;
    }

    @Override
    public void onBufferEncodingComplete(long bufferSize, long totalWritten) {
        boolean timeToStop = isRecordingLimitReached(totalWritten);

        if(timeToStop) {
            final Handler handler = new Handler(Looper.getMainLooper());
            if(handler != null){
                handler.post(new Runnable() {
                    public void run() {
                        stop();
                    }
                });
            }
        }
    }

    /**
     * Only local recordings have limits; streaming never stops here. The size is checked first,
     * and the time only when the size limit did not trigger. For example, with a 60000 ms limit
     * and a start at 1000 ms, a check at 61001 ms gives 60001 > 60000, and the recording stops.
     */
    private boolean isRecordingLimitReached(long audioOrVideoFileSize){
        boolean timeToStop = false;

        if (getStorageType() == StorageType.LOCAL) {
            //check if max file size has been reached
            if((mOutFileSizeLimit != -1) && (audioOrVideoFileSize >= mOutFileSizeLimit)) {
                timeToStop = true;
            }
            else if (mRecordingTimeLimitMs != -1) {
                //check if max recording time has been reached
                long curSystemTime = System.nanoTime()/1000000;
                if ((curSystemTime - mRecordingStartTimeMs) > mRecordingTimeLimitMs){
                    timeToStop = true;
                }
            }
        }

        return timeToStop;
    }

    public StorageType getStorageType() {
        return mSettings.getStorageType();
    }

    public void setStorageType(StorageType type) {
        mSettings.setStorageType(type);
    }

    public StreamingType getStreamingType() {
        return mSettings.getStreamingType();
    }

    public void setStreamingType(StreamingType type) {
        mSettings.setStreamingType(type);
    }

    /*
     * Mute or unmute audio input
     * @param isMute if mute true, otherwise un mute
     */
    public void mute (boolean isMute) {
        // The value is kept so the next doStart applies it; a running recording is changed at
        // once.
        mIsMute = isMute;
        if (mAudioRec != null)
            mAudioRec.mute(isMute);
    }

    public Set<ScreenRecorderListener> getListenerSet() {
        return mListenerSet;
    }

    public void setListenerSet(Set<ScreenRecorderListener> mListenerSet) {
        // Replaces the set used by every notification; concurrent iteration is only as safe as the
        // set type passed in.
        this.mListenerSet = mListenerSet;
    }

    public void increaseEncoderBitrate(){
    }

    public void decreaseEncoderBitrate(float queueFullCriteria){
    }

    /**
     * Looks up setParameters(Bundle) through reflection and calls it with the new bitrate; if the
     * lookup or the call fails, the exception is ignored and the encoder keeps its current rate.
     */
    private void updateVideoEncBitrate(MediaCodec videoEncoder, int videoBitRate){
        if (videoEncoder != null ) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, videoBitRate);
            try {
                Class<?> encoderClass = videoEncoder.getClass();
                Method mthSetParametersBundle = encoderClass.getMethod("setParameters", Bundle.class);
                if(mthSetParametersBundle != null)
                    mthSetParametersBundle.invoke(videoEncoder, params);
            } catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e){
            }
            catch (IllegalArgumentException e){
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Zero when no broadcast client is active.
     */
    public int getStreamViewersCount(){
        int res = 0;

        if (mActiveBcastClient != null)
            res = mActiveBcastClient.getStreamViewersCount();

        return res;
    }

    /**
     * Runs the sign-in on a new thread and delivers the result there. For NONE the default
     * LiveStreamerResult is returned unchanged.
     */
    public void authorize(final StreamingType type, final IAsyncResultListener resultCallback) {
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult result = new LiveStreamerResult();
                if (type == StreamingType.TWITCH) {
                    result = mTwLiveClient.authorize();
                } else  if (type == StreamingType.YOUTUBE) {
                    result = mYtLiveClient.authorize();
                }

                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
            }
        });
        asyncThread.start();
    }

    // logout
    public void logout(final StreamingType type, final IAsyncResultListener resultCallback) {
        // On success the streaming type is reset to NONE in memory; it reaches the preferences
        // only at the next saveSettings.
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult result = new LiveStreamerResult();
                if (type == StreamingType.TWITCH) {
                    result = mTwLiveClient.logout();
                } else  if (type == StreamingType.YOUTUBE) {
                    result = mYtLiveClient.logout();
                }

                if (result.isOK()) {
                    setStreamingType(StreamingType.NONE);
                }

                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
            }
        });
        asyncThread.start();
    }

    public  static interface IAsyncResultListener {
        void onResult(LiveStreamerResult result);
    }

    /**
     * Zero until doStart has created the audio wrapper, and again after stopSync clears it.
     */
    public int getAudioFrameLengthMs(){
        int frameLenMs = 0;
        if (mAudioRec != null){//audio initialized and recording started
            frameLenMs = mAudioRec.getAudioFrameLengthMs();
        }
        
        return frameLenMs;
    }

    /**
     * Called for local recordings too; it starts the Ga session timer and sets the type that both
     * reports use.
     */
    private void resetStreamingGaValues(GaHelper.CustDefRecordingType recType) {
        mIsStreamingStarted = true;
        mStreamingStartTimeMs = System.nanoTime()/1000000;
        mRecordingType = recType;
    }

    /**
     * Reports whole seconds once per session: 125700 ms gives 125 after integer division. Clearing
     * the flag means a second stopSync sends nothing.
     */
    private void reportStreamingValuesToGa() {
        if(mIsStreamingStarted) {
            long curTimeMs = System.nanoTime()/1000000;
            GaHelper.trackEvent(
                    mContext,
                    mRecordingType,
                    getProfilesString(),
                    GaHelper.EventCategory.RECORDING,
                    GaHelper.EventAction.COMPLETED,
                    "",
                    (curTimeMs - mStreamingStartTimeMs) / 1000);

            mIsStreamingStarted = false;
        }
    }

    /**
     * Marks the pause start used by reportPausingValuesToGa.
     */
    private void resetPausingGaValues() {
        mIsPausingStarted = true;
        mPausingStartTimeMs = System.nanoTime()/1000000;
    }

    /**
     * Sends the pause length in whole seconds at most once per pause, from resume or from
     * stopSync.
     */
    private void reportPausingValuesToGa() {
        if(mIsPausingStarted) {
            long curTimeMs = System.nanoTime()/1000000;
            GaHelper.trackEvent(
                    mContext,
                    mRecordingType,
                    getProfilesString(),
                    GaHelper.EventCategory.RECORDING,
                    GaHelper.EventAction.PAUSED,
                    "",
                    (curTimeMs - mPausingStartTimeMs) / 1000);

            mIsPausingStarted = false;
        }
    }

    /**
     * Selects the active client on the worker thread before creating the broadcast. For NONE the
     * previous client stays active, and the call goes to it if there is one.
     */
    public void createBroadcastSession(final StreamingType type, final IAsyncResultListener resultCallback) {
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult result = new LiveStreamerResult();

                if (type == StreamingType.TWITCH) {
                    mActiveBcastClient = mTwLiveClient;
                } else if (type == StreamingType.YOUTUBE) {
                    mActiveBcastClient = mYtLiveClient;
                }

                if (mActiveBcastClient != null) {
                    result = mActiveBcastClient.createBroadcast();
                }

                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
            }
        });
        asyncThread.start();
    }

    /**
     * Closes both clients whatever is active, clears the active client and reports success.
     */
    public void closeBroadcastSessions(final IAsyncResultListener resultCallback) {
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {

                if (mYtLiveClient != null) {
                    mYtLiveClient.closeBroadcast();
                }

                if (mTwLiveClient != null) {
                    mTwLiveClient.closeBroadcast();
                }
                mActiveBcastClient = null;

                if (resultCallback != null) {
                    LiveStreamerResult res = new LiveStreamerResult();
                    res.setOK();
                    resultCallback.onResult(res);
                }
            }
        });

        asyncThread.start();
    }

    /**
     * An empty string when no broadcast client is active; the same holds for the title below.
     */
    public String getStreamingShareUrl() {
        String shareUrl = "";

        if (mActiveBcastClient != null) {
            shareUrl = mActiveBcastClient.getShareUrl();
        }

        return shareUrl;
    }

    public String getStreamingTitle() {
        String streamingTitle = "";

        if (mActiveBcastClient != null) {
            streamingTitle = mActiveBcastClient.getBroadcastTitle();
        }

        return streamingTitle;
    }

    /**
     * Only a YOUTUBE streaming type tries the server update, and the local privacy is stored only
     * after the server accepts it; in all other cases the result keeps its default state.
     */
    public void setStreamPrivacy(final int privacy, final IAsyncResultListener resultCallback){
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult res = new LiveStreamerResult();

                if (mYtLiveClient != null
                        && (getStreamingType() == StreamingType.YOUTUBE)
                        && mYtLiveClient.updateCurrentBroadcastPrivacy(privacy)) {

                    mYtLiveClient.setPrivacy(privacy);
                    res.setOK();
                }

                if (resultCallback != null) {
                    resultCallback.onResult(res);
                }
            }
        });

        asyncThread.start();
    }

    /**
     * Stores the title on the active client and then pushes it online; with no active client the
     * default result is returned.
     */
    public void setBroadcastTitle(final String broadcastTitle, final IAsyncResultListener resultCallback){
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult res = new LiveStreamerResult();

                if (mActiveBcastClient != null) {
                   mActiveBcastClient.setBroadcastTitle(broadcastTitle);
                   res = mActiveBcastClient.updateOnlineBroadcastTitles();
                }

                if (resultCallback != null) {
                    resultCallback.onResult(res);
                }
            }
        });

        asyncThread.start();
    }

    /**
     * When streaming to YOUTUBE, the new resolution must be accepted by the server before the id
     * is stored; for example, id 1 sends the 1280x720 size. In every other case the id is stored
     * at once and OK is returned.
     */
    public void setVideoQualityProfileId(final int profileId, final IAsyncResultListener resultCallback){
        Thread asyncThread = new Thread(new Runnable() {
            public void run() {
                LiveStreamerResult res = new LiveStreamerResult();

                if ((mSettings.getStorageType() == StorageType.STREAMING)
                        && (mSettings.getStreamingType() == StreamingType.YOUTUBE)
                        && (mYtLiveClient != null)) {

                    VideoSettingsProfile vProfile = mSettings.getVideoProfile(profileId);

                    if (mYtLiveClient.updateCurrentStreamResolutionCdn(vProfile.mDesiredVideoSize)) {
                        res.setOK();
                        mSettings.setProfileID(profileId);
                    }
                }
                else{
                    mSettings.setProfileID(profileId);
                    res.setOK();
                }

                if (resultCallback != null) {
                    resultCallback.onResult(res);
                }
            }
        });

        asyncThread.start();
    }

    /**
     * Always answered by the Youtube client, whichever client is active.
     */
    public AbstractBroadcastClient.PublishingState getPublishingState() {
        return mYtLiveClient.getPublishingState();
    }

    /**
     * Read without the lock; true only between a fully successful doStart and the next stopSync.
     */
    public boolean isStarted(){
        return mIsStarted;
    }
}
