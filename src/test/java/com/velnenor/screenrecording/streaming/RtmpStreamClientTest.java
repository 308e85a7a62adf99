/*
 * Publishes a few synthetic H.264 and AAC samples through TwStreamClient to the nginx started by
 * Nginx, then checks what arrived with ffprobe on the recording and with nginx's stat page.
 * publish() calls the client in this order: props, setup, tracks, start and encoder config. It
 * then waits for PUBLISHED and writes the samples interleaved by time. Statuses arrive through the
 * StatusCallback into a list that the callback and the polling helpers touch only under its own
 * lock. The reconnect tests override reconnect() so that the first attempt counts down a latch and
 * stops the client, and then compare the statuses reported until then.
 */
package com.velnenor.screenrecording.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the stream clients as the muxer handler does and publishes to the local nginx ingest.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpStreamClientTest {
    // One 16x16 H.264 baseline picture (SPS, PPS, IDR, P slice) and a silent AAC-LC frame, 44.1 kHz stereo
    private static final byte[] SPS = hex("000000016742c00ada7b011000000300100000030148f1226a");
    private static final byte[] PPS = hex("0000000168ce0fc8");
    private static final byte[] IDR = hex("000000016588843a118a000218f1c00040f63800087960");
    private static final byte[] P = hex("00000001419a203294");
    // Zero-padded past the 128-byte chunk size, so its message takes several chunks
    private static final byte[] KEY_FRAME = Arrays.copyOf(IDR, 300);
    private static final byte[] AAC = hex("211004608c1c");
    private static final byte[] AUDIO_SPECIFIC_CONFIG = hex("1210");
    // Past 0xFFFFFF ms, so the timestamps need the extended field
    private static final long START_US = 20000000000L;
    private static final long AUDIO_FRAME_US = 23220;

    private final List<StreamingStatus> statuses = new ArrayList<StreamingStatus>();
    /**
     * Keeps every status in arrival order for awaitStatus and assertStatuses; the bitrate hooks do
     * nothing, so no test depends on them.
     */
    private final BaseStreamClient.StatusCallback callback = new BaseStreamClient.StatusCallback() {
        @Override
        public void onRtmpStatusChange(StreamingStatus status) {
            synchronized (statuses) {
                statuses.add(status);
            }
        }

        @Override
        public void increaseEncoderBitrate() {
        }

        @Override
        public void decreaseEncoderBitrate(float factor) {
        }
    };

    @BeforeClass
    public static void startIngest() throws Exception {
        // MINA buffers as ScreenRecordingService sets them up
        IoBuffer.setUseDirectBuffer(true);
        IoBuffer.setAllocator(new NbufferPoolAllocator());
        Nginx.start();
    }

    @AfterClass
    public static void stopIngest() throws Exception {
        Nginx.stop();
    }

    @Test
    public void twitchStreamArrivesWithMetadataTagsAndTimestamps() throws Exception {
        // The client gets the key with a query string, yet the assertions below look for twkey on
        // the stat page and twkey.flv as the recording, so the stream is named by the part before
        // '?'.
        String stat = publish(new TwStreamClient("title", "rtmp://127.0.0.1/app/", "twkey?client_id=c", "2.0.0.A.2.9", callback), "twkey");

        // the ingest reads the frame rate from the metadata only
        assertTrue(stat, stat.matches("(?s).*<name>twkey</name>.*<width>16</width><height>16</height><frame_rate>10</frame_rate>.*"));
        // Gives one csv line per stream, holding only the fields that apply to it: codec, width
        // and height for video; codec, sample rate and channels for audio.
        assertEquals("h264,16,16\naac,44100,2\n", ffprobe("twkey", "stream=codec_name,width,height,sample_rate,channels"));
        String video = "";
        String audio = "";
        // Each packet line is codec_type,dts; the dts values are gathered per type in the order
        // the recording holds them.
        for (String line : ffprobe("twkey", "packet=codec_type,dts").split("\n")) {
            String[] fields = line.split(",");
            if (fields[0].equals("video")) {
                video += fields[1] + " ";
            } else if (fields[0].equals("audio")) {
                audio += fields[1] + " ";
            }
        }
        // The key frame at START_US gives 20000000 ms, and the P frames, 100,000 µs apart, add 100
        // ms each.
        assertEquals("20000000 20000100 20000200 ", video);
        // Each audio dts is its sample time truncated to whole milliseconds: the fifth frame after
        // the first is at 20000000 + 5 × 23.22 = 20000116.1 ms and gives 20000116. The list starts
        // at 23 ms, so the audio frame written at 20000000, before the key frame, is not expected
        // in the recording.
        assertEquals("20000023 20000046 20000069 20000092 20000116 20000139 20000162 20000185 ", audio);
    }

    @Test
    public void unknownApplicationEndsInReconnect() throws Exception {
        // Expects CONNECTED and then STOPPED: the ingest accepts the connection but not this
        // application name.
        awaitReconnect("rtmp://127.0.0.1/nosuchapp/");
        assertStatuses(StreamingStatus.CONNECTED, StreamingStatus.STOPPED);
    }

    @Test
    public void refusedConnectionEndsInReconnect() throws Exception {
        awaitReconnect("rtmp://127.0.0.2/app/");
        assertStatuses(StreamingStatus.STOPPED);
    }

    /**
     * Samples in presentation order: the first audio frame, the key frame, then audio with a P frame
     * every 100 ms. Returns the ingest's stat page as it was while the stream was live.
     */
    private String publish(BaseStreamClient client, String streamName) throws Exception {
        client.setAudioProps(44100, 2, 64, 23);
        client.setVideoProps(16, 16, 100, 10, 1);
        client.setup();
        // Video is added first and audio second, matching write(), which passes track 0 for video
        // and 1 for audio.
        client.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16));
        client.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        client.start();
        // SPS followed by PPS form the single video config buffer; the AAC config is passed beside
        // it.
        byte[] videoConfig = Arrays.copyOf(SPS, SPS.length + PPS.length);
        System.arraycopy(PPS, 0, videoConfig, SPS.length, PPS.length);
        client.setEncoderConfigData(videoConfig, AUDIO_SPECIFIC_CONFIG);
        // No sample is written until the client has reported PUBLISHED.
        awaitStatus(StreamingStatus.PUBLISHED);

        long nextVideoUs = START_US;
        // Audio steps by 23.22 ms from 0 to under 250 ms, which gives 11 frames ending at 232.2
        // ms. A video frame goes out right after the first audio frame at or past its time. So the
        // key frame follows the 0 ms audio, the P frame due at 100 ms follows the 116.1 ms audio,
        // and the one due at 200 ms follows the 208.98 ms audio.
        for (long audioUs = START_US; audioUs < START_US + 250000; audioUs += AUDIO_FRAME_US) {
            write(client, AAC, audioUs, 0, false);
            if (nextVideoUs <= audioUs) {
                // Only the first video sample, at START_US, is the zero-padded key frame and
                // carries BUFFER_FLAG_KEY_FRAME.
                write(client, nextVideoUs == START_US ? KEY_FRAME : P, nextVideoUs,
                        nextVideoUs == START_US ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, true);
                nextVideoUs += 100000;
            }
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms, for up to 5 s, until ffprobe lists three video packets; ffprobe()
        // returns "" while the recording does not exist yet, which simply does not match.
        while (!ffprobe(streamName, "packet=codec_type").matches("(?s).*(video.*){3}")) {
            assertTrue("3 video frames recorded", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        String stat;
        try (InputStream in = new URL("http://127.0.0.1:8935/stat").openStream()) {
            stat = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Stopped only after the stat page was read, so that the page still listed the stream.
        client.stop();
        return stat;
    }

    /**
     * The whole array is one sample, from offset 0 at its full length, stamped with ptsUs and
     * flags.
     */
    private static void write(BaseStreamClient client, byte[] sample, long ptsUs, int flags, boolean video) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, sample.length, ptsUs, flags);
        client.writeSample(video ? 0 : 1, ByteBuffer.wrap(sample), info, video);
    }

    /** The client's reconnect is replaced by a stop, so that only the first attempt runs. */
    private void awaitReconnect(String url) throws Exception {
        final CountDownLatch reconnected = new CountDownLatch(1);
        TwStreamClient client = new TwStreamClient("title", url, "key", "1", callback) {
            @Override
            public void reconnect() {
                reconnected.countDown();
                stop();
            }
        };
        // The test calls only start(), without props, tracks or config, and ends at the first
        // reconnect.
        client.start();
        // Fails if reconnect() is not called within 5 s.
        assertTrue("reconnect", reconnected.await(5, TimeUnit.SECONDS));
    }

    /**
     * Checks and asserts while holding the statuses lock, then sleeps 20 ms outside it so the
     * callback can add entries meanwhile; after 5 s it fails and shows the list seen so far.
     */
    private void awaitStatus(StreamingStatus status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (statuses) {
                if (statuses.contains(status)) {
                    return;
                }
                assertTrue(status + " in " + statuses, System.currentTimeMillis() < deadline);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the last expected status, then requires the list to start with exactly the
     * expected ones in order; anything reported later is ignored. For CONNECTED, STOPPED it waits
     * for STOPPED and compares the first two entries.
     */
    private void assertStatuses(StreamingStatus... expected) throws InterruptedException {
        awaitStatus(expected[expected.length - 1]);
        synchronized (statuses) {
            assertEquals(Arrays.asList(expected), statuses.subList(0, expected.length));
        }
    }

    /** The entries of the recording, one line per stream or packet, fields separated by commas. */
    private static String ffprobe(String streamName, String entries) throws Exception {
        File file = Nginx.recording(streamName);
        if (!file.exists()) {
            return "";
        }
        // -v error keeps everything but errors out of the output, and csv=p=0 prints bare values,
        // one line per section. stderr is merged in, so any error text ends up in the returned
        // string and fails the caller's comparison.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor(), so ffprobe never stalls on a full pipe
        // while this thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static byte[] hex(String hex) {
        // Two hex digits make one byte, and an odd last digit is dropped. parseInt gives 0 to 255
        // and the cast keeps the low 8 bits, so "ff" is 255 and becomes -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
