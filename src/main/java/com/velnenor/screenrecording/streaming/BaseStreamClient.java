package com.velnenor.screenrecording.streaming;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velnenor.display.encoding.ITracksMuxer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.io.utils.ObjectMap;
import org.renraren.server.api.event.IEvent;
import org.renraren.server.api.event.IEventDispatcher;
import org.renraren.server.api.service.IPendingServiceCall;
import org.renraren.server.api.service.IPendingServiceCallback;
import org.renraren.server.net.rtmp.INetStreamEventHandler;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.net.rtmp.event.AudioData;
import org.renraren.server.net.rtmp.event.ClientBW;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.net.rtmp.event.Ping;
import org.renraren.server.net.rtmp.event.VideoData;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.net.rtmp.message.Packet;
import org.renraren.server.stream.message.RTMPMessage;

/** Base class to stream incoming video/audio samples to media server.
 */
public abstract class BaseStreamClient
    implements Runnable, INetStreamEventHandler, IPendingServiceCallback, IEventDispatcher, ITracksMuxer
{
    /**
     * Criteria to decide as to whether to retry the connection from scratch and to start fresh.
     */
    private static final int MAX_RECONNECT_ATTEMPTS_WO_DELAY = 6;

    /**
     * Delays in milliseconds of reconnection if the server issues of continuously close the
     * connection after each reconnection.
     */
    private static final int RECONNECT_DELAY_LONG_MS = 120000; //2 minutes


    /**
     * Criteria when the stream queue will be considered as loaded.
     */
    private static final int MAX_MESSAGES_IN_QUEUE = 20;


    /**
     * video prefix array
     */
    public static final byte[] PREFIX_VIDEO_CONFIG_FRAME  = { (byte) 0x17, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00  };
    public static final byte[] PREFIX_AUDIO_CONFIG_FRAME = {(byte) 0xAF, (byte) 0x00 };
    public static final byte[] SUFFIX_AUDIO_CONFIG_FRAME = {(byte) 0x06 };

    public static final byte[] PREFIX_AUDIO_FRAME = {(byte) 0xAF, (byte) 0x01};
    public static final byte[] PREFIX_VIDEO_KEYFRAME = {(byte) 0x17, (byte) 0x01};
    public static final byte[] PREFIX_VIDEO_FRAME = {(byte) 0x27, (byte) 0x01};

    /**
     * This static is shared by every instance, and writeSample, writeVideoSample, the run loop and
     * sendBuffer all read it.
     */
    public static boolean AUDIO_ENABLED = true; //config option to enable/disable AAC audio encoding.


    /**
     * Error codes
     */
    private static final int ERR_SUCCESS = 0;
    private static final int ERR_GENERIC = 90001;
    @SuppressWarnings("unused")
    private static final int ERR_AUDIO_DISABLED = 90002;
    private static final int ERR_MAX_FRAMEBUFFERS_REACHED = 90003;
    private static final int ERR_STOPPED = 90004;

    private static final String TAG = "BaseStreamClient";
    private static final boolean LOGS_ENABLED = false;

    private static final int MAX_WRITE_TRIES = 10;
    private static final int WRITE_TRIES_DELAY_MS = 50;


    private static final int MAX_BUFF_QUEUE_TIME_IN_MS = 1000;
    protected static final long BITRATE_CHECK_INTERVAL = 10000;

    private int mMaxVideoFrameBuffers = 60;
    private int mMaxAudioFrameBuffers = 120;

    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mVideoBitRate; //kbps
    protected int mVideoFrameRate;
    protected int mVideoIFrameIntervalSec; //interval between two I-frames in seconds;

    protected int mAudioSampleRate;
    protected int mAudioChannels;
    protected int mAudioBitRate; //kbps;

    /**
     * 9 equals PREFIX_VIDEO_KEYFRAME.length + RTMP_VIDEO_HEADER_LEN (2 + 7). So a freshly
     * allocated video buffer always fits key, regular and config frames without reallocation.
     */
    public static final int PREFIX_VIDEO_LEN = 9;
    public static final int PREFIX_AUDIO_LEN = 6;
    public static final int RTMP_VIDEO_HEADER_LEN = 7;


    private volatile boolean mConfigDataSent = false;
    private volatile boolean mFirstKeyFrameSent = false;


    private StreamingStatus mState = StreamingStatus.STOPPED;

    private String mPublishMode = "live"; //or "record", "append"
    private String mHost = "";
    private int mPort = 1935;

    private String mStreamName;
    private String mApplication; //i.e. "live/ui"

    private Thread mSendThread = null;
    private Thread mBitrateMonitorThread = null;
    private volatile boolean mCanRun = true;
    private int mStreamID = 0;

    private int mReconnectCount = 0;

    private Object mWriteTrigger = new Object();
    private Object mStreamLock = new Object();
    private StatusCallback mStatusCallback = null;

    private Object mStateLock = new Object();

    /**
     * Queues and pools are accessed under getStreamLock().
     */
    private Vector <WriteBufferRef> mWriteVBuffers = new Vector<WriteBufferRef>();
    private Vector <WriteBufferRef> mWriteABuffers = new Vector<WriteBufferRef>();

    private Vector <WriteBufferRef> mWriteVBuffersPool = new Vector<WriteBufferRef>();
    private Vector <WriteBufferRef> mWriteABuffersPool = new Vector<WriteBufferRef>();



    /**
     * -1 means no sample of that track has been seen since the last reset.
     */
    private volatile long mStartASampleTimeUs = -1L; //first sample timestamp got from sample
    private volatile long mStartVSampleTimeUs = -1L; //first sample timestamp got from sample

    private volatile long mASampleTSOffset = 0L;
    private volatile long mVSampleTSOffset = 0L;


    private Object mConnCloseTrigger = new Object();
	private Object mReconnectTrigger = new Object();
	private String mTitle;
	private String mStreamUrl;
	private volatile boolean mWaitForIFrame = true;
	protected long mPrevVideoTS = -1L;


    /**
     * Holds buffers handed to the RTMP client until rtmpMessageSent releases them. Its size drives
     * the bitrate requests.
     */
    private Vector<WriteBufferRef> mSendQueue = new Vector<WriteBufferRef>();
    private long mBytesSent = 0L;
    private ReconnectListener mReconnectListener;

    private int mAudioRtmpAdj = 0;
    private int mVideoRtmpAdj = 0;

    private LiveRtmpClient mRtmpClient;


    public static interface StatusCallback {

        public void onRtmpStatusChange (StreamingStatus status);
        public void increaseEncoderBitrate ();
        public void decreaseEncoderBitrate (float factor);
    }


    public static interface ReconnectListener {
        public boolean onConnectionClosed (long bytesSent, int sendQueueSize, int maxQueueSize);
    }




    /**
     * One pooled media sample: the prefixed payload, its codec info, and the RTMP timestamp used
     * to match the sent message.
     */
    public class WriteBufferRef {

    	public int mTrackID;
        public int mPrefixLen = 0;
        public ByteBuffer mData = null;
        public MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        public long mTimeOffsetUs = 0;
        public int mRtmpTs = 0; //keeps timestamp needed in rtmp
        public boolean mIsVideo;

        public WriteBufferRef (int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
            if (isVideo)
                mData = ByteBuffer.allocateDirect(data.limit() + PREFIX_VIDEO_LEN);
            else
                mData = ByteBuffer.allocateDirect(data.limit() + PREFIX_AUDIO_LEN);

            set (trackID, data, info, isVideo);
        }


        public boolean isVideo () {
        	return mIsVideo;
        }


        public void set (int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        	mTrackID = trackID;
            mPrefixLen = 0;
            mRtmpTs = 0;
            mIsVideo = isVideo;

            //use common prefix and common suffix strings for video frame or key frame
            int desiredDataLimit = 0;
            
            if (isVideo) {
            	// Example: a 1000-byte key frame needs 1000 + 2 + 7 = 1009 bytes, a regular frame
            	// also 1009, a config frame 1000 + 5 = 1005, and a 1000-byte audio sample 1006.
            	desiredDataLimit = data.limit();
            	if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
            		desiredDataLimit += PREFIX_VIDEO_KEYFRAME.length + RTMP_VIDEO_HEADER_LEN;
            	else if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            		desiredDataLimit += PREFIX_VIDEO_CONFIG_FRAME.length;
            	else //regular video frame
            		desiredDataLimit += PREFIX_VIDEO_FRAME.length + RTMP_VIDEO_HEADER_LEN;

            } else {
            	desiredDataLimit = data.limit() + PREFIX_AUDIO_LEN;
            }

            // Pooled buffers keep their larger capacity and are only reallocated when a sample
            // needs more room.
            if (mData.capacity() < (desiredDataLimit)) {
            	mData = ByteBuffer.allocateDirect(desiredDataLimit);
            }

            ((Buffer) mData).limit(desiredDataLimit);
            ((Buffer) mData).position(0);

            setWriteBufferRefValues(this, trackID, data, info, isVideo);
        }

        public boolean isIFrame () {
        	return ((mInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }
    }//WriteBufferRef




	public BaseStreamClient (String title, String streamUrl, String streamName, StatusCallback callback)
	{
        mStatusCallback = callback;
        mTitle = title;
        mStreamUrl = streamUrl;
        mStreamName = streamName;
        String completeUrl = String.format("%s", streamUrl);

        //extract host from URL
        int startPos = completeUrl.indexOf("://")+3;
        // The URL must contain a '/' after the host, or substring throws. The host is the text
        // between "://" and that '/'.
        int endPos = completeUrl.indexOf("/", startPos);
        mHost = completeUrl.substring(startPos, endPos);
        mApplication = completeUrl.substring(endPos+1); //start to calculate from first '/' next after "//"

        //chop the tail after last '/' (i.e. chop stream name, i.e. "StreamName")
        int lastSlash = mApplication.lastIndexOf("/");
        // The last path segment is cut only if a '/' follows the first character; otherwise the
        // whole remainder is the application.
        if (lastSlash >0) {
            mApplication = mApplication.substring(0, lastSlash);
        }

        mConfigDataSent = false;
        mFirstKeyFrameSent = false;
        mState = StreamingStatus.STOPPED;
	}




    @Override
    public int writeSample (int trackId, ByteBuffer buffer, MediaCodec.BufferInfo info, boolean isVideo)
    {
        if (!mCanRun)
            return ERR_SUCCESS;


        // Audio is dropped when AUDIO_ENABLED is false. The result is ERR_SUCCESS either way.
        if  (isVideo || (AUDIO_ENABLED)) {
            if (isVideo) {
                writeVideoSample(trackId, buffer, info);
            }
            else if (AUDIO_ENABLED) {
                writeAudioSample(trackId, buffer, info);
            }
        }

        return ERR_SUCCESS;
    }


    private void writeAudioSample (int trackId, ByteBuffer buffer, MediaCodec.BufferInfo info)
    {
        if (mSendThread == null)
            return;

        if (mStartASampleTimeUs == -1)
            mStartASampleTimeUs = info.presentationTimeUs;

        // Audio is not queued at all until the first video sample has set mStartVSampleTimeUs.
        if (mStartVSampleTimeUs != -1) {

            // The offset is only set when video started later. It shifts audio onto the video
            // start, e.g. video at 5,000,000 us and audio at 4,800,000 us give an offset of
            // 200,000.
            if (mStartVSampleTimeUs > mStartASampleTimeUs)
                mASampleTSOffset = mStartVSampleTimeUs - mStartASampleTimeUs;


            //queue up to max number of audio buffer
            synchronized (getStreamLock()) {
                // At most mMaxAudioFrameBuffers remain before the add below. The oldest samples go
                // back to the pool.
                while (mWriteABuffers.size() > mMaxAudioFrameBuffers) {
                    cacheBuffer(mWriteABuffers.remove(0));
                }
            }

            WriteBufferRef buffToAdd = null;

            //use buffer pool as supported
            synchronized (getStreamLock()) {
                if (mWriteABuffersPool.size() > 0)
                    buffToAdd = mWriteABuffersPool.remove(0);
            }


            // This changes the caller's BufferInfo in place.
            info.presentationTimeUs += mASampleTSOffset;

            if (buffToAdd != null) {
                buffToAdd.set(trackId, buffer, info, false);
            }
            else {
                try {
                    buffToAdd = new WriteBufferRef(trackId, buffer, info, false);
                }
                catch (OutOfMemoryError oomEx){
                    Log.e(TAG, "Unable to store buffer. Out of memory.");
                    buffToAdd = null;
                }
            }


            synchronized (getStreamLock()) {
                if (buffToAdd != null)
                    mWriteABuffers.add(buffToAdd);
            }


            synchronized (mWriteTrigger) {
                mWriteTrigger.notifyAll();
            }
        }
    }


    private void writeVideoSample (int trackId, ByteBuffer buffer, MediaCodec.BufferInfo info)
    {
        if (mSendThread == null)
            return;

    	boolean canAdd = false;
        if (mStartVSampleTimeUs == -1)
            mStartVSampleTimeUs = info.presentationTimeUs;

        // The first video sample still records mStartVSampleTimeUs, but video is discarded until
        // audio has started.
        if (AUDIO_ENABLED) {

            if (mStartASampleTimeUs == -1)
                return; //wait for audio stream thread to kick off

            if (mStartASampleTimeUs > mStartVSampleTimeUs)
                mVSampleTSOffset = mStartASampleTimeUs - mStartVSampleTimeUs;
        }

    	//if it gets stuck, then drop fames and wait for next I-frame
        if (mWriteVBuffers.size() > mMaxVideoFrameBuffers) {
            synchronized (getStreamLock()) {
                while (mWriteABuffers.size() > 0)
                    cacheBuffer(mWriteABuffers.remove(0));

                while (mWriteVBuffers.size() > 0)
                    cacheBuffer(mWriteVBuffers.remove(0));
            }

            mWaitForIFrame = true;
        }
    	else {

            //if audio and video drift apart more than 1 sec, then drop frames and wait for next I-frame
    		synchronized (getStreamLock()) {
    			if (mWriteABuffers.size() > 0 && mWriteVBuffers.size() > 0) {
                   MediaCodec.BufferInfo topAudio = mWriteABuffers.elementAt(0).mInfo;
                   MediaCodec.BufferInfo topVideo = mWriteVBuffers.elementAt(0).mInfo;

                    // Heads more than 1,000,000 us apart reset the start times and offsets, and
                    // this sample is dropped. The next samples derive new offsets.
                    if (Math.abs(topAudio.presentationTimeUs - topVideo.presentationTimeUs) > MAX_BUFF_QUEUE_TIME_IN_MS*1000) {
                        resetStartTimeValuesAndBuffers();
                        mWaitForIFrame = true;
                        return;
                    }
    			}
    		}


            // While waiting, every non-key frame is dropped, including codec config buffers.
            if (mWaitForIFrame) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    canAdd = true;
                    mWaitForIFrame = false;
                }
            }
            else
                canAdd = true;


            if (canAdd) {

                WriteBufferRef buffToAdd = null;

                //use buffer pool as supported
                synchronized (getStreamLock()) {
                    if (mWriteVBuffersPool.size() > 0)
                        buffToAdd = mWriteVBuffersPool.remove(0);
                }


                info.presentationTimeUs += mVSampleTSOffset;

                if (buffToAdd != null) {
                    buffToAdd.set(trackId, buffer, info, true);
                }
                else {
                    try {
                        buffToAdd = new WriteBufferRef(trackId, buffer, info, true);
                    }
                    catch (OutOfMemoryError oomEx){
                        Log.e(TAG, "Unable to store buffer. Out of memory.");
                        buffToAdd = null;
                    }
                }


                synchronized (getStreamLock()) {
                    if (buffToAdd != null)
                        mWriteVBuffers.add(buffToAdd);
                }


                synchronized (mWriteTrigger) {
                    mWriteTrigger.notifyAll();
                }
            }
        }
    }


    @Override
	public int setup () {
        return ERR_SUCCESS;
	}


    @Override
    public int stop ()
    {
        if (LOGS_ENABLED) Log.d (TAG, "Stopping RTMP thread ..");
            synchronized (getStreamLock()) {
                // Queued samples are discarded here without going back to the pool.
                mWriteABuffers.removeAllElements();
                mWriteVBuffers.removeAllElements();
            }

        synchronized (mStateLock) {

            // With mCanRun false and mSendThread null, the run loop exits and disconnects.
            mCanRun = false;

            if (mSendThread != null) {
                //end thread in run() loop
                mSendThread = null;
            }
        }

        synchronized (mReconnectTrigger) {
        	mReconnectTrigger.notifyAll();
        }

        mState = StreamingStatus.STOPPED;
        if (mStatusCallback != null)
            mStatusCallback.onRtmpStatusChange(mState);

        synchronized (mConnCloseTrigger) {
        	try {
				// Waits up to 10 s for rtmpConnectionClosed; the method returns after that timeout
				// even without a close.
				mConnCloseTrigger.wait(10000);
			} catch (InterruptedException e) {}
        }


        synchronized (getStreamLock()) {
            mSendQueue.removeAllElements();
            mBytesSent = 0;
        }


        if (LOGS_ENABLED) Log.d (TAG, "RTMP Thread stopped ok.");
        return ERR_SUCCESS;
    }



	@Override
	public int start() {

		// Restarting under mStateLock keeps stop() from clearing mSendThread halfway through.
		synchronized (mStateLock) {
			mReconnectCount = 0;
            resetStartTimeValuesAndBuffers ();
            mCanRun = true;
            mSendThread = new Thread(this);
            mSendThread.start ();
		}

        startBitrateMonitorThread();

		return ERR_SUCCESS;
	}



	private void resetStartTimeValuesAndBuffers() {

        synchronized (getStreamLock()) {
            mPrevVideoTS = -1;
            mStartASampleTimeUs = -1L;
            mStartVSampleTimeUs = -1L;
            mVSampleTSOffset = 0L;
            mASampleTSOffset = 0L;
            mConfigDataSent = false;
            mFirstKeyFrameSent = false;

            while (mWriteABuffers.size() > 0)
                cacheBuffer(mWriteABuffers.remove(0));

            while (mWriteVBuffers.size() > 0)
                cacheBuffer(mWriteVBuffers.remove(0));
        }
    }



    @Override
    public int addTrack (MediaFormat format) {
        //not needed here.
        return ERR_SUCCESS;
    }


    @Override
    public abstract void setEncoderConfigData(byte[] videoCodecConfig, byte[] audioCodecConfig);



    /** Create LiveRtmpClient instance such as org.renraren.client.net.rtmp.RtmpClient or RtmpsClient etc. */
    public abstract LiveRtmpClient createLiveRtmpClient();


	/**
	 * Repackage RTMP media message into RTMP_MESSAGE to be able to push it to RTMP stream.
	 */
	public static RTMPMessage createRTMPMessage (IRTMPEvent event) {
		return RTMPMessage.build(event);
	}




	@Override
	public void run()
    {

        // After more than 6 reconnects without a successful publish, wait 2 minutes first. stop()
        // notifies mReconnectTrigger to cut the wait short.
        if (mReconnectCount > MAX_RECONNECT_ATTEMPTS_WO_DELAY) {
        	synchronized (mReconnectTrigger) {
        		try {
                    if (LOGS_ENABLED) Log.d(TAG, "Waiting " + RECONNECT_DELAY_LONG_MS
                            / 1000 + " seconds for reconnection ..");
					mReconnectTrigger.wait(RECONNECT_DELAY_LONG_MS);
				} catch (InterruptedException e) {}
			}
        }

        mState = StreamingStatus.CONNECTING;

        // Every run builds a new client. The server replies then drive the chain connect,
        // createStream, publish, NetStream.Publish.Start, ending in PUBLISHED.
        setRtmpClient(createLiveRtmpClient());
        getRtmpClient().setConnectionCalback(mRtmpClnCallback);
        Map<String, Object> defParams = getRtmpClient().makeDefaultConnectionParams (mHost, mPort, mApplication);
        getRtmpClient().connect(mHost, mPort, defParams, this, null);



        // The loop ends when stop() clears mSendThread or reconnect() replaces it with a newer
        // thread.
        while (Thread.currentThread() == mSendThread && mCanRun) {

        	synchronized (mWriteTrigger) {
        		try {
					// The 100 ms timeout re-checks the flags even when no sample arrives.
					mWriteTrigger.wait(100);
				} catch (InterruptedException e) {}
			}





            WriteBufferRef nextVBuffer = null;
            long nextVBufferTime = 0L;
            boolean isVBufferSent = false;

            synchronized (getStreamLock()) {
                if (mWriteVBuffers.size() > 0) {
                    nextVBuffer = mWriteVBuffers.remove(0);
                    nextVBufferTime = nextVBuffer.mInfo.presentationTimeUs;
                }
            }


            while (nextVBuffer != null
                    && Thread.currentThread() == mSendThread
                    && mCanRun)
            {


                boolean sendQueueFull = false;
                long totalMsgInQueue;


                //regulate if stream send queue got filled up, set video bit rate down
                synchronized (getStreamLock()) {
                    totalMsgInQueue = mSendQueue.size();
                }

                // While more than 20 messages are unacknowledged, a halving request goes out on
                // every pass. The same video buffer is retried after a yield, without waiting.
                if (totalMsgInQueue > MAX_MESSAGES_IN_QUEUE) {
                    sendQueueFull = true;

                    if (mStatusCallback != null)
                        mStatusCallback.decreaseEncoderBitrate(0.5f);
                }

                if (sendQueueFull) {
                    Thread.yield();
                    continue;
                }



            	boolean isAllAudioCollected = true;
                if (AUDIO_ENABLED)
                    isAllAudioCollected = isAllAudioInIntervalCollected(nextVBuffer.mInfo.presentationTimeUs);


                // Before the publish is accepted the loop breaks, and the buffer is recycled
                // below, so early video is dropped.
                if (mState != StreamingStatus.PUBLISHED)
                	break;


            	//send config data first
            	if (!mConfigDataSent) {

                    boolean canSend;
                    synchronized (getStreamLock()) {
                        canSend = isCodecConfigDataReady();
                    }


            		if (canSend) {
                        sendVideoStreamingTag();
                        if (AUDIO_ENABLED)
                            sendAudioStreamingTag();
                        mConfigDataSent = true;
                    }


                    if (mStatusCallback != null)
                        mStatusCallback.onRtmpStatusChange(StreamingStatus.STREAMING);
                }


                // The first video frame sent per connection must be a key frame. Earlier frames
                // are recycled.
                if (!mFirstKeyFrameSent) {
                    if (nextVBuffer.isIFrame())
                        mFirstKeyFrameSent = true;
                    else
                        break;
                }


                // send audio in batch first
                if (AUDIO_ENABLED)
                    sendAllAudioBuffersBeforeTs(nextVBufferTime);

        		//all audio is collected, then safely can write video buffer
            	//otherwise wait for more audio buffers to send first
            	if (isAllAudioCollected) {
                    isVBufferSent = sendBuffer(nextVBuffer);
                    nextVBuffer = null;
            		break;
            	}
            	else {
            		//spinning=bad (power consumption), so wait without wasting time
            		synchronized (mWriteTrigger) {
            			try {
							mWriteTrigger.wait(100);
						} catch (InterruptedException e) {}
            		}

            		Thread.yield(); //free the CPU for other tasks
            	}
            } //while video buffer to send


            if (!isVBufferSent && nextVBuffer != null) {
                cacheBuffer(nextVBuffer);
            }

            //throw away all audio buffers before this video timestamp
            //if not needed
            cacheAllAudioBuffersBeforeTs (nextVBufferTime);

        } //while running


        try {
        	// Exceptions on disconnect are ignored, e.g. when the connection never opened.
        	getRtmpClient().disconnect();
        }
        catch (Exception e){}
    } //run


    private boolean isAllAudioInIntervalCollected (long presentationTimeUsTo) {

        boolean res = false;
        WriteBufferRef lastABuffer = null;

        synchronized (getStreamLock()) {
            if (mWriteABuffers.size() > 0)
                lastABuffer = mWriteABuffers.get(mWriteABuffers.size()-1);
        }

        // True only if the newest queued audio is strictly later than the given time. An empty
        // audio queue gives false, so the video frame waits, retrying every 100 ms.
        if (lastABuffer != null) {
            if (lastABuffer.mInfo.presentationTimeUs > presentationTimeUsTo)
                res = true;
        }

        return res;
    }



    private boolean sendBuffer (WriteBufferRef nextBuffer)
    {
        boolean isSendScheduled = false;
        ((Buffer) nextBuffer.mData).position(0);
        ((Buffer) nextBuffer.mData).limit(nextBuffer.mInfo.offset + nextBuffer.mInfo.size);

        //send media data only after the codec config data went out
        if (mConfigDataSent) {

        	// Microseconds become milliseconds, e.g. 5,000,000 us gives 5000. A zero timestamp
        	// falls back to the monotonic clock. The int cast keeps RTMP's 32-bit range, and
        	// mRtmpTs is later the key that rtmpMessageSent uses to find this buffer.
        	long lastKnownTs = nextBuffer.mInfo.presentationTimeUs/1000;

        	//fall back to current time if the sample has no timestamp
        	long curTs;
        	if (lastKnownTs == 0)
        		curTs = System.nanoTime()/1000/1000;
        	else
        		curTs = lastKnownTs;

        	int rtmpTS = (int )curTs;
            nextBuffer.mRtmpTs = rtmpTS;
            RTMPMessage rtmpMsg;

            IoBuffer dataBuff;

            if (nextBuffer.isVideo()) {
                try {
                    dataBuff = IoBuffer.wrap(nextBuffer.mData);
                    VideoData videData = new VideoData(dataBuff);

                    videData.setTimestamp(rtmpTS);
                    if (videData.getHeader() == null)
                        videData.setHeader(new Header());

                    videData.getHeader().setTimer(rtmpTS);
                    videData.getHeader().setStreamId(getStreamId());
                    videData.getHeader().setDataType(videData.getDataType());


                    rtmpMsg = createRTMPMessage(videData);



                    //add buffer to send queue to watch when to increase / decrease bitrate
                    synchronized (getStreamLock()) {
                        // The buffer must be in mSendQueue before publishStreamData, so the sent
                        // callback can find it. From here the send queue owns it until
                        // rtmpMessageSent returns it to the pool.
                        mSendQueue.add(nextBuffer);
                    }

                    //do not clean buffer it going to streaming queue
                    isSendScheduled = true;



                    getRtmpClient().publishStreamData(getStreamId(), rtmpMsg);

                } catch (Exception e) {
                    return false;
                }
            }
            else { //audio
                try {
                    dataBuff = IoBuffer.wrap(nextBuffer.mData);
                    AudioData audioData = new AudioData(dataBuff);

                    audioData.setTimestamp(rtmpTS);

                    if (audioData.getHeader() == null)
                        audioData.setHeader(new Header());

                    audioData.getHeader().setTimer(rtmpTS);
                    audioData.getHeader().setStreamId(getStreamId());
                    audioData.getHeader().setDataType(audioData.getDataType());


                    if (AUDIO_ENABLED) {
                        rtmpMsg = createRTMPMessage(audioData);

                        //add buffer to send queue to watch when to increase / decrease bitrate
                        synchronized (getStreamLock()) {
                            mSendQueue.add(nextBuffer);
                        }

                        //do not clean buffer it going to streaming queue
                        isSendScheduled = true;


                        getRtmpClient().publishStreamData(getStreamId(), rtmpMsg);
                    }

                }
                catch (Exception e){
                    return false;
                }
            }
        }


        //cache buffer if it wasn't scheduled for sending right away
        if (!isSendScheduled) {
            cacheBuffer(nextBuffer);
        }

        // True is also returned when nothing was sent because config data is still pending. In
        // that case the buffer went back to the pool.
        return true;
    }



    private void cacheAllAudioBuffersBeforeTs (long presentationTimeUs) {
        WriteBufferRef nextAudioBuffer;

        while (true) {
            nextAudioBuffer = null;

            //recycle buffer if audio time precedes current video time
            synchronized (getStreamLock()) {

                if (mWriteABuffers.size() > 0) {
                    nextAudioBuffer = mWriteABuffers.get(0);
                }

                if (nextAudioBuffer != null && nextAudioBuffer.mInfo.presentationTimeUs < presentationTimeUs) {
                    mWriteABuffers.remove(0);

                    if (AUDIO_ENABLED)
                        cacheBuffer(nextAudioBuffer);
                }
                else break;
            }
        }
    }


    //send queued audio buffers preceding the given timestamp, stop on first failure
    private void sendAllAudioBuffersBeforeTs (long presentationTimeUs) {
        WriteBufferRef nextAudioBuffer;

        boolean res = true;
        while (true) {
            nextAudioBuffer = null;
            synchronized (getStreamLock()) {

                if (mWriteABuffers.size() > 0)
                    nextAudioBuffer = mWriteABuffers.get(0);

                if (nextAudioBuffer!=null && nextAudioBuffer.mInfo.presentationTimeUs < presentationTimeUs) {
                    mWriteABuffers.remove(0);

                    if (nextAudioBuffer != null)
                        res = sendBuffer(nextAudioBuffer);
                }
                else {
                    break;
                }
            }

            // Sending stops at the first failure. The failed buffer is neither sent nor returned
            // to the pool.
            if (!res)
               break;
        }
    }



    private void cacheBuffer (WriteBufferRef bufferToCache) {

        synchronized (getStreamLock()) {
            if (bufferToCache.isVideo())
                mWriteVBuffersPool.add(bufferToCache);
            else
                mWriteABuffersPool.add(bufferToCache);
        }
    }



    private void pingServer () {

        long newPingTime = System.currentTimeMillis();
        Ping pingRequest = new Ping();
        pingRequest.setEventType(Ping.PING_CLIENT); //ping client
        int now = (int)(newPingTime & 0x00000000FFFFFFFF);
        pingRequest.setValue2(now);

        RTMPMessage rtmpPingMsg = createRTMPMessage(pingRequest);
        getRtmpClient().publishStreamData(getStreamId(), rtmpPingMsg);
    }


    private void startBitrateMonitorThread () {

        mBitrateMonitorThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The baseline only moves up. Example: from 0 to 30 queued messages in 10 s passes
                // 30 / 20 = 1.5, and 30 becomes the new baseline.
                int streamQueueSize = mSendQueue.size();

                // The thread ends once mCanRun is false after a sleep. start() launches a new
                // monitor each time.
                while (mCanRun) {

                    try { Thread.sleep(BITRATE_CHECK_INTERVAL); } catch (InterruptedException e){}

                    int curQueueSize = mSendQueue.size();
                    if (curQueueSize > streamQueueSize) {
                        //send queue got bigger for last N seconds, reduce bitrate
                        float queueFullCriteria = (float)curQueueSize / (float)MAX_MESSAGES_IN_QUEUE;
                        if (LOGS_ENABLED) Log.d(TAG, "Full queue ratio: " + queueFullCriteria);

                        if (mStatusCallback != null)
                            mStatusCallback.decreaseEncoderBitrate(queueFullCriteria);

                        streamQueueSize = curQueueSize;
                    }
                }
            }
        });

        mBitrateMonitorThread.start();
    }



    /**
	 * Called when an outstanding call completes.
	 *
	 * @param call
	 *            Call that was completed
	 */

	@Override
	public void resultReceived (IPendingServiceCall call)
    {
        // A successful connect leads to createStream. Its result arrives in the branch below.
        if ("connect".equals(call.getServiceMethodName())) {
            /*
             * After connecting successfully to media server, we send "createStream()". Also, we add this class as
             * listener to collect server reply.
             */

            //ask server for peer bandwidth
            setPeerBandwidth();





            mState = StreamingStatus.STREAM_CREATING;
            if (mStatusCallback != null)
                mStatusCallback.onRtmpStatusChange(mState);

            doCreateStream();


        }
        else if ("createStream".equals(call.getServiceMethodName())) {
			/*
			 * Once the connection sees 'createStream' call succeed, the stream id is retrieved from the result
			 * and the stream is published under it.
			 */

            mState = StreamingStatus.PUBLISHING;
            if (mStatusCallback != null)
                mStatusCallback.onRtmpStatusChange(mState);


            Object result = call.getResult();
            // Any result that is not an Integer counts as a failure: the client disconnects and
            // reports STOPPED.
            if (result instanceof Integer) {
                Integer streamIdInt = (Integer) result;
                setStreamId(streamIdInt);
                //after createStream we can start to stream
                doPublish(getStreamId());
            }
            else {
                if (LOGS_ENABLED) Log.w(TAG, "RTMP Server returned no stream id (an error)");

                getRtmpClient().disconnect();
                mState = StreamingStatus.STOPPED;
                if (mStatusCallback != null)
                    mStatusCallback.onRtmpStatusChange(mState);
            }
        }
    }


    public void reconnect() {
    	
    	// stop() clears mCanRun, which is set again here. mReconnectCount drives the long delay in
    	// run().
    	stop ();
    	resetStartTimeValuesAndBuffers();

        mCanRun = true;
        mSendThread = new Thread(this);
        mSendThread.start ();
        mReconnectCount++;
    }


    /*
     * Notifies on RTMP connection is closed.
     * If it wasn't closed manually (stopped) then reconnect.
     */
    private LiveRtmpClient.ConnectionCallback mRtmpClnCallback = new LiveRtmpClient.ConnectionCallback() {

		@Override
		public void rtmpConnectionClosed(RTMPConnection conn) {

            if (LOGS_ENABLED) Log.d(TAG, "Connection closed.");
            mState = StreamingStatus.STOPPED;
            if (mStatusCallback != null)
                mStatusCallback.onRtmpStatusChange(mState);

            synchronized (mConnCloseTrigger) {
            	mConnCloseTrigger.notifyAll();
            }

            //let the listener decide whether to reconnect
            if (mCanRun && mReconnectListener != null)
                mCanRun = mReconnectListener.onConnectionClosed(mBytesSent, mSendQueue.size(), MAX_MESSAGES_IN_QUEUE);


            if (mCanRun)
            	reconnect();
		}


		@Override
		public void rtmpConnectionOpened(RTMPConnection conn) {

            if (LOGS_ENABLED) Log.d(TAG, "Connection established.");
            mState = StreamingStatus.CONNECTED;
            if (mStatusCallback != null)
                mStatusCallback.onRtmpStatusChange(mState);
		}


		@Override //callback will notify on all sent messages, incl audio msgs
		public void rtmpMessageSent(RTMPConnection conn, Object message) {

			WriteBufferRef buffFound = null;
            int foundAtPos = -1;
            int queueSize = -1;

			if (message instanceof Packet) {
                //cache freed buffer back
                synchronized (getStreamLock()) {
                    for (int pos=0; pos<mSendQueue.size(); pos++) {
                        WriteBufferRef buffRef = mSendQueue.get(pos);
                        // Sent messages are matched back to queued buffers by millisecond
                        // timestamp alone, so if an audio and a video buffer share a timestamp,
                        // the first one in the queue is released.
                        if (buffRef.mRtmpTs == ((Packet)message).getMessage().getTimestamp()) {
                            mSendQueue.remove(buffRef);
                            buffFound = buffRef;
                            foundAtPos = pos;
                            break;
                        }
                    }

                    queueSize = mSendQueue.size();
                }
            }

            if (buffFound != null) {
                if (LOGS_ENABLED) Log.d(TAG, "Message sent: " + buffFound.mRtmpTs);
                // The count includes the prefix bytes, since it uses the full data limit.
                mBytesSent += buffFound.mData.limit();
                cacheBuffer(buffFound);
            }
            else if (foundAtPos == -1 && mSendQueue.size() > 0) {
            }


            //no data to send left, increase bitrate
            if (conn != null && queueSize == 0 && mStatusCallback != null) {
                mStatusCallback.increaseEncoderBitrate();
            }
		}


		@Override
		public void rtmpMessageReceived(RTMPConnection conn, Object in) {
		}


		@Override
		public void onException(Throwable exx) {
            // Reconnects only while running, so exceptions after stop() are ignored.
            if (mCanRun) {
                reconnect();
            }
		}

	};


    private void setPeerBandwidth() {
        // Peer bandwidth
        ClientBW peerBW = new ClientBW (35000000, (byte)2);
        getRtmpClient().getConnection().getChannel(2).write(peerBW);
    }//setPeerBandwidth



	private void doPublish (int streamID) {

		/*
		 * Invoke 'publish' method call on the connection. You should provide a stream name where you are broadcasting the stream to. Any user who is interested to receive your broadcast can do if he plays the
		 * same 'stream name' you are. And this is how the 'stream name' helps us to couple publishers with audiances.
		 */

		/*
		 * Here, 'mStreamName' is the name of the stream being published. The Mode can be either 'live', 'append' or 'record'. Live - You publish data as is. Append - Appends the published data to a previously
		 * recorded stream. Record - Records the data being published for later use.
		 */
		getRtmpClient().publish(streamID, mStreamName, mPublishMode, this);
	}


	private void doCreateStream() {

		/*
		 * This method is used to solicit the media server to create a new stream. As the name suggests, 'createStream' is a special method among 'call' methods. You cannot send 'createStream' by saying:
		 *
		 * rtmpClient.invoke('createStream', this); //we dont do this
		 *
		 * Instead, there is a special method 'createStream' in the connection, which invokes this method, and wins for you a stream.
		 */
		getRtmpClient().createStream(this);
	}


	/**
	 * Called when the RTMP host (media server) to which this RTMP client is connected to, returns with a reply on our request OR if it does something on its
	 * own (for example close the stream).
	 *
	 * @param notifyEvent
	 */
	@Override
	public void onStreamEvent(Notify notifyEvent)
    {
		//'NetStream.Publish.Start' means the media server accepted the stream for publishing.
		ObjectMap map = (ObjectMap) notifyEvent.getCall().getArguments()[0];
		String code = (String) map.get("code");

		// Only the publish start code is handled; every other status is ignored.
		if ("NetStream.Publish.Start".equals(code))
        {
            onPublishComplete();
		}
	}


    @Override
    public void dispatchEvent(IEvent event) {
    }


    /* called at very begining of the streaming - when all RTMP prereqs done and actual media streaming can start
    *   depending on Application, it might fire "onMetadata" message too */
	protected void onPublishComplete () {
        getRtmpClient().setStreamEventDispatcher(this);
        sendStreamInfo();

        // PUBLISHED unblocks sending in run(). A successful publish also clears the reconnect
        // counter.
        mState = StreamingStatus.PUBLISHED;
        mReconnectCount = 0;


        //call first notify on new data bufers
        synchronized (mWriteTrigger) {
            // Wakes the send loop so queued samples go out without waiting for the next sample.
            mWriteTrigger.notifyAll();
        }


        if (mStatusCallback != null)
            mStatusCallback.onRtmpStatusChange(mState);
    }


	/**
	 * Interface abstracts controlling Live vs VOD mode to RTMP producer. Depending on application, we might need to act differently.
	 */
	protected abstract void sendVideoStreamingTag ();
	protected abstract void sendAudioStreamingTag ();

	/** Called to send any required information to media server, such as resolution, bit rate etc. */
	protected abstract void sendStreamInfo();


    /**
     * set() never copies info into mInfo itself. isIFrame, the drift check and the send timestamps
     * see only what this method stores in ref.mInfo, and ref.mData already has the limit computed
     * by set().
     */
    protected abstract void setWriteBufferRefValues(WriteBufferRef ref, int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo);


    /**
	 * Checks to see if this {@link BaseStreamClient} is ready to send encoder config data
	 * @return
	 * 		true, if ready and data is not null. 
	 * 		e.g. on Android, the encoder has to receive data from the stream first 
	 * 		before it can properly send the data to the server.
	 */
	protected abstract boolean isCodecConfigDataReady();


    public void setAudioProps (int sampleRate, int numChannels, int bitRate, int sampleLenMs) {
        mAudioSampleRate = sampleRate;
        mAudioChannels = numChannels;
        mAudioBitRate = bitRate;
        // Example: 23 ms samples give 1000 / 23 = 43 queued audio buffers. Zero keeps the previous
        // limit.
        if (sampleLenMs != 0)
            mMaxAudioFrameBuffers = MAX_BUFF_QUEUE_TIME_IN_MS / sampleLenMs;
    }


    public void setVideoProps (int width, int height, int bitRate, int frameRate, int iFrameIntervalSec){
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoBitRate = bitRate;
        mVideoFrameRate = frameRate;
        mVideoIFrameIntervalSec = iFrameIntervalSec;
        // Example: 30 fps gives 30 buffers. A frame rate of 0 gives 0, so any queued video counts
        // as overflow.
        mMaxVideoFrameBuffers = frameRate * MAX_BUFF_QUEUE_TIME_IN_MS / 1000;
    }


    public Object getStreamLock () {
        return mStreamLock;
    }

    public Object getStateLock () {
        return mStateLock;
    }


    public int getStreamId() {
        return mStreamID;
    }

    private void setStreamId(int streamId) {
        mStreamID = streamId;
    }

    public LiveRtmpClient getRtmpClient() {
        return mRtmpClient;
    }


    private void setRtmpClient(LiveRtmpClient rtmpClient) {
        mRtmpClient = rtmpClient;
    }

    public void setReconnectListener(ReconnectListener listener) {
        mReconnectListener = listener;
    }
}
