/*
 * Replaces Robolectric's MediaCodec shadow for the H.264 and AAC encoders created by type, and
 * passes every other codec through to super. The constructor names the codec and sets mVideo or
 * mAudio. native_start reads the configured format, builds the config and frame bytes, and queues
 * the config output. Queued audio input and the end-of-input signal add BufferInfo entries to
 * mPending. native_dequeueOutputBuffer takes entries from mPending, or for video makes the next
 * frame once its time comes, and copies the bytes into the single output buffer at index 0.
 * configure and start must come before any queueing or dequeueing, because native_start sets the
 * rate, clock and buffers these use.
 */
package com.velnenor.screenrecording.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's codecs. They have names, as on a phone; Robolectric's MediaCodec leaves
 * them null. The H.264 and AAC encoders stand in for the hardware ones (other codecs stay
 * Robolectric's copy-through): the H.264 encoder reads no picture from its input surface but gives
 * one small real picture per frame time, padded to the configured bit rate; the AAC encoder gives
 * a silent AAC-LC frame for every 1024 samples queued. Each gives its codec config first.
 */
@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    // A 16x16 baseline picture: SPS and PPS, its IDR slice, and a P slice that skips every block.
    private static final byte[] SPS_PPS = hex("000000016742c00ada7b011000000300100000030148f1226a0000000168ce0fc8");
    private static final byte[] IDR = hex("000000016588843a118a000218f1c00040f63800087960");
    private static final byte[] P = hex("00000001419a203294");
    // Raw AAC-LC frames of silence: a single (mono) or channel pair (stereo) element with global
    // gain 140, no scale factor bands and no spectral data, then the END element.
    private static final byte[] SILENT_MONO = hex("01182007");
    private static final byte[] SILENT_STEREO = hex("211004608c1c");
    /**
     * A rate's position in this table is the sampling frequency index written into the AAC config.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Samples per channel in one AAC frame.
     */
    private static final int AAC_FRAME_SAMPLES = 1024;

    private String mName;
    private boolean mVideo;
    private boolean mAudio;
    /**
     * One buffer each way, so indexes are always 0.
     */
    private final ByteBuffer[] mInput = new ByteBuffer[1];
    private final ByteBuffer[] mOutput = new ByteBuffer[1];
    /**
     * Descriptors of outputs that are ready; their size is filled in when they are dequeued. The
     * queue is thread-safe, so input queued on one thread wakes a dequeue waiting on another.
     */
    private final BlockingQueue<BufferInfo> mPending = new LinkedBlockingQueue<BufferInfo>();
    private byte[] mConfig;
    private byte[] mFrame;
    private byte[] mKeyFrame;
    private int mFrameRate;
    /**
     * Frames from one key frame to the next, including the key frame itself.
     */
    private int mKeyFrameEvery;
    /**
     * Video frames emitted so far; it picks the next frame's time and whether that frame is a key
     * frame.
     */
    private long mFrames;
    private long mStartNs;
    private int mSampleRate;
    private int mChannels;
    /**
     * Samples gathered toward the current AAC frame, 0 to 1023 between calls.
     */
    private long mSamples;
    /**
     * Presentation time of the first sample of the frame now being gathered.
     */
    private long mFrameStartUs;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        // A codec created by type gets a name built from its MIME type; for example, "video/avc"
        // as an encoder becomes "host.encoder.video.avc". A codec created by name keeps that name.
        mName = nameIsType ? "host." + (encoder ? "encoder." : "decoder.") + name.replace('/', '.') : name;
        mVideo = nameIsType && encoder && name.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
        mAudio = nameIsType && encoder && name.equals(MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    @Implementation
    protected String getCanonicalName() {
        return mName;
    }

    private boolean standIn() {
        return mVideo || mAudio;
    }

    @Implementation
    protected Surface createInputSurface() {
        // The video encoder's input surface sits on an unused texture; nothing drawn on it is
        // read. Other codecs get null.
        return mVideo ? new Surface(new SurfaceTexture(0)) : null;
    }

    /** Sets the encoder up from its configured format; its codec config is the first output. */
    @Override
    @Implementation
    protected void native_start() {
        // super runs first, so Robolectric's own start state is set for every codec.
        super.native_start();
        if (!standIn()) {
            return;
        }
        MediaFormat format = getInputFormat();
        // Drops outputs left over from an earlier start.
        mPending.clear();
        if (mVideo) {
            mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            // For example, 30 fps with a 1 s interval gives a key frame every 30 frames; an
            // interval of 0 gives max(1, 0), a key frame every frame.
            mKeyFrameEvery = Math.max(1, mFrameRate * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
            // For example, 4000000 bit/s / 8 / 30 fps gives 16666 bytes per frame, using integer
            // division.
            int frameBytes = format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / mFrameRate;
            mConfig = SPS_PPS;
            // copyOf pads with zero bytes up to the per-frame size and never cuts the picture
            // short.
            mKeyFrame = Arrays.copyOf(IDR, Math.max(IDR.length, frameBytes));
            mFrame = Arrays.copyOf(P, Math.max(P.length, frameBytes));
            mFrames = 0;
            mStartNs = System.nanoTime();
        } else {
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int index = 0;
            // A sample rate missing from AAC_RATES runs past the end and throws
            // ArrayIndexOutOfBoundsException.
            while (AAC_RATES[index] != mSampleRate) {
                index++;
            }
            // AudioSpecificConfig: object type 2 (AAC-LC), sampling frequency index, channels
            int config = (2 << 11) | (index << 7) | (mChannels << 3);
            // For example, 44100 Hz (index 4) in stereo gives 4096 | 512 | 16 = 0x1210, so the
            // bytes are 0x12, 0x10.
            mConfig = new byte[] {(byte) (config >> 8), (byte) config};
            mFrame = mChannels == 1 ? SILENT_MONO : SILENT_STEREO;
            mKeyFrame = mFrame;
            mSamples = 0;
            // The input buffer holds exactly one frame of 16-bit PCM; in stereo that is 1024 × 2 ×
            // 2 = 4096 bytes.
            mInput[0] = ByteBuffer.allocateDirect(AAC_FRAME_SAMPLES * 2 * mChannels);
        }
        // Sized for the largest output; the key frame is at least as long as the other frame.
        mOutput[0] = ByteBuffer.allocateDirect(Math.max(mKeyFrame.length, mConfig.length));
        // The config output is queued first at time 0, so it is the first thing any dequeue
        // returns.
        mPending.add(output(0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
    }

    /**
     * When frame n is drawn, on the monotonic clock: as on a phone, where the renderer stamps each
     * frame it puts on the encoder's surface with System.nanoTime(), the audio's clock too.
     */
    private long frameNs(long n) {
        // For example, at 30 fps frame 3 is due 100000000 ns after start.
        return mStartNs + n * 1000000000L / mFrameRate;
    }

    private static BufferInfo output(long ptsUs, int flags) {
        BufferInfo info = new BufferInfo();
        info.set(0, 0, ptsUs, flags);
        return info;
    }

    @Override
    @Implementation
    protected ByteBuffer[] getBuffers(boolean input) {
        // Both the array and the single-buffer getters hand out the same two buffers.
        return !standIn() ? super.getBuffers(input) : input ? mInput : mOutput;
    }

    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        return !standIn() ? super.getBuffer(input, index) : input ? mInput[0] : mOutput[0];
    }

    /** The AAC encoder takes each input at once, so its one input buffer is always free. */
    @Override
    @Implementation
    protected int native_dequeueInputBuffer(long timeoutUs) {
        return mAudio ? 0 : super.native_dequeueInputBuffer(timeoutUs);
    }

    /** 16-bit PCM in; a frame out for each 1024 samples, timed from the input its first sample came in. */
    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!mAudio) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            return;
        }
        // Converts bytes to sample frames; for example, 4096 stereo bytes give 1024. Trailing
        // bytes short of a whole frame are dropped.
        long samples = size / (2 * mChannels);
        // Example at 44100 Hz mono: 1500 samples queued at time 0 with none gathered yet. First, a
        // frame is emitted at 0. Then a new frame starts at 1024 × 1000000 / 44100 = 23219 µs and
        // keeps 476 samples, which the next input continues.
        for (long used = 0; ; ) {
            if (mSamples == 0) {
                mFrameStartUs = presentationTimeUs + used * 1000000 / mSampleRate;
            }
            long taken = Math.min(samples - used, AAC_FRAME_SAMPLES - mSamples);
            used += taken;
            mSamples += taken;
            if (mSamples < AAC_FRAME_SAMPLES) {
                break;
            }
            mPending.add(output(mFrameStartUs, 0));
            mSamples = 0;
        }
        // The end-of-stream output carries this input's time. Samples of an unfinished frame yield
        // no frame.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mPending.add(output(presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // End of stream is stamped at the time the next unsent video frame would have.
        mPending.add(output(frameNs(mFrames) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    /** The next output within the time-out; the H.264 encoder gives a frame each 1/frame rate s. */
    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(BufferInfo info, long timeoutUs) {
        if (!standIn()) {
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
        // A negative time-out waits without limit; 0 returns at once.
        long waitNs = timeoutUs < 0 ? Long.MAX_VALUE : timeoutUs * 1000;
        // Time until the next frame is due. It is negative when the caller is late, so the poll
        // returns at once.
        long frameDueNs = mVideo ? frameNs(mFrames) - System.nanoTime() : Long.MAX_VALUE;
        BufferInfo next;
        try {
            // Queued outputs (config, audio frames, end of stream) come first; otherwise the wait
            // lasts until the frame is due or the time-out ends.
            next = mPending.poll(Math.min(waitNs, frameDueNs), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        // A frame is made only if its time fell within the wait. With a 10 ms time-out and a frame
        // due in 20 ms, the caller gets INFO_TRY_AGAIN_LATER. A late caller gets frames back to
        // back until it catches up.
        if (next == null && frameDueNs <= waitNs) {
            next = output(frameNs(mFrames) / 1000, mFrames % mKeyFrameEvery == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // frame_num counts the pictures since the key frame, in the P slice's 4 bits
            int frameNum = (int) (mFrames % mKeyFrameEvery % 16);
            // Rewrites the bits of frame_num in bytes 5 and 6 of mFrame, starting from the
            // unchanged P bits. For example, frameNum 9 sets the low bit of byte 5 and the top
            // three bits of byte 6 to 001. Frame 0 of each group is sent as mKeyFrame, so these
            // bytes only matter for P frames.
            mFrame[5] = (byte) ((P[5] & 0xfe) | (frameNum >> 3));
            mFrame[6] = (byte) ((P[6] & 0x1f) | (frameNum << 5));
            mFrames++;
        }
        if (next == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        ByteBuffer out = mOutput[0];
        out.clear();
        // End-of-stream outputs carry no bytes, so their size is 0.
        if ((next.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            out.put((next.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? mConfig
                    : (next.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? mKeyFrame : mFrame);
        }
        info.set(0, out.position(), next.presentationTimeUs, next.flags);
        // flip limits the buffer to the bytes just written, ready for the caller to read from
        // position 0.
        out.flip();
        return 0;
    }

    /** The stand-in encoders refill their one output buffer at each dequeue: nothing to return. */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (!standIn()) {
            super.releaseOutputBuffer(index, render);
        }
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte; a trailing odd digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
