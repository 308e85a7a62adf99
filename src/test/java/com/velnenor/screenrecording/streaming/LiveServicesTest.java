/*
 * Runs the Twitch and YouTube broadcast clients against StandInServers, which start once for the
 * class, with a ScreenRecorder set to STREAMING and a proxy controller. call() moves each blocking
 * client call onto a live-call thread, and await keeps settling the device every 20 ms for up to
 * 30 seconds so the sign-in activities the clients start can finish. Results are checked from both
 * sides: through the client's getters, and by reading the servers over HTTP, signing in separately
 * with signIn for Twitch and with the device account's token for YouTube. Tests that change server
 * or shared state restore it in finally blocks so later tests see the defaults.
 */
package com.velnenor.screenrecording.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnenor.livestreamer.api.LiveSessionCredentials;
import com.velnenor.livestreamer.api.LiveStreamInfo;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.livestreamer.oauth2.AuthorizationTask;
import com.velnenor.livestreamer.oauth2.OAuth2ImplicitTokenActivity;
import com.velnenor.livestreamer.oauth2.Oauth2Params;
import com.velnenor.screenrecording.ControlsMainView;
import com.velnenor.screenrecording.ScreenRecorder;
import com.velnenor.screenrecording.host.Device;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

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
 * Sign-in and broadcast set-up through the broadcast clients, built as ScreenRecorder builds them,
 * against the stand-in servers. The clients block their worker threads on the
 * sign-in activities, so each call runs on its own thread while the test thread drives the device.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveServicesTest {
    private final Context ctx = Device.app();
    /**
     * Holds the settings the controller and the tests save, in a preferences file named live.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("live", Context.MODE_PRIVATE);
    private ScreenRecorder recorder;
    /** The service's part the clients use: it saves the recorder's settings when asked. */
    private final ControlsMainView.ControlsMainController controller = (ControlsMainView.ControlsMainController)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ControlsMainView.ControlsMainController.class},
                    (proxy, method, args) -> {
                        // saveSettings goes to the recorder field as it is when called, so it
                        // reaches the recorder setUp built for the current test.
                        if (method.getName().equals("saveSettings")) {
                            recorder.saveSettings(prefs);
                        }
                        // Every other method does nothing and returns false, 0 or null by return
                        // type; a method with another primitive return type would get a null the
                        // proxy cannot unbox.
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    });

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers start once for the whole class, not for each test.
        StandInServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        StandInServers.stop();
    }

    @Before
    public void setUp() {
        Device.prepare();
        // A new recorder for each test, switched to streaming storage before any client is built
        // on it.
        recorder = new ScreenRecorder(ctx, controller);
        recorder.setStorageType(ScreenRecorder.StorageType.STREAMING);
    }

    @Test
    public void refusedTwitchSignInGivesAccessDenied() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        // The refuse flag is set on the shared server, so finally must clear it even if the
        // assertion fails.
        StandInServers.twitch.refuse = true;
        try {
            // copied at once: the sign-in activity's later destroy writes into the same result
            int code = call(() -> twitch.createBroadcast().getCode());
            assertEquals(LiveStreamerResult.ERROR_ACCESS_DENIED, code);
        } finally {
            StandInServers.twitch.refuse = false;
        }
        // After a refusal the client must be neither authorized nor holding a valid stream.
        assertFalse(twitch.isAuthorized());
        assertFalse(twitch.getLiveStreamInfo().isValid());
    }

    @Test
    public void twitchSignInCreatesTheBroadcastAndTheSavedSessionIsReused() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        twitch.setBroadcastTitle("Night run");

        // The full sign-in runs through the activity on a worker thread; 0 is success.
        assertEquals(0, (int) call(() -> twitch.createBroadcast().getCode()));

        assertEquals("tester", twitch.getAccountName());
        assertEquals("tester@localhost", twitch.getUserEmail());
        LiveStreamInfo info = twitch.getLiveStreamInfo();
        // channel() reads the channel back with its own token, so the checks see what the server
        // stored rather than what the client kept.
        JsonObject channel = channel();
        assertEquals("rtmp://localhost/app/", info.getRtmpUrl());
        // The RTMP name must start with the channel's stream key and ?client_id=, and carry the
        // encoder name as a query parameter.
        assertTrue(info.getRtmpName(), info.getRtmpName().startsWith(channel.get("stream_key").getAsString() + "?client_id="));
        assertTrue(info.getRtmpName(), info.getRtmpName().contains("&video_encoder=host.encoder.video.avc&"));
        assertEquals("http://localhost/tester", twitch.getShareUrl());
        // The share title is the set title plus a suffix, and the channel status on the server
        // must equal it exactly.
        assertTrue(twitch.getShareTitle(), twitch.getShareTitle().startsWith("Night run "));
        assertEquals(twitch.getShareTitle(), channel.get("status").getAsString());

        // the next run signs in with the saved tokens, without the sign-in page
        twitch.saveSettings(prefs);
        TwitchBroadcastClient next = new TwitchBroadcastClient(ctx, controller, recorder);
        // createBroadcast runs on the test thread here, which returns only if no sign-in page has
        // to be answered; the null next activity confirms none was started.
        next.loadSettings(prefs);
        next.setBroadcastTitle("Second run");
        assertEquals(0, next.createBroadcast().getCode());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(channel().get("status").getAsString().startsWith("Second run "));
    }

    @Test
    public void twitchSignInLeftBeforeTheCallerWaitsForItEndsCancelled() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        // authorize is wrapped in a FutureTask so the test can launch the page itself and still
        // read the result later.
        FutureTask<Integer> signIn = new FutureTask<Integer>(() -> twitch.authorize().getCode());
        Thread caller = new Thread(signIn, "live-call");
        caller.start();
        // Spins until the caller thread is in a timed wait, the point where it waits for the
        // sign-in page.
        while (caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        // the caller, woken by the page's start, gets on only after the page is left
        AuthorizationTask task = AuthorizationTask.TASKS.values().iterator().next();
        // Holding the task's lock across launch and back press keeps the woken caller from getting
        // the lock until both are done.
        synchronized (task) {
            // The intent the client started is launched as the activity, and back leaves the page
            // at once.
            Device.launch(OAuth2ImplicitTokenActivity.class, shadowOf(Device.app()).getNextStartedActivity()).onBackPressed();
        }
        await(signIn::isDone);
        assertEquals(LiveStreamerResult.AUTHORIZATION_CANCELLED, (int) signIn.get());
    }

    @Test
    public void twitchSignInWhoseUserCannotBeReadFails() throws Exception {
        TwitchBroadcastClient twitch = new TwitchBroadcastClient(ctx, controller, recorder);
        // the token granted may not read the user, so the user info asked after sign-in fails
        String[] scopes = Oauth2Params.TWITCH_OAUTH2.getScopes();
        // The scope array is changed in place and set back in finally, so the change does not
        // outlive this test.
        scopes[0] = "user_none";
        try {
            // A failed user lookup after sign-in must come back as GENERIC_ERROR and leave the
            // client unauthorized.
            assertEquals(LiveStreamerResult.GENERIC_ERROR, (int) call(() -> twitch.authorize().getCode()));
        } finally {
            scopes[0] = "user_read";
        }
        assertFalse(twitch.isAuthorized());
    }

    @Test
    public void clonedCredentialsChangeApartFromTheOriginal() {
        LiveSessionCredentials creds = new LiveSessionCredentials("client", "secret");
        creds.setAccessToken("token");
        // Changing the copy's token must leave the original's alone, while the copy keeps the
        // secret it was cloned with.
        LiveSessionCredentials copy = creds.clone();
        copy.setAccessToken("other");
        assertEquals("token", creds.getAccessToken());
        assertEquals("secret", copy.getClientSecret());
    }

    @Test
    public void youtubeBroadcastIsCreatedRetitledAndMadePublic() throws Exception {
        YoutubeBroadcastClient youtube = new YoutubeBroadcastClient(ctx, controller, recorder);
        youtube.setBroadcastTitle("Lap one");

        assertEquals(0, (int) call(() -> youtube.createBroadcast().getCode()));

        LiveStreamInfo info = youtube.getLiveStreamInfo();
        assertEquals("rtmp://localhost/live2", info.getRtmpUrl());
        // The broadcast id is whatever follows the YouTube watch URL prefix in the share URL.
        String id = broadcastId(youtube);
        // contentDetails is requested so the bound stream id can be followed to the stream's own
        // record.
        JsonObject broadcast = youtubeItem("liveBroadcasts?part=snippet,status,contentDetails&id=" + id);
        assertTrue(broadcast.toString(), title(broadcast).startsWith("Lap one "));
        // A new broadcast starts private.
        assertEquals("private", privacy(broadcast));
        JsonObject stream = youtubeItem("liveStreams?part=cdn&id="
                + broadcast.getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
        // The stream's ingestion name on the server must equal the RTMP name the client holds.
        assertEquals(info.getRtmpName(), stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString());

        youtube.setBroadcastTitle("Lap two");
        // Both updates act on the live broadcast; reading it again must show the new title and
        // public status.
        assertTrue(youtube.updateOnlineBroadcastTitles().isOK());
        assertTrue(youtube.updateCurrentBroadcastPrivacy(YoutubeBroadcastClient.PUBLIC));

        broadcast = youtubeItem("liveBroadcasts?part=snippet,status&id=" + id);
        assertTrue(broadcast.toString(), title(broadcast).startsWith("Lap two "));
        assertEquals("public", privacy(broadcast));
    }

    @Test
    public void youtubeBroadcastUnknownToTheServiceMapsToItsCode() throws Exception {
        // the service forgets each broadcast it creates, so binding the stream finds none
        Field field = YoutubeStandIn.class.getDeclaredField("broadcasts");
        // The private broadcasts map is swapped by reflection, and the kept one is put back in
        // finally.
        field.setAccessible(true);
        Object kept = field.get(StandInServers.youtube);
        // A map whose put stores nothing, so each broadcast the service creates is lost at once
        // and binding the stream cannot find it.
        field.set(StandInServers.youtube, new ConcurrentHashMap<Object, Object>() {
            @Override
            public Object put(Object key, Object value) {
                return null;
            }
        });
        YoutubeBroadcastClient youtube = new YoutubeBroadcastClient(ctx, controller, recorder);
        try {
            // This failure must map to BIND_BROADCAST_ERROR and leave no valid stream info.
            assertEquals(LiveStreamerResult.BIND_BROADCAST_ERROR, (int) call(() -> youtube.createBroadcast().getCode()));
        } finally {
            field.set(StandInServers.youtube, kept);
        }
        assertFalse(youtube.getLiveStreamInfo().isValid());
    }

    /** Runs the call on a worker thread while the device runs the activities it starts. */
    private static <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        // The thread is never joined; polling isDone keeps the device moving instead, and get
        // rethrows a failure of the job wrapped in an ExecutionException.
        new Thread(task, "live-call").start();
        await(task::isDone);
        return task.get();
    }

    private static void await(BooleanSupplier done) {
        // Same polling as in the other tests, but with a 30000 ms limit and 20 ms settles, since
        // sign-in runs several requests.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < deadline);
            Device.settle(20);
        }
    }

    /** Signs a user in as another app would, taking the code from the redirect. */
    private static String signIn(String login, String scope) throws Exception {
        String redirect = "http://localhost/done";
        // Signs in with client_id other, apart from the app's own client, so these reads don't
        // touch the tokens the client holds.
        HttpURLConnection authorize = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/authorize?client_id=other"
                + "&redirect_uri=" + redirect + "&response_type=code&scope=" + scope + "&login=" + login).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String code = authorize.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
        HttpURLConnection token = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/token").openConnection();
        // setDoOutput lets the body be written, which makes the request a POST carrying the code
        // as a form.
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
        // The channel is read with a fresh channel_read token for the tester user.
        c.setRequestProperty("Authorization", "OAuth " + signIn("tester", "channel_read"));
        return read(c);
    }

    private static String broadcastId(YoutubeBroadcastClient youtube) {
        // Cuts off the watch URL prefix, so the rest is the broadcast id.
        return youtube.getShareUrl().substring(YoutubeBroadcastClient.YOUTUBE_WATCH_URL.length());
    }

    /** The first item the YouTube service lists for the query, asked with the device account. */
    private JsonObject youtubeItem(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/youtube/v3/" + query).openConnection();
        // The token is asked for the device account with the client's own scopes, joined by spaces
        // after oauth2:.
        c.setRequestProperty("Authorization", "Bearer " + GoogleAuthUtil.getToken(ctx, Device.GOOGLE_ACCOUNT,
                "oauth2:" + String.join(" ", YoutubeBroadcastClient.SCOPES)));
        // get(0) throws if the query lists no items, so a missing broadcast or stream fails the
        // test here.
        return read(c).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    private static String title(JsonObject broadcast) {
        return broadcast.getAsJsonObject("snippet").get("title").getAsString();
    }

    private static String privacy(JsonObject broadcast) {
        return broadcast.getAsJsonObject("status").get("privacyStatus").getAsString();
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        // getInputStream throws on an HTTP error status, so a failed request ends the test before
        // parsing; the body is read whole as UTF-8 and must be a JSON object.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
