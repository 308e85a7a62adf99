/*
 * Runs the muxer and microphone wrappers under Robolectric with a shadowed AudioRecord whose reads
 * are steered by readResult. setUp installs a source provider that records each AudioRecord
 * created. Each read waits 5 ms, then returns a buffer of silence, or returns the error code when
 * readResult is negative; exit codes from onAudioStopped collect in stops. The tests check three
 * things: the muxer writes every queued sample before stop returns; stopping the microphone sends
 * end of stream to the encoder and releases the AudioRecord; a read error ends the session, yet a
 * fresh setup on the same wrapper records again.
 */
package com.velnenor.display.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The recorder's muxer and microphone capture, driven as ScreenRecorder drives them. */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    /**
     * Every AudioRecord the shadow hands out, in creation order; copy-on-write lists because
     * entries may be added off the test thread.
     */
    private final List<AudioRecord> records = new CopyOnWriteArrayList<AudioRecord>();
    /**
     * Exit codes passed to onAudioStopped, one per ended session.
     */
    private final List<Integer> stops = new CopyOnWriteArrayList<Integer>();
    /** What each microphone read returns: 0 reads the buffer full of silence, a negative value is an error. */
    private volatile int readResult = 0;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                    try {
                        // Paces the capture loop, so 50 ms of recording gives about ten reads
                        // rather than a tight spin.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the code above this read still sees the
                        // interrupt.
                        Thread.currentThread().interrupt();
                    }
                    if (readResult < 0) {
                        return readResult;
                    }
                    // Fills no more than the buffer has room for; for example, a 4096-byte request
                    // into a buffer with 1024 bytes remaining writes and returns 1024.
                    int size = Math.min(buffer.remaining(), sizeInBytes);
                    // A new byte array is all zeros, which is silence.
                    buffer.put(new byte[size]);
                    return size;
                }
            };
        });
    }

    private static MediaCodec aacEncoder() throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        // 48 kHz mono AAC; the encoder is configured and started here so the wrapper always
        // receives a running encoder.
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private AudioRecordWrapper microphone() {
        AudioRecordWrapper mic = new AudioRecordWrapper();
        mic.setListener(new AudioRecordWrapper.AudioRecordWrapperListener() {
            public void onAudioStarted() {}
            // Only stop codes are asserted, so the other callbacks do nothing.
            public void onAudioStopped(int exitCode) { stops.add(exitCode); }
            public void onAudioError(int errorCode) {}
        });
        return mic;
    }

    @Test
    public void muxerStopWritesEverySampleQueuedBeforeIt() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "queued.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(out.getPath(), MediaMuxerWrapper.OUTPUT_FORMAT);
        assertEquals(MediaMuxerWrapper.ERR_SUCCESS, muxer.setup());
        int track = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1));
        assertEquals(MediaMuxerWrapper.ERR_SUCCESS, muxer.start());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Twenty 64 KiB samples with timestamps 21333 µs apart, about one 1024-sample AAC frame at
        // 48 kHz.
        for (int i = 0; i < 20; i++) {
            info.set(0, 65536, i * 21333L, 0);
            assertEquals(MediaMuxerWrapper.ERR_SUCCESS, muxer.writeSample(track, ByteBuffer.allocate(65536), info, false));
        }
        assertEquals(MediaMuxerWrapper.ERR_SUCCESS, muxer.stop());
        // The expected length is 20 × 65536 = 1310720 bytes, so every sample queued before stop
        // must have reached the file by the time stop returns.
        assertEquals(20 * 65536, out.length());
    }

    @Test
    public void stopEndsTheAudioStreamAndFreesTheMicrophone() throws Exception {
        MediaCodec encoder = aacEncoder();
        AudioRecordWrapper mic = microphone();
        mic.setupRecordingMic(encoder, false);
        assertTrue(mic.start());
        // Lets the capture loop run several 5 ms reads before it is stopped.
        Thread.sleep(50);
        mic.stop();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Drains the encoder, waiting up to one second per dequeue, until a buffer flagged end of
        // stream; any negative index, such as a timeout, ends the loop and fails the next
        // assertion.
        do {
            index = encoder.dequeueOutputBuffer(info, 1000000);
        } while ((index >= 0) && ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0));
        assertTrue("the encoder got no end of stream", index >= 0);
        assertEquals(Arrays.asList(AudioRecordWrapper.ERR_SUCCESS), stops);
        // STATE_UNINITIALIZED shows that the first AudioRecord was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
    }

    @Test
    public void aFailedReadEndsTheSessionWithAnErrorAndTheNextSessionRecords() throws Exception {
        AudioRecordWrapper mic = microphone();
        mic.setupRecordingMic(aacEncoder(), false);
        // Set before start so the very first read fails.
        readResult = AudioRecord.ERROR_DEAD_OBJECT;
        assertTrue(mic.start());
        // Polls for up to 5 s for the capture thread to report its stop on its own.
        long until = System.currentTimeMillis() + 5000;
        while (stops.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        // The stop after the error must not add a second exit code, as the one-element list below
        // requires.
        mic.stop();
        assertEquals(Arrays.asList(AudioRecordWrapper.ERR_AUDIO_UNABLE_TO_ENCODE_DATA), stops);

        stops.clear();
        readResult = 0;
        // A new encoder on the same wrapper: the wrapper must be reusable after an error.
        mic.setupRecordingMic(aacEncoder(), false);
        assertTrue(mic.start());
        Thread.sleep(50);
        // While reads succeed, no stop is reported.
        assertTrue(stops.isEmpty());
        mic.stop();
        assertEquals(Arrays.asList(AudioRecordWrapper.ERR_SUCCESS), stops);
    }
}
