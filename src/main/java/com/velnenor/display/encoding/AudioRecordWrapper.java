package com.velnenor.display.encoding;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * The AudioRecorderWrapper is a wrapper around Android AudioRecorder which records data in raw format and sends to
 * MediaCodec encoder to do encoding.
 */
public class AudioRecordWrapper {
    /** Common error codes returned by AudioRecorder. **/
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_AUDIO_GENERIC_ERROR = 1000;
    public static final int ERR_AUDIO_UNABLE_TO_START_RECORDER = 1001;
    public static final int ERR_AUDIO_UNABLE_TO_ENCODE_DATA = 1002;
    public static final int ERR_AUDIO_ILLEGAL_STATE = 1003;
    /**
     * Indicates that encoding failed because of a crypto error. Reported through
     * {@link AudioRecordWrapperListener#onAudioError}.
     */
    public static final int ERR_AUDIO_ENCRYPTION_FAILS = 1004;

    private static final String TAG = "AudioRecordWrapper";
    private final static boolean LOGS_ENABLED = false;

    /** Microphone sample rate. **/
    private int mSampleRate = 48000;
    /** Microphone samples to capture per one audio/video frame. **/
    private int mSamplesPerFrame = 1024;
    /** Microphone sample format. **/
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /** Capture mono if false, or stereo if true. **/
    private boolean mIsStereo = false;

    /** Android AudioRecord instance. **/
    private AudioRecord mAudioRec = null;
    /** Encoder that receives the captured audio data. **/
    private MediaCodec mEncoder = null;

    /** Thread that captures data from microphone and sends to encoder. **/
    private Thread mRecordThread = null;
    /** Indicates the recorder thread is actively running. Thread will properly stop and return when this instance
     * variable will be set to false. **/
    private volatile boolean mIsRunning = false;
    /** Listener of audio recorder events. **/
    private AudioRecordWrapperListener mListener = null;
    /**
     * Holds the ERR_ code of the recording thread; any value other than ERR_SUCCESS ends the
     * capture loop and is passed to onAudioStopped.
     */
    private int mRecordState = ERR_SUCCESS;
    /**
     * Presentation time in microseconds for the next buffer queued to the encoder; each buffer
     * advances it by its own duration.
     */
    private long mNextPresentationTimeUs = 0;
    private ByteBuffer[] mInputBuffers = null;

    /** Indicates whether the microphone is muted or not. **/
    private volatile boolean mIsMute = false;
    /**
     * When set, captured audio is replaced by silence just as with mute, and timestamps keep
     * advancing.
     */
    private volatile boolean mIsPaused = false;
    /** Arrays of zeros which are used instead of microphone data to mute the audio. **/
    private ByteBuffer mMuteBuffer = null;

    /**
     * Interface for listening audio recorder specific events. This listener is notified from workers thread so, any
     * interaction with data or UI parts need explicit thread synchronization.
     */
    public interface AudioRecordWrapperListener {
        /**
         * Called when audio recording is actually started.
         */
        void onAudioStarted();

        /**
         * Called when audio recording is actually stopped.
         * Called from worker thread.
         * @param exitCode   Reason of particular audio recording stop, which invoked callback. Check AudioRecorder
         *                   error codes list for possible values of this argument.
         */
        void onAudioStopped(int exitCode);

        /**
         * Callback notifies about audio related error.
         * @param errorCode  Error code. Check AudioRecorder error codes list for possible values of this argument.
         */
        void onAudioError(int errorCode);
    }

    /** Constructs audio recorder with default parameters. **/
    public AudioRecordWrapper() {
        // The silence buffer is mSamplesPerFrame bytes, 1024 by default, all zero; zero samples
        // are silence in PCM.
        byte[] silenceContent = new byte[mSamplesPerFrame];
        mMuteBuffer = ByteBuffer.allocate(mSamplesPerFrame);
        mMuteBuffer.limit(mSamplesPerFrame);
        mMuteBuffer.position(0);
        mMuteBuffer.put(silenceContent);
        // Rewind so the buffer is read from its start when copied.
        mMuteBuffer.position(0);
    }

