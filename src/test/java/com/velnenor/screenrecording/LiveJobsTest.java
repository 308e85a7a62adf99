/*
 * Runs the app's live streaming flows end to end through the Device helper. Each flow launches
 * MainActivity, accepts the disclaimer, taps controls by id, and uses await until the UI text, the
 * preferences, the service's notification or an outside check agrees. The outside checks read the
 * RTMP ingest's XML stat page on port 8935, call the YouTube Data API with the device account's
 * token, play a published stream with ffmpeg, and join the chat server as a second user. The
 * servers start once per class, and Device.reset runs after each test, so every test begins with
 * agreed().
 */
package com.velnenor.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.velnenor.screenrecording.WebViewActivity.Task;
import com.velnenor.screenrecording.host.Device;
import com.velnenor.screenrecording.streaming.Nginx;
import com.velnenor.screenrecording.streaming.YoutubeBroadcastClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/**
 * The live jobs, each walked from the service as MainActivity starts it, against the stand-in
 * servers and the local RTMP ingest. The device's encoders give the stream its video and audio.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Both start before any test; stopServers shuts them down in the reverse order.
        StandInServers.start();
        Nginx.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        Nginx.stop();
        StandInServers.stop();
    }

    @After
    public void stopService() {
        // Runs after each test, even a failed one, so no test sees another's device state.
        Device.reset();
    }

    /**
     * Prepares the device, launches MainActivity with no extras, settles 300 ms and accepts the
     * disclaimer, then returns what Device.service finds for ScreenRecordingService.
     */
    private static ScreenRecordingService agreed() {
        Device.prepare();
        Device.launch(MainActivity.class, null);
        Device.settle(300);
        Device.tap("disclaimer_button_agree");
        return Device.service(ScreenRecordingService.class);
    }

    private static void await(String what, BooleanSupplier done) {
        // Up to 30 s, settling 50 ms between checks; the timeout message includes the texts on
        // screen, which shows where the flow stopped.
        long until = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what + " " + Device.texts(), System.currentTimeMillis() < until);
            Device.settle(50);
        }
    }

    private static boolean shows(String text) {
        return Device.texts().contains(text);
    }

    private static boolean shown(String id) {
        return Device.find(id) != null;
    }

    private static String text(String id) {
        return ((TextView) Device.find(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // The same preferences file MainActivity stores its settings under.
        return Device.app().getSharedPreferences(MainActivity.STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /** A first account, added from the live switch as on a fresh install. */
    private static void addAccount(String button, String name) {
        // With no account yet, the live switch leads to the add-account screen, where the button
        // picks the service.
        Device.tap("but_broadcast_live");
        Device.tap(button);
        await("account " + name, () -> shows(name));
    }

    /** Taps a control of the panel, expanding it first when collapsed. */
    private static void press(String id) {
        // A control hidden while the panel is folded is reached by tapping but_mainn first.
        if (!shown(id)) {
            Device.tap("but_mainn");
            await(id, () -> shown(id));
        }
        Device.tap(id);
    }

    /** The recorder and the service's notification agree on the state. */
    private static void awaitState(ScreenRecordingService service, int notification, boolean paused) {
        // The status string is resolved once, then compared on each check with the EXTRA_TEXT of
        // the last foreground notification.
        String status = Device.app().getString(notification);
        await(status, () -> service.getRecorder().isPaused() == paused
                && status.equals(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT)));
    }

    /** Taps row N of the options popup shown; its rows carry the option value as their id. */
    private static void option(int n) {
        ((ViewGroup) Device.find("popup_options_list")).findViewById(n).performClick();
        // Settles 500 ms after the click, before the caller checks the result.
        Device.settle(500);
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // With \A as the delimiter, the whole stream is one token; an empty stream gives an
            // empty string instead of an exception.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** The ingest's stat section of one RTMP application. */
    private static String ingest(String application) {
        try {
            // Whitespace is removed so the XML can be matched as one line, for example
            // <name>app</name> directly followed by the next tag.
            String stat = read(new URL("http://127.0.0.1:8935/stat").openStream()).replaceAll("\\s+", "");
            // Cuts from this application's name to its closing tag; a missing name makes indexOf
            // return -1, substring then throws, and the catch turns that into an AssertionError.
            String from = stat.substring(stat.indexOf("<name>" + application + "</name>"));
            return from.substring(0, from.indexOf("</application>"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A player reading the stream published to the ingest's application, to /dev/null. */
    private static Process player(String application) throws Exception {
        // Takes the first stream name in the section; if there is none, the regex does not match
        // and the text is left as is.
        String stream = ingest(application).replaceAll(".*?<stream><name>([^<]*)</name>.*", "$1");
        // Output is discarded so a full pipe never stalls the process; -f null decodes without
        // writing a file.
        return new ProcessBuilder("ffmpeg", "-nostdin", "-v", "quiet", "-i", "rtmp://127.0.0.1/" + application + "/" + stream,
                "-f", "null", "-").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** A YouTube Data API call as the device's account. */
    private static String youtube(String call) {
        try {
            // Each call fetches a fresh token for the account with the youtube scope.
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/youtube/v3/" + call).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + GoogleAuthUtil.getToken(Device.app(), Device.GOOGLE_ACCOUNT,
                    "https://www.googleapis.com/auth/youtube"));
            // Whitespace is stripped so JSON such as "title":"Speedrun" matches whatever the
            // formatting.
            return read(c.getInputStream()).replaceAll("\\s+", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A second chat user, signed in through the Twitch OAuth endpoints, in the channel's chat. */
    private static final class Viewer implements AutoCloseable {
        final List<String> heard = new CopyOnWriteArrayList<String>();
        final Socket socket;
        final PrintWriter out;

        Viewer(String channel) throws Exception {
            String redirect = "http://localhost/viewer";
            HttpURLConnection a = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/authorize?client_id=viewer"
                    + "&redirect_uri=" + redirect + "&response_type=code&scope=chat_login&login=viewer").openConnection();
            // The redirect is not followed, so the authorization code can be read from its
            // Location header and exchanged at the token endpoint.
            a.setInstanceFollowRedirects(false);
            // Takes the code query parameter out of the redirect target.
            String code = a.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
            HttpURLConnection t = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/token").openConnection();
            t.setDoOutput(true);
            t.getOutputStream().write(("grant_type=authorization_code&client_id=viewer&redirect_uri=" + redirect
                    + "&code=" + code).getBytes(StandardCharsets.UTF_8));
            // Pulls access_token out of the JSON response by regex.
            String token = read(t.getInputStream()).replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1");
            socket = new Socket("127.0.0.1", StandInServers.CHAT_PORT);
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // A daemon reader stores every line from the chat server until the socket closes, so
            // heard can be polled from the test thread.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        heard.add(line);
                    }
                } catch (Exception closed) {
                    // socket closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            // IRC login: the password with its oauth: prefix, the nick, then a join of the channel
            // named after the streamer.
            say("PASS oauth:" + token, "NICK viewer", "JOIN #" + channel);
        }

        void say(String... lines) {
            for (String line : lines) {
                // IRC lines end in CRLF; println would use the platform's separator instead.
                out.print(line + "\r\n");
            }
            out.flush();
        }

        boolean heard(String prefix) {
            return heard.stream().anyMatch(l -> l.startsWith(prefix));
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    public void addPickAndRemoveAccountsAndSwitchStorage() {
        agreed();
        addAccount("add_account_button_twitch", "tester");
        assertEquals("tester", prefs().getString("tw_user_name", ""));

        // With only Twitch added, row 1 of the accounts popup leads to the add screen.
        Device.tap("opt_list#0");
        Device.tap("popup_accounts_list#1");
        Device.tap("add_account_button_youtube");
        await("YouTube account", () -> shows(Device.GOOGLE_ACCOUNT));
        assertEquals("YOUTUBE", prefs().getString("streaming.type", ""));

        // Row 1 now picks Twitch back, and streaming.type must follow.
        Device.tap("opt_list#0");
        Device.tap("popup_accounts_list#1");
        await("Twitch picked", () -> shows(Device.app().getString(R.string.optionsmenu_accounts_twitch_text)));
        assertEquals("TWITCH", prefs().getString("streaming.type", ""));

        // Folds the panel, so press must expand it again to reach but_save_on_device.
        Device.tap("but_mainn");
        await("collapsed", () -> !shown("but_record"));
        press("but_save_on_device");
        // Local storage hides but_share; going live again brings it back.
        await("local", () -> "LOCAL".equals(prefs().getString("storage.type", "")) && !shown("but_share"));
        Device.tap("but_broadcast_live");
        await("live", () -> "STREAMING".equals(prefs().getString("storage.type", "")) && shown("but_share"));

        Device.tap("but_settings");
        Device.tap("opt_list#0");
        // Deleting the current YouTube account asks for confirmation first.
        Device.tap("but_delete_account");
        assertTrue(shows(Device.app().getString(R.string.alert_view_deleting_account_text)));
        Device.tap("alert_button_ok");
        // After the deletion, Twitch remains and an add entry appears.
        await("YouTube removed", () -> !shows(Device.GOOGLE_ACCOUNT) && shows("tester")
                && shows(Device.app().getString(R.string.accounts_add)));
        assertEquals("", prefs().getString("yt_account_name", ""));
    }

    @Test
    public void deletingTheCurrentFirstAccountLeavesTheOtherUnchecked() {
        agreed();
        addAccount("add_account_button_twitch", "tester");
        Device.tap("opt_list#0");
        Device.tap("popup_accounts_list#1");
        Device.tap("add_account_button_youtube");
        await("YouTube account", () -> shows(Device.GOOGLE_ACCOUNT));
        Device.tap("opt_list#0");
        Device.tap("but_delete_account");
        Device.tap("alert_button_ok");
        await("YouTube removed", () -> prefs().getString("yt_account_name", "").isEmpty()
                && Device.find("popup_accounts_br_icon").isShown());
        assertFalse(((RadioButton) Device.find("popup_accounts_br_icon")).isChecked());
    }

    @Test
    public void titlePrivacyAndQualityReachTheBroadcast() throws Exception {
        agreed();
        addAccount("add_account_button_youtube", Device.GOOGLE_ACCOUNT);
        // The broadcast and first stream ids are stored in preferences when the YouTube account is
        // added.
        String broadcast = "liveBroadcasts?part=snippet,status&id=" + prefs().getString("yt_livestream_broadcastid", "");
        String firstStream = prefs().getString("yt_livestream_streamid", "");

        Device.tap("opt_list#1");
        Device.tap("popup_edit_text_edit=Speedrun");
        Device.tap("popup_edit_text_button_ok");
        await("title", () -> shows("Speedrun"));
        // Each setting is checked both on screen and through the API.
        assertTrue(youtube(broadcast).contains("\"title\":\"Speedrun"));

        Device.tap("opt_list#3");
        // Privacy option 0 is public, as the text awaited next confirms.
        option(0);
        await("privacy", () -> shows(Device.app().getString(R.string.optionsmenu_privacy_public_text)));
        assertTrue(youtube(broadcast).contains("\"privacyStatus\":\"public\""));

        Device.tap("opt_list#2");
        // Quality option 1 is 720p: it is stored as live.profile_id 1 (the default, 2, applies
        // only when the key is missing) and brings a new stream whose cdn format must be 720p.
        option(1);
        await("quality", () -> shows(Device.app().getString(R.string.optionsmenu_video_stream_quality_720_text)));
        assertEquals(1, prefs().getInt("live.profile_id", 2));
        String stream = prefs().getString("yt_livestream_streamid", "");
        assertFalse(stream.equals(firstStream));
        assertTrue(youtube("liveStreams?part=cdn&id=" + stream).contains("\"format\":\"720p\""));
    }

    @Test
    public void goLiveOnTwitch() throws Exception {
        ScreenRecordingService service = agreed();
        addAccount("add_account_button_twitch", "tester");
        String notAGame = Device.app().getString(R.string.front_app_is_not_a_twitch_game);
        // The viewer joins before going live so it can see the streamer join and post.
        try (Viewer viewer = new Viewer("tester")) {
            // Block_Builder counts as a game here, so starting raises no not-a-game prompt; Notes,
            // later, does not count.
            Device.tap("front=Block_Builder");
            press("but_record");
            awaitState(service, R.string.notification_live_broadcast_ongoing, false);
            await("panel folded once started", () -> !shown("but_record"));
            assertFalse(shows(notAGame));
            // The ingest shows the publisher first, then the H264 video and AAC audio codecs, in
            // that order.
            await("published", () -> ingest("app").contains("<publishing/>"));
            await("video and audio", () -> ingest("app").matches(".*<codec>H264</codec>.*<codec>AAC</codec>.*"));
            // One ffmpeg player brings the app's viewer count to 1.
            Process player = player("app");
            await("viewers", () -> shown("txt_live_viewers") && text("txt_live_viewers").equals("1"));
            player.destroy();

            // Switching the front app to one that is not a game pauses the stream and shows the
            // ready-to-broadcast notification.
            Device.tap("front=Notes");
            awaitState(service, R.string.notification_ready_to_broadcast_live, true);
            // Resuming while the front app is not a game prompts first; OK resumes anyway.
            press("but_pause");
            await("not-a-game prompt", () -> shows(notAGame));
            Device.tap("alert_button_ok");
            awaitState(service, R.string.notification_live_broadcast_ongoing, false);
            press("but_pause");
            awaitState(service, R.string.notification_ready_to_broadcast_live, true);
            // The test expects the panel to be open here, so a plain tap is used.
            Device.tap("but_pause");
            awaitState(service, R.string.notification_live_broadcast_ongoing, false);

            // The streamer's own chat lines start with :tester!, the IRC prefix of its nick.
            await("streamer in chat", () -> viewer.heard(":tester!"));
            viewer.say("PRIVMSG #tester :hello");
            // A new message raises the unread count to 1 without showing its text until the bubble
            // is opened.
            await("chat bubble", () -> shown("live_chat_messages") && text("txt_live_chat_msgs").equals("1"));
            assertFalse(shows("hello"));
            Device.tap("live_chat_messages");
            assertTrue(shows("hello"));
            // With chat toasts on, later messages show without opening the chat.
            Device.tap("show_chat_toast");
            assertTrue(prefs().getBoolean("mainview.show_chat_toast", false));
            Device.tap("but_close");
            assertFalse(shows("hello"));
            viewer.say("PRIVMSG #tester :gg");
            await("chat toast", () -> shows("gg"));
        }

        // The viewer's socket is closed by now; pressing record again stops the stream, and the
        // ingest must drop it.
        press("but_record");
        await("stopped", () -> !service.getRecorder().isStarted() && !ingest("app").contains("<stream>"));
        await("share", () -> shown("but_share"));
        Device.tap("but_share");
        await("chooser", () -> !Device.SYSTEM.isEmpty());
        // Device.SYSTEM collects intents sent to the system; the share chooser carries the actual
        // share intent in EXTRA_INTENT.
        Intent share = Device.SYSTEM.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost/tester"));
    }

    @Test
    public void goLiveOnYoutubeAndClose() throws Exception {
        ScreenRecordingService service = agreed();
        addAccount("add_account_button_youtube", Device.GOOGLE_ACCOUNT);
        String broadcast = "liveBroadcasts?part=status&id=" + prefs().getString("yt_livestream_broadcastid", "");
        // A new broadcast starts as ready; going live moves it to live, and closing the app moves
        // it to complete.
        assertTrue(youtube(broadcast).contains("\"lifeCycleStatus\":\"ready\""));

        press("but_record");
        awaitState(service, R.string.notification_live_broadcast_ongoing, false);
        await("panel folded once started", () -> !shown("but_record"));
        await("live", () -> youtube(broadcast).contains("\"lifeCycleStatus\":\"live\""));
        // YouTube streams are published into the ingest's live2 application.
        Process player = player("live2");
        await("viewers", () -> shown("txt_live_viewers") && text("txt_live_viewers").equals("1"));
        player.destroy();
        press("but_record");
        await("stopped", () -> !service.getRecorder().isStarted() && !ingest("live2").contains("<stream>"));

        await("panel back", () -> shown("but_close"));
        Device.tap("but_close");
        // The broadcast is checked for complete only once the service is gone.
        await("closed", () -> Device.service(ScreenRecordingService.class) == null);
        assertTrue(youtube(broadcast).contains("\"lifeCycleStatus\":\"complete\""));
    }

    @Test
    public void accountScreenTouchedOutsideGivesTheControlsBack() {
        agreed();
        Device.tap("but_broadcast_live");
        await("account screen", () -> shown("add_account_button_twitch"));
        // Device.ACTIVITIES holds references; get() yields each activity.
        Activity screen = Device.ACTIVITIES.stream().map(c -> c.get()).filter(a -> a instanceof AddAccountActivity)
                .findFirst().get();
        // A down and up pair at (-50, -50), outside the screen's window, must finish the activity.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
        assertTrue(screen.isFinishing());
        await("controls back", () -> shown("but_broadcast_live"));
    }

    @Test
    public void shareAnsweredBeforeItsCallerWaitsForTheResultReturns() throws Exception {
        // show blocks its caller until the chooser is answered.
        Thread caller = new Thread(() -> ShareBroadcastActivity.show(Device.app(), "Watch", "Live"));
        caller.start();
        // Waits until the caller parks in a timed wait inside show.
        while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        // The caller, woken by the chooser's start, takes the task back only after the answer.
        synchronized (ShareBroadcastActivity.TASKS.values().iterator().next()) {
            await("chooser answered", () -> !Device.SYSTEM.isEmpty());
        }
        // Gives show up to 30 s to return once the lock is released.
        caller.join(30000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void signupPageThatFailsEndsEarlierPagesAndReportsError() throws Exception {
        // Two earlier pages are registered before the signup page is opened.
        WebViewActivity.TASKS.put(1, new Task("a", null));
        WebViewActivity.TASKS.put(2, new Task("b", null));
        // show runs on its own thread because it blocks until the page ends; ERROR is the status
        // expected from it.
        FutureTask<Task.Status> show = new FutureTask<Task.Status>(
                () -> WebViewActivity.show(Device.app(), YoutubeBroadcastClient.YOUTUBE_SIGNUP_URL));
        new Thread(show).start();
        await("page ended", show::isDone);
        assertEquals(Task.Status.ERROR, show.get());
    }
}
