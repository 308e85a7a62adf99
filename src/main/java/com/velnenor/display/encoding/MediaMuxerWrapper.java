package com.velnenor.display.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The {@link MediaMuxerWrapper} is a {@link ITracksMuxer} implementation based on Android MediaMuxer.
 *
 */
public class MediaMuxerWrapper implements ITracksMuxer {

    private static final String TAG = "MediaMuxerWrapper";
    private final static boolean LOGS_ENABLED = false;

    /** Error codes for muxer specific issues. **/
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_MUXER_GENERIC_ERROR = 2000;
    public static final int ERR_MUXER_NOT_STARTED = 2001;
    public static final int ERR_MUXER_FAILED_TO_WRITE_SAMPLE = 2002;
    public static final int ERR_MUXER_CORRUPT_ENCODED_DATA = 2003;
    public static final int ERR_MUXER_RESOURCE_BUSY = 2004;
    public static final int ERR_MUXER_NO_TRACKS = 2005;
    public static final int ERR_MUXER_BUFFERS_LIMIT_REACHED = 2006;
    public static final int ERR_MUXER_OUT_OF_MEMORY = 2007;

    private static final int TIMEOUT_USEC = 17000;
    public static final long TRACK_STOP_TIMEOUT_MS = 500;
    public static final int OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    public static final String VIDEO_MIME_TYPE = "video/avc";
    public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    /** Maximum amount of buffers kept in the write queue. **/
    private static final int MAX_FRAMEBUFFERS = 20;
    /** Amount of waiting attempts while the write queue is full. **/
    private static final int MAX_WRITE_TRIES = 10;
    /** Delay of one waiting attempt. **/
    private static final int WRITE_TRIES_DELAY_MS = 10;

    /** The path to the output file. **/
    private String mOutFileName = "";
    private int mOutFileFormat = OUTPUT_FORMAT;
    private MediaMuxer mMuxer = null;
    /**
     * Sum of the sizes of samples written, updated only by the write thread.
     */
    private long mTotalWrittenBytes = 0;

    // the lock object is needed to synchronize between buffers writing and muxing thread.
    private Object mMuxerLock = new Object();

    /** Video frame rate used for timestamp smoothing. */
    private int mVideoFps = 0;
    /** The thread that co-work with MediaMuxer to write out A/V samples from encoders queue. */
    private Thread mWriteThread = null;
    /** Requests write thread to process buffers. **/
    private Object mWriteTrigger = new Object();
    /** Entities for storing list of samples to be written out. **/
    private Vector<WriteBufferRef> mWriteBuffers = new Vector<WriteBufferRef>();

    /**
     * format is a MediaMuxer.OutputFormat value, for example OUTPUT_FORMAT.
     */
    public MediaMuxerWrapper(String out, int format) {
        mOutFileName = out;
        mOutFileFormat = format;
    }

    @Override
    public int setup() {
        int result = ERR_SUCCESS;
        try {
            mMuxer = new MediaMuxer(mOutFileName, mOutFileFormat);
            // The write thread starts before the muxer is started and idles until samples are
            // queued. With mVideoFps at 0 the worker leaves video timestamps unchanged.
            startTrackWriteThread();
        } catch (IOException e) {
            // No write thread is started here, so writeSample fails, addTrack returns 0 and start
            // returns ERR_MUXER_GENERIC_ERROR.
            mMuxer = null;
            result = ERR_MUXER_RESOURCE_BUSY;
        }
        return result;
    }