    /**
     * Starts the recording of audio.
     * @return boolean if the audio recorder started to record audio.
     */
    public boolean start() {
        boolean result = false;
        // Only runs after setupRecordingMic has set both the encoder and the recorder; otherwise
        // no thread is created and false is returned.
        if ((mEncoder != null) && (mAudioRec != null)) {
            mRecordState = ERR_SUCCESS;
            mIsRunning = true;
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAudioRec.startRecording();
                    } catch (IllegalStateException e) {
                        // A failed start leaves mRecordState non-success, so the loop below is
                        // skipped and onAudioStopped reports this code.
                        mRecordState = ERR_AUDIO_UNABLE_TO_START_RECORDER;
                        if (mListener != null) {
                            mListener.onAudioError(mRecordState);
                        }
                    }

                    // Base timestamp is taken after startRecording, in microseconds from the
                    // monotonic clock.
                    mNextPresentationTimeUs = System.nanoTime() / 1000;

                    // While recording indicator is set, repeat sending audio samples to encoder
                    while ((mRecordState == ERR_SUCCESS) && mIsRunning) {
                        if (!sendAudioToEncoder(false)) {
                            mRecordState = ERR_AUDIO_UNABLE_TO_ENCODE_DATA;
                            mIsRunning = false;
                            break;
                        }
                    }
                    // Once stop() ends the loop, one last buffer carries the end of stream to the
                    // encoder.
                    if ((mRecordState == ERR_SUCCESS) && !sendAudioToEncoder(true)) {
                        mRecordState = ERR_AUDIO_UNABLE_TO_ENCODE_DATA;
                    }

                    // Called on the recording thread on every exit path, including start failures.
                    if (mListener != null) {
                        mListener.onAudioStopped(mRecordState);
                    }
                }
            });
            mRecordThread.start();
            result = true;
        }
        return result;
    }

    /**
     *
     * @param sendEOS   indicates that the EOS is sent to the encoder.
     * @return boolean  if the audio is sent to the encoder.
     */
    public boolean sendAudioToEncoder (boolean sendEOS) {
        boolean result = true;
        try {
            if (mInputBuffers == null) {
                mInputBuffers = mEncoder.getInputBuffers();
            }
            // try to fetch a free buffer from the encoder input buffers
            int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
            // dequeueInputBuffer(-1) blocks until a buffer is free, so this branch is normally
            // taken.
            if (inputBufferIndex >= 0) {
                // we have an input buffer, so fill it with data
                ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex];

                // Asks the recorder for as many bytes as the encoder buffer can hold.
                int inputLength = inputBuffer.capacity();

                //read the audio buffer from mic
                inputLength = mAudioRec.read(inputBuffer, inputLength);
                // A negative length is the recorder's error code: nothing was read.
                if (inputLength < 0) {
                    return false;
                }

                // The microphone is still read while muted or paused, so the recorder keeps
                // draining and timestamps stay continuous; only the content is overwritten with
                // zeros.
                if (mIsMute || mIsPaused) {
                    inputBuffer.clear();
                    for (int filledData = 0; filledData < inputLength; filledData += mMuteBuffer.limit()) {
                        mMuteBuffer.limit(Math.min(mSamplesPerFrame, inputLength - filledData));
                        mMuteBuffer.position(0);
                        inputBuffer.put(mMuteBuffer);
                    }
                }

                //get the current timestamp
                long presentationTimeUs = mNextPresentationTimeUs;

                // calculate timestamp for the next recording start
                long recSamplesCount = inputLength;
                // Converts bytes to sample frames: 16-bit halves the count and stereo halves it
                // again. Example: 4096 bytes of 16-bit stereo is 1024 frames, 1000000 * 1024 /
                // 48000 = 21333 us.
                if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
                    recSamplesCount = recSamplesCount / 2;
                }
                if (mIsStereo) {
                    recSamplesCount = recSamplesCount / 2;
                }
                // recSamplesCount is a long, so the product is computed in long and cannot
                // overflow int.
                long recSamplesTimeUs = (1000000 * recSamplesCount / mSampleRate);
                mNextPresentationTimeUs += recSamplesTimeUs;

                // feed the input buffer to the encoder
                mEncoder.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        inputLength,
                        presentationTimeUs,
                        sendEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (IllegalStateException e) {
            if (mListener != null) {
                mListener.onAudioError(ERR_AUDIO_ILLEGAL_STATE);
            }
            // Returning false makes the capture loop record ERR_AUDIO_UNABLE_TO_ENCODE_DATA and
            // stop.
            result = false;
        } catch (MediaCodec.CryptoException e) {
            if (mListener != null) {
                mListener.onAudioError(ERR_AUDIO_ENCRYPTION_FAILS);
            }
            result = false;
        }
        return result;
    }

    /**
     * Stops the audio recording.
     */
    public void stop() {
        // At this point thread will shutdown itself
        mIsRunning = false;

        try {
            if (mRecordThread != null) {
                // Waits for the capture thread to finish its last buffer and onAudioStopped before
                // the recorder is stopped; an interrupt skips the wait.
                mRecordThread.join();
                mRecordThread = null;
            }
        } catch (InterruptedException e) {
        }

        // Just to make sure to clean shut down the audio recorder
        mAudioRec.stop();
        mAudioRec.release();

        // setupRecordingMic must be called again before the next start().
        mAudioRec = null;
    }

    /** Sets-up MIC capturing tool to work with an already configured audio encoder.
     * @param encoder   provide the encoder in here.
     * @param enabledStereo   indicates if the stereo recording is enabled or not.
     */
    public void setupRecordingMic(MediaCodec encoder, boolean enabledStereo) {
        mEncoder = encoder;
        mInputBuffers = null;

        // Default size: 1024 bytes, doubled to 2048 for 16-bit, doubled again to 4096 for stereo.
        int bufferSize = mSamplesPerFrame;
        /* audioRecorder usually requires bigger buffer than we need to send to encoder,
         * so just alloc and keep few times more */
        mIsStereo = enabledStereo;

        if (mAudioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bufferSize *= 2;
        }

        int channelsFlags = AudioFormat.CHANNEL_IN_MONO;
        if (enabledStereo) {
            channelsFlags = AudioFormat.CHANNEL_IN_STEREO;
            bufferSize *= 2;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(
                mSampleRate, channelsFlags, mAudioFormat);

        if (bufferSize < minBufferSize) {
            // Rounds the platform minimum up past the next multiple of mSamplesPerFrame, then
            // doubles it. Example: a minimum of 3840 gives (3 + 1) * 1024 * 2 = 8192 bytes.
            bufferSize = ((minBufferSize / mSamplesPerFrame) + 1) * mSamplesPerFrame * 2;
        }

        mAudioRec = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                mSampleRate,
                channelsFlags,
                mAudioFormat,
                bufferSize);
    }

    /** Assignes listener to audio recorder events.
     * @param listener event receiver. Can be null.
     */
    public void setListener(AudioRecordWrapperListener listener) {
        mListener = listener;
    }

    /** Allows to mute the microphone recording.
     * @param mute  set to true for mute the recording.
     */
    public void mute(boolean mute) {
        mIsMute = mute;
    }

    public void pause() {
        mIsPaused = true;
    }

    public void resume() {
        mIsPaused = false;
    }

    /**
     * Treats mSamplesPerFrame as bytes and converts it like a captured buffer. Example: 1024 bytes
     * of 16-bit mono at 48000 Hz is 1000 * 512 / 48000 = 10 ms, truncated. Requires a recorder
     * from setupRecordingMic.
     */
    public int getAudioFrameLengthMs() {
        long recSamplesCount = mSamplesPerFrame;
        int recSamplesTimeMs = 0;

        if (mSampleRate != 0) {
            if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
                recSamplesCount = recSamplesCount / 2;
            }
            if (mIsStereo) {
                recSamplesCount = recSamplesCount / 2;
            }
            recSamplesTimeMs = (int) (1000 * recSamplesCount / mSampleRate);
        }

        return recSamplesTimeMs;
    }

}
