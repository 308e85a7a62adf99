/*
 * Base for streaming-service clients. Subclasses implement authorization, broadcast creation,
 * streaming, pause/resume and title updates. This class holds the shared context, the main-view
 * controller, the current LiveStreamInfo and the publishing state. It also hands out a lock object
 * that callers synchronize on while setting up a stream, and it builds broadcast titles from
 * string resources. The publishing state can be set from an enum or from a raw ordinal, and
 * unknown ordinals fall back to NONE.
 */
package com.velnenor.screenrecording.streaming;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.livestreamer.api.LiveStreamInfo;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.ControlsMainView;
import com.velnenor.screenrecording.R;
import com.velnenor.screenrecording.ScreenRecorder;

abstract public class AbstractBroadcastClient {
    /**
     * Context used for notifications and string constants.
     */
    protected Context mContext;

    /**
     * See {@link ControlsMainView.ControlsMainController}.
     */
    private ControlsMainView.ControlsMainController mMainViewController;

    /**
     * See {@link LiveStreamInfo}.
     */
    private LiveStreamInfo mLiveStreamInfo = new LiveStreamInfo();

    /**
     * Lock for ensuring only one thread at a time is setting up the stream and
     * contacting
     * platform services. This is to avoid possible problems with declining
     * frames on the
     * preview service.
     */
    private Object mBcastCreateLock = new Object();

    /**
     * Publishing state on contracted Streaming API broadcast client.
     */
    public enum PublishingState {
        /**
         * The order matters: setPublishingState(int) maps ordinals 0, 1 and 2 to NONE, READY and
         * LIVE.
         */
        NONE, READY, LIVE
    }

    /**
     * Current publishing state of stream. Keeps track of if and when the stream
     * is available for playback.
     */
    private PublishingState mPublishingState = PublishingState.NONE;

    public AbstractBroadcastClient(Context context, ControlsMainView.ControlsMainController mainViewController) {
        mContext = context;
        mMainViewController = mainViewController;
    }

    public abstract Bitmap getUserIcon();
    
    public abstract String getUserEmail();

    public abstract String getAccountName();

    /**
     * Creates the broadcast.
     *
     * @return Connection state of the request.
     */
    public abstract LiveStreamerResult createBroadcast();

    /**
     * Authorize user account.
     */
    public abstract LiveStreamerResult authorize();


    /**
     * Starts stream from video capture and live preview to broadcast server.
     *
     * @return connection state of the request
     */
    public abstract int startStreaming();

    public abstract void closeBroadcast();

    /**
     * Stops the stream.
     */
    public abstract void stopStreaming();


    /**
     * Method that pauses the currently started broadcasts.
     */
    public abstract boolean pause();


    /**
     * The outcome of resuming is delivered through the listener, not returned.
     */
    public abstract void resume(final ScreenRecorder.IAsyncResultListener asyncResultListener);

    /**
     * Returns the number of current viewers as number.
     * 
     * @return the viewers count.
     */
    public abstract int getStreamViewersCount();

    /**
     * Returns current broadcast name.
     * 
     * @return broadcast name.
     */
    public abstract String getBroadcastTitle();

    /**
     * Set broadcast title name.
     */
    public abstract void setBroadcastTitle(String broadcastTitle);

    public abstract LiveStreamerResult updateOnlineBroadcastTitles();

    public ControlsMainView.ControlsMainController getMainViewController() {
        return mMainViewController;
    }

    public void setMainViewController(
            ControlsMainView.ControlsMainController mainViewController) {
        mMainViewController = mainViewController;
    }

    /**
     * A null or empty title is replaced by the default title resource, and the suffix resource is
     * then appended after one space. A title T becomes "T <suffix>", so the result always carries
     * the suffix.
     */
    protected String addXperiaSuffixToTitle(String broadcastTitle) {
        if (broadcastTitle == null || broadcastTitle.isEmpty()
                ) {
            broadcastTitle = mContext
                    .getString(R.string.live_streaming_default_title);
        }

        String titleSuffix = mContext
                .getString(R.string.live_streaming_suffix);
        return broadcastTitle + " " + titleSuffix;
    }

    /**
     * Delegates to the current LiveStreamInfo, which starts as a fresh instance, so this works
     * before setLiveStreamInfo is called.
     */
    public String getShareUrl(){
        return mLiveStreamInfo.getShareUrl();
    }

    public String getShareTitle(){
        return mLiveStreamInfo.getShareTitle();
    }

    public LiveStreamInfo getLiveStreamInfo() {
        return mLiveStreamInfo;
    }

    public void setLiveStreamInfo(LiveStreamInfo liveStreamInfo) {
        this.mLiveStreamInfo = liveStreamInfo;
    }

    /**
     * Returns the same object for the client's lifetime, so all code synchronizing on it is
     * serialized during stream setup.
     */
    public Object getBcastCreateLock() {
        return mBcastCreateLock;
    }

    public void setPublishingState(PublishingState value) {
        mPublishingState = value;
    }

    public PublishingState getPublishingState() {
        return mPublishingState;
    }

    public void setPublishingState(int value) {
        // Example: 2 gives LIVE, while -1 or 3 fall outside the three values and reset the state
        // to NONE instead of throwing.
        if (value >= 0 && value < PublishingState.values().length) {
            mPublishingState = PublishingState.values()[value];
        } else {
            mPublishingState = PublishingState.NONE;
        }

    }

}
