package com.velnenor.screenrecording.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnenor.display.encoding.ITracksMuxer;
import com.velnenor.livestreamer.api.LiveStreamInfo;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.ControlsMainView;
import com.velnenor.screenrecording.ScreenRecorder;
import com.velnenor.screenrecording.host.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;
import standin.YoutubeStandIn;

/**
 * The live jobs through the broadcast clients, built as ScreenRecorder builds them, against the
 * stand-in servers and the local nginx ingest. The clients block their worker threads on the
 * sign-in activities, so each call runs on its own thread while the test thread drives the device.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveServicesTest {
    private final Context ctx = Device.app();
    private final SharedPreferences prefs = ctx.getSharedPreferences("live", Context.MODE_PRIVATE);
    private final List<ChatMessage> chat = new CopyOnWriteArrayList<ChatMessage>();
    private ScreenRecorder recorder;
    /** The service's part the clients use: it saves the recorder's settings when asked. */
    private final ControlsMainView.ControlsMainController controller = (ControlsMainView.ControlsMainController)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ControlsMainView.ControlsMainController.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("saveSettings")) {
                            recorder.saveSettings(prefs);
                        }
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    });

    @BeforeClass
    public static void startServers() throws Exception {
        // MINA buffers as ScreenRecordingService sets them up
        IoBuffer.setUseDirectBuffer(true);
        IoBuffer.setAllocator(new NbufferPoolAllocator());
        StandInServers.start();
        Nginx.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        Nginx.stop();
        StandInServers.stop();
    }

    @Before
    public void setUp() {
        Device.prepare();
        useRecorder(new ScreenRecorder(ctx, controller));
    }

    @Test
    public void refusedTwitchSignInGivesAccessDenied() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        StandInServers.twitch.refuse = true;
        try {
            // copied at once: the sign-in activity's later destroy writes into the same result
            int code = call(() -> twitch.createBroadcast().getCode());
            assertEquals(LiveStreamerResult.ERROR_ACCESS_DENIED, code);
        } finally {
            StandInServers.twitch.refuse = false;
        }
        assertFalse(twitch.isAuthorized());
        assertFalse(twitch.getLiveStreamInfo().isValid());
    }

    @Test
    public void twitchSignInCreatesTheBroadcastAndTheSavedSessionIsReused() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        twitch.setBroadcastTitle("Night run");

        assertEquals(0, (int) call(() -> twitch.createBroadcast().getCode()));

        assertEquals("tester", twitch.getAccountName());
        assertEquals("tester@localhost", twitch.getUserEmail());
        LiveStreamInfo info = twitch.getLiveStreamInfo();
        JsonObject channel = channel();
        assertEquals("rtmp://localhost/app/", info.getRtmpUrl());
        assertTrue(info.getRtmpName(), info.getRtmpName().startsWith(channel.get("stream_key").getAsString() + "?client_id="));
        assertTrue(info.getRtmpName(), info.getRtmpName().contains("&video_encoder=host.encoder.video.avc&"));
        assertEquals("http://localhost/tester", twitch.getShareUrl());
        assertTrue(twitch.getShareTitle(), twitch.getShareTitle().startsWith("Night run "));
        assertEquals(twitch.getShareTitle(), channel.get("status").getAsString());

        // the next run signs in with the saved tokens, without the sign-in page
        twitch.saveSettings(prefs);
        TwitchBroadcastClient next = new TwitchBroadcastClient(ctx, controller, recorder);
        next.loadSettings(prefs);
        next.setBroadcastTitle("Second run");
        assertEquals(0, next.createBroadcast().getCode());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(channel().get("status").getAsString().startsWith("Second run "));
    }

    @Test
    public void twitchViewersFollowTheIngestAndChatReachesTheListeners() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        assertEquals(0, (int) call(() -> twitch.createBroadcast().getCode()));
        assertEquals(0, twitch.getStreamViewersCount());

        try (Socket viewer = new Socket("127.0.0.1", StandInServers.CHAT_PORT)) {
            viewer.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(viewer.getOutputStream());
            out.print("PASS oauth:" + signIn("viewer", "chat_login") + "\r\nNICK viewer\r\nJOIN #tester\r\n");
            out.flush();
            awaitLine(in, ":viewer!viewer@localhost JOIN #tester");

            twitch.startStreaming();
            await(() -> twitch.getStreamViewersCount() > 0);
            // the streamer's chat client is in the channel once the server announces it
            awaitLine(in, ":tester!tester@localhost JOIN #tester");
            out.print("PRIVMSG #tester :hello streamer\r\n");
            out.flush();
            await(() -> !chat.isEmpty());
        }
        assertEquals("viewer", chat.get(0).getFrom());
        assertEquals("hello streamer", chat.get(0).getBody());

        twitch.stopStreaming();
        recorder.stopSync();
        await(() -> twitch.getStreamViewersCount() == 0);
    }

    @Test
    public void youtubeBroadcastIsCreatedRetitledAndMadePublic() throws Exception {
        YoutubeBroadcastClient youtube = new YoutubeBroadcastClient(ctx, controller, recorder);
        youtube.setBroadcastTitle("Lap one");

        assertEquals(0, (int) call(() -> youtube.createBroadcast().getCode()));

        LiveStreamInfo info = youtube.getLiveStreamInfo();
        assertEquals("rtmp://localhost/live2", info.getRtmpUrl());
        String id = broadcastId(youtube);
        JsonObject broadcast = youtubeItem("liveBroadcasts?part=snippet,status,contentDetails&id=" + id);
        assertTrue(broadcast.toString(), title(broadcast).startsWith("Lap one "));
        assertEquals("private", privacy(broadcast));
        JsonObject stream = youtubeItem("liveStreams?part=cdn&id="
                + broadcast.getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
        assertEquals(info.getRtmpName(), stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString());

        youtube.setBroadcastTitle("Lap two");
        assertTrue(youtube.updateOnlineBroadcastTitles().isOK());
        assertTrue(youtube.updateCurrentBroadcastPrivacy(YoutubeBroadcastClient.PUBLIC));

        broadcast = youtubeItem("liveBroadcasts?part=snippet,status&id=" + id);
        assertTrue(broadcast.toString(), title(broadcast).startsWith("Lap two "));
        assertEquals("public", privacy(broadcast));
    }

    @Test
    public void youtubeGoesLiveOnceTheIngestHasTheStreamAndCompletesOnClose() throws Exception {
        EncodingRecorder encoding = new EncodingRecorder(ctx, controller);
        useRecorder(encoding);
        YoutubeBroadcastClient youtube = new YoutubeBroadcastClient(ctx, controller, recorder);

        call(youtube::startStreaming);
        await(() -> youtube.getPublishingState() == AbstractBroadcastClient.PublishingState.LIVE);
        await(() -> youtube.getStreamViewersCount() > 0);
        String id = broadcastId(youtube);

        // as on quit: a live broadcast is completed, not deleted
        youtube.closeBroadcast();
        recorder.stopSync();
        assertEquals("complete", youtubeItem("liveBroadcasts?part=status&id=" + id)
                .getAsJsonObject("status").get("lifeCycleStatus").getAsString());
        assertEquals(AbstractBroadcastClient.PublishingState.NONE, youtube.getPublishingState());
    }

    @Test
    public void youtubeBroadcastUnknownToTheServiceMapsToItsCode() throws Exception {
        // the service forgets each broadcast it creates, so binding the stream finds none
        Field field = YoutubeStandIn.class.getDeclaredField("broadcasts");
        field.setAccessible(true);
        Object kept = field.get(StandInServers.youtube);
        field.set(StandInServers.youtube, new ConcurrentHashMap<Object, Object>() {
            @Override
            public Object put(Object key, Object value) {
                return null;
            }
        });
        YoutubeBroadcastClient youtube = new YoutubeBroadcastClient(ctx, controller, recorder);
        try {
            assertEquals(LiveStreamerResult.BIND_BROADCAST_ERROR, (int) call(() -> youtube.createBroadcast().getCode()));
        } finally {
            field.set(StandInServers.youtube, kept);
        }
        assertFalse(youtube.getLiveStreamInfo().isValid());
    }

    /** A recorder set to stream, as the service sets it, whose listener keeps the chat lines. */
    private void useRecorder(ScreenRecorder r) {
        recorder = r;
        recorder.setStorageType(ScreenRecorder.StorageType.STREAMING);
        recorder.addListener(new ScreenRecorder.ScreenRecorderListener() {
            public void onRecordingStopped(int result, Bitmap screenShot) {}
            public void onRecordingStarted() {}
            public void onRecordingPausing() {}
            public void onRecordingPaused() {}
            public void onRecordingResuming() {}
            public void onRecordingResumed() {}
            public void onRecordingError(int errorCode) {}
            public void onRecordingWarning(int warningCode) {}
            public void onChatMessage(ChatMessage msg) { chat.add(msg); }
        });
    }

    /**
     * This host cannot capture the screen, so no video leaves the encoders. This recorder hands the
     * stream client what the encoders give on a phone: the config data, then every 100 ms a key
     * frame after the audio up to it.
     */
    private static final class EncodingRecorder extends ScreenRecorder {
        // One 16x16 H.264 baseline picture (SPS, PPS, IDR) and a silent AAC-LC frame, 44.1 kHz stereo
        private static final byte[] SPS_PPS = hex("000000016742c00ada7b011000000300100000030148f1226a0000000168ce0fc8");
        private static final byte[] IDR = hex("000000016588843a118a000218f1c00040f63800087960");
        private static final byte[] AAC = hex("211004608c1c");
        private volatile boolean feeding;
        private Thread feeder;

        EncodingRecorder(Context context, ControlsMainView.ControlsMainController controller) {
            super(context, controller);
        }

        @Override
        public int doStart(final ITracksMuxer muxer, VideoSettingsProfile v, AudioSettingsProfile a) {
            muxer.setup();
            final int video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16));
            final int audio = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
            muxer.start();
            muxer.setEncoderConfigData(SPS_PPS, hex("1210"));
            feeding = true;
            feeder = new Thread(() -> {
                long audioUs = 0;
                for (long videoUs = 0; feeding; videoUs += 100000) {
                    for (; audioUs <= videoUs; audioUs += 23220) {
                        write(muxer, audio, AAC, audioUs, 0, false);
                    }
                    write(muxer, video, IDR, videoUs, MediaCodec.BUFFER_FLAG_KEY_FRAME, true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "encoders");
            feeder.start();
            return 0;
        }

        @Override
        public void stopSync() {
            feeding = false;
            if (feeder != null) {
                feeder.interrupt();
            }
        }

        private static void write(ITracksMuxer muxer, int track, byte[] sample, long ptsUs, int flags, boolean video) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, sample.length, ptsUs, flags);
            muxer.writeSample(track, ByteBuffer.wrap(sample), info, video);
        }

        private static byte[] hex(String hex) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }

    /** Runs the call on a worker thread while the device runs the activities it starts. */
    private static <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        new Thread(task, "live-call").start();
        await(task::isDone);
        return task.get();
    }

    private static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < deadline);
            Device.settle(20);
        }
    }

    private static void awaitLine(BufferedReader in, String expected) throws Exception {
        String line;
        do {
            line = in.readLine();
            assertNotNull(expected, line);
        } while (!line.equals(expected));
    }

    /** Signs a user in as another app would, taking the code from the redirect. */
    private static String signIn(String login, String scope) throws Exception {
        String redirect = "http://localhost/done";
        HttpURLConnection authorize = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/authorize?client_id=other"
                + "&redirect_uri=" + redirect + "&response_type=code&scope=" + scope + "&login=" + login).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String code = authorize.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
        HttpURLConnection token = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/token").openConnection();
        token.setDoOutput(true);
        try (OutputStream body = token.getOutputStream()) {
            body.write(("grant_type=authorization_code&client_id=other&redirect_uri=" + redirect + "&code=" + code)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return read(token).get("access_token").getAsString();
    }

    /** The streamer's channel as the service holds it. */
    private static JsonObject channel() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/channel").openConnection();
        c.setRequestProperty("Authorization", "OAuth " + signIn("tester", "channel_read"));
        return read(c);
    }

    private static String broadcastId(YoutubeBroadcastClient youtube) {
        return youtube.getShareUrl().substring(YoutubeBroadcastClient.YOUTUBE_WATCH_URL.length());
    }

    /** The first item the YouTube service lists for the query, asked with the device account. */
    private JsonObject youtubeItem(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/youtube/v3/" + query).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + GoogleAuthUtil.getToken(ctx, Device.GOOGLE_ACCOUNT,
                "oauth2:" + String.join(" ", YoutubeBroadcastClient.SCOPES)));
        return read(c).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    private static String title(JsonObject broadcast) {
        return broadcast.getAsJsonObject("snippet").get("title").getAsString();
    }

    private static String privacy(JsonObject broadcast) {
        return broadcast.getAsJsonObject("status").get("privacyStatus").getAsString();
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