    @Override
    public int stop() {
        int result = ERR_SUCCESS;
        // Waits for the worker to write out the samples queued so far before the muxer stops.
        stopTrackWriteThread();
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                result = ERR_MUXER_GENERIC_ERROR;
            } finally {
                mMuxer.release();
            }
            mMuxer = null;
        }
        return result;
    }

    @Override
    public int addTrack(MediaFormat format) {
        // Returns 0 when there is no muxer, which is also a valid first track index.
        int trackIndex = 0;
        if (mMuxer != null) {
            trackIndex = mMuxer.addTrack(format);
        }
        return trackIndex;
    }

    @Override
    public void setEncoderConfigData(byte[] configDataVideo, byte[] configDataAudio) {
        // Not used by this implementation.
    }

    /**
     * This object holds ByteBuffer which content must be written into muxer. To reduce frequency of new objects
     * creations in runtime structure is organized as pool of refs and they are reused once written. This process is
     * triggered by sending note to mWriteTrigger.
     */
    private class WriteBufferRef {
        /** Sample data, which must be written into muxer. **/
        public ByteBuffer mData = null;
        /** Contains offset in raw stream, common flags and timing parameters. **/
        public MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        /** Identifies intended muxer track for this data. **/
        public int mTrackID;
        public boolean mIsVideo;

        /**
         * Constructor. Simply pre-allocate properly sized buffer for injection destination.
         * @param trackID       Muxer track ID.
         * @param data          Output data buffer from encoder.
         * @param info          Buffer properties from encoder.
         * @param isVideo       indicates whether the data is video or not.
         */
        public WriteBufferRef(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
            // The copy buffer is sized by the first sample; a reused ref can only take samples up
            // to this capacity.
            mData = ByteBuffer.allocate(data.capacity());
            set(trackID, data, info, isVideo);
        }

        /**
         * @return the flag that indicates the media is video or not.
         */
        public boolean isVideo() {
            return mIsVideo;
        }

        /**
         * Inserts provided buffer to pre-allocated buffer and stores provided information.
         * @param trackID   muxer track ID.
         * @param data      ByteBuffer with media sample.
         * @param info      information for this sample.
         * @param isVideo   indicates whether the sample if video or not.
         */
        public void set(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
            mTrackID = trackID;
            mData.position(0);
            // Copies from the source's position to its limit and leaves the source consumed.
            mData.put(data);
            mInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            mIsVideo = isVideo;
        }
    }

    /** Pools of written buffers kept for reuse, for video and audio samples. **/
    private Vector<WriteBufferRef> mWriteVBuffersPool = new Vector<WriteBufferRef>();
    private Vector<WriteBufferRef> mWriteABuffersPool = new Vector<WriteBufferRef>();

    @Override
    public int writeSample(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        int result = ERR_MUXER_FAILED_TO_WRITE_SAMPLE;

        int triesCounter = 0;
        // Back-pressure: waits up to 10 * 10 ms = 100 ms for the queue to drop to 20 entries; an
        // interrupt stops waiting early.
        while ((mWriteBuffers.size() > MAX_FRAMEBUFFERS) && (triesCounter < MAX_WRITE_TRIES)) {
            try {
                Thread.sleep(WRITE_TRIES_DELAY_MS);
            } catch (InterruptedException e) {
                break;
            }
            triesCounter++;
        }

        if (mWriteBuffers.size() > MAX_FRAMEBUFFERS) {
            Log.e(TAG, "Muxer buffers limit reached.");
            result = ERR_MUXER_BUFFERS_LIMIT_REACHED;
        } else if (mWriteThread != null) {
            WriteBufferRef buffToAdd = null;
            // use the lock object to access muxer buffers
            synchronized (mMuxerLock) {
                // look for recycled element if any
                if (isVideo) {
                    // Video and audio refs are pooled apart because each is sized to its own
                    // stream's buffer capacity.
                    if (mWriteVBuffersPool.size() > 0) {
                        buffToAdd = mWriteVBuffersPool.remove(0);
                    }
                } else {
                    if (mWriteABuffersPool.size() > 0) {
                        buffToAdd = mWriteABuffersPool.remove(0);
                    }
                }
            }

            if (buffToAdd != null) {
                // The copy happens here, so the caller may reuse the encoder buffer once this
                // returns.
                buffToAdd.set(trackID, data, info, isVideo);
            } else {
                buffToAdd = new WriteBufferRef(trackID, data, info, isVideo);
            }

            // queue the buffer for writing
            synchronized (mMuxerLock) {
                if (buffToAdd != null) {
                    mWriteBuffers.add(buffToAdd);
                }
            }

            // send signal that new data queued with muxer
            synchronized (mWriteTrigger) {
                // Wakes the worker at once; without a signal it still polls every second.
                mWriteTrigger.notifyAll();
            }

            result = ERR_SUCCESS;
        }
        return result;
    }

    private void stopTrackWriteThread() {
        Thread writeThread = mWriteThread;
        mWriteThread = null;
        if (writeThread != null) {
            synchronized (mWriteTrigger) {
                mWriteTrigger.notifyAll();
            }
            try {
                writeThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Worker that writes queued samples into the muxer, smoothing video timestamps.
     */
    private class TrackWriteThreadWorker implements Runnable {
        // video frame timing control
        private long mIdealFrameDeltaUs = 0, mCriticalMinFrameDeltaUs = 0, mCriticalMaxFrameDeltaUs = 0;
        private long mAccumFrameDeltaTailUs = 0;
        private long mPreviousFrameTimeUs = 0;

        public TrackWriteThreadWorker(int videoFps) {
            if (videoFps > 0) {
                // Example at 30 fps: ideal 33333 us, minimum 26666 us, maximum 66666 us.
                mIdealFrameDeltaUs = 1000000 / videoFps;
                mCriticalMinFrameDeltaUs = (mIdealFrameDeltaUs * 4) / 5;
                mCriticalMaxFrameDeltaUs = (mIdealFrameDeltaUs * 2);
            }
        }

        /**
         * If needed changes timestamp for current frame to reduce jitters and smooth unexpected lack of execution
         * of system display stack.
         * Video frames with smoothen timestamps are used by muxer in order to have frames from video and audio stream
         * placed properly timed.
         * @param info          data sample information.
         */
        private void smoothTimestampDeviation(MediaCodec.BufferInfo info) {
            // The first video frame only records its timestamp.
            if ((mIdealFrameDeltaUs > 0) && (mPreviousFrameTimeUs > 0)) {
                // check timestamps of current frame relative to previous
                final long curDeltaUs = info.presentationTimeUs - mPreviousFrameTimeUs;
                if (curDeltaUs > 0) {
                    // Snaps to ideal spacing when the gap is too short, shorter than ideal while
                    // drift is already ahead, or longer than ideal but under the maximum while
                    // drift is behind. Gaps of twice the ideal or more are kept as real pauses.
                    if ((curDeltaUs < mCriticalMinFrameDeltaUs)
                            || ((curDeltaUs < mIdealFrameDeltaUs) && (mAccumFrameDeltaTailUs > 0))
                            || ((curDeltaUs > mIdealFrameDeltaUs) && (curDeltaUs < mCriticalMaxFrameDeltaUs)
                                    && (mAccumFrameDeltaTailUs < 0))) {
                        info.presentationTimeUs = mPreviousFrameTimeUs + mIdealFrameDeltaUs;
                    }

                    // Only gaps below the maximum add to the accumulated drift.
                    if (curDeltaUs < mCriticalMaxFrameDeltaUs) {
                        mAccumFrameDeltaTailUs += (curDeltaUs - mIdealFrameDeltaUs);
                    }
                } else {
                    // A timestamp at or before the previous one is moved forward by the minimum
                    // delta, so video timestamps always increase.
                    info.presentationTimeUs = mPreviousFrameTimeUs + mCriticalMinFrameDeltaUs;

                    if ((mPreviousFrameTimeUs - info.presentationTimeUs)
                            < (mCriticalMaxFrameDeltaUs - mCriticalMinFrameDeltaUs)) {
                        mAccumFrameDeltaTailUs += (curDeltaUs - mIdealFrameDeltaUs);
                    }
                }
            }
            // Stores the possibly adjusted time, so the next gap is measured from what was
            // written.
            mPreviousFrameTimeUs = info.presentationTimeUs;
        }

        /**
         * Writes out provided buffer content into muxer as an encoded parameters with all required information.
         */
        @Override
        public void run() {
            // Runs at least once and drains the queue after a stop request, so samples queued
            // before stop() are written even if the worker starts late.
            do {
                // Wait while the input queue is empty and processing thread is not terminated
                synchronized (mWriteTrigger) {
                    try {
                        if (mWriteBuffers.isEmpty() && (Thread.currentThread() == mWriteThread)) {
                            mWriteTrigger.wait(1000);
                        }
                    } catch (InterruptedException e) {
                    }
                }

                // iterate given data to make muxing
                while (!mWriteBuffers.isEmpty()) {
                    WriteBufferRef nextBuffer = null;
                    synchronized (mMuxerLock) {
                        nextBuffer = mWriteBuffers.remove(0);
                    }

                    if (nextBuffer != null) {
                        try {
                            if (nextBuffer.isVideo()) {
                                smoothTimestampDeviation(nextBuffer.mInfo);
                            }

                            mMuxer.writeSampleData(nextBuffer.mTrackID, nextBuffer.mData, nextBuffer.mInfo);
                            mTotalWrittenBytes += nextBuffer.mInfo.size;

                        } catch (Exception exx) {
                            Log.e("MediaMuxerWrapper", "failed to write sample to muxer. Exception: "
                                    + exx.getMessage());
                        }
                    }

                    // make the buffer reusable by putting it into the specific pool of buffers
                    synchronized (mMuxerLock) {
                        if (nextBuffer.isVideo()) {
                            mWriteVBuffersPool.add(nextBuffer);
                        } else {
                            mWriteABuffersPool.add(nextBuffer);
                        }
                    }
                }
            } while (Thread.currentThread() == mWriteThread);
        }
    };

    @Override
    public int start() {
        int result = ERR_MUXER_GENERIC_ERROR;
        try {
            if (mMuxer != null) {
                mMuxer.start();
                result = ERR_SUCCESS;
            }
        } catch (Exception e) {
            result = ERR_MUXER_NOT_STARTED;
        }
        return result;
    }

    private void startTrackWriteThread() {
        mWriteThread = new Thread(new TrackWriteThreadWorker(mVideoFps));
        if (mWriteThread != null) {
            mWriteThread.start();
        }
    }

}
