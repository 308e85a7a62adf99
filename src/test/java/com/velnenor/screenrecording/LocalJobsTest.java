/*
 * Drives the app end to end on a Robolectric device: each test launches MainActivity through
 * Device, gets the ScreenRecordingService it started, then taps views by name and checks windows,
 * preferences and notifications. Every step follows one pattern: act, then poll with await until
 * the expected state appears. Tests that don't check the disclaimer itself start from agreed(),
 * which prepares the device and accepts the disclaimer. closeApp waits for the service to be gone,
 * so a following launch gets a new service, and Device.reset runs after every test.
 */
package com.velnenor.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.screenrecording.host.Device;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The local jobs, each walked from the service as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    /** Launches the app as Android would and returns the service it started. */
    private static ScreenRecordingService launch() {
        Device.launch(MainActivity.class, null);
        // The 300 ms settle gives the activity time to start the service before Device.service is
        // asked for it.
        Device.settle(300);
        return Device.service(ScreenRecordingService.class);
    }

    /**
     * Returns the service so tests can reach its recorder and notifications; the tap on agree
     * dismisses the disclaimer so the controls are shown.
     */
    private static ScreenRecordingService agreed() {
        Device.prepare();
        ScreenRecordingService service = launch();
        Device.tap("disclaimer_button_agree");
        return service;
    }

    /**
     * Polls the condition until it holds and fails once 15000 ms have passed. The failure message
     * carries Device.texts(), so a timeout shows what was on screen. Each round settles the device
     * for 50 ms so queued work can run.
     */
    private static void await(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out " + Device.texts(), System.currentTimeMillis() < until);
            Device.settle(50);
        }
    }

    /**
     * Uses isInstance, so a window of a subclass also counts as shown.
     */
    private static boolean shown(Class<?> window) {
        return Device.windows().stream().anyMatch(window::isInstance);
    }

    /**
     * Opens the same private preferences file MainActivity stores under, so tests can check what
     * was saved and clear it.
     */
    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences(MainActivity.STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves a string resource, so assertions compare against the app's own strings rather than
     * literals.
     */
    private static String text(int id) {
        return Device.app().getString(id);
    }

    /** Taps row N of the options popup shown; its rows carry the option value as their id. */
    private static void option(int n) {
        ((ViewGroup) Device.find("popup_options_list")).findViewById(n).performClick();
        // The 500 ms settle lets the popup close and the choice be applied before the caller polls
        // for it.
        Device.settle(500);
    }

    private static void closeApp() {
        Device.tap("but_close");
        await(() -> Device.service(ScreenRecordingService.class) == null);
    }

    @After
    public void stopService() {
        Device.reset();
    }

    @Test
    public void disclaimerDeclineQuitsAgreeIsRememberedAndShowsControls() {
        Device.prepare();
        launch();
        assertTrue(shown(DisclaimerView.class));
        // Declining must stop the service and leave no window at all.
        Device.tap("disclaimer_button_decline");
        await(() -> Device.service(ScreenRecordingService.class) == null);
        assertTrue(Device.windows().isEmpty());

        // The relaunch shows the disclaimer again, so agreeing here is what turns it off.
        launch();
        Device.tap("disclaimer_button_agree");
        assertFalse(shown(DisclaimerView.class));
        assertTrue(shown(ControlsMainView.class));
        // The notification area is looked up in the window manager's own view list rather than
        // through Device.windows().
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(Device.app().getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().anyMatch(v -> v instanceof NotificationArea));
        // The read defaults to true, so a missing key fails this just as a stored true would.
        assertFalse(prefs().getBoolean("general.show_disclaimer", true));

        // After a full close and relaunch the disclaimer stays hidden, which shows the flag is
        // read back at start.
        closeApp();
        launch();
        assertFalse(shown(DisclaimerView.class));
        assertTrue(shown(ControlsMainView.class));
    }

    @Test
    public void mainButtonMuteAndViewfinderToggle() {
        agreed();
        // but_mainn toggles the controls: the first tap hides the record button, the second brings
        // it back.
        Device.tap("but_mainn");
        await(() -> Device.find("but_record") == null);
        Device.tap("but_mainn");
        await(() -> Device.find("but_record") != null);

        // Each tap moves the mute icon on: the first must show mute_icon, the second
        // mute_icon_active, compared pixel by pixel with sameAs against the decoded resource.
        for (int icon : new int[] {R.drawable.mute_icon, R.drawable.mute_icon_active}) {
            Device.tap("but_mute");
            assertTrue(((ReflectionButton) Device.find("but_mute")).getButtonIcon()
                    .sameAs(BitmapFactory.decodeResource(Device.app().getResources(), icon)));
        }

        Device.tap("but_viewfinder");
        assertTrue(shown(ViewFinderView.class));
        Device.tap("but_viewfinder");
        assertFalse(shown(ViewFinderView.class));
    }

    @Test
    public void qualityAndOrientationAreSavedAndRestoredAndLicencesShown() {
        agreed();
        Device.tap("but_settings");
        // Row 0 of the settings list opens the quality popup; picking id 1 must show the 720 label
        // and store 1 under video.profile_id, whose read defaults to 0.
        Device.tap("opt_list#0");
        option(1);
        await(() -> Device.texts().contains(text(R.string.optionsmenu_video_quality_720_text)));
        assertEquals(1, prefs().getInt("video.profile_id", 0));
        // Row 1 works the same for orientation: id 1 is portrait and is stored under
        // video.orientation.
        Device.tap("opt_list#1");
        option(1);
        await(() -> Device.texts().contains(text(R.string.optionsmenu_orientation_portrait_text)));
        assertEquals(1, prefs().getInt("video.orientation", 0));

        Device.tap("opt_list#2");
        // The \A delimiter makes next() return the whole raw resource at once; both sides are
        // trimmed before they are compared.
        String licences = new Scanner(Device.app().getResources().openRawResource(R.raw.open_source_info), "UTF-8")
                .useDelimiter("\\A").next();
        assertEquals(licences.trim(), ((TextView) Device.find("txtRawResource")).getText().toString().trim());
        Device.tap("open_source_info_button_ok");
        // A null lookup after OK shows the licence dialog is gone.
        assertNull(Device.find("txtRawResource"));

        closeApp();
        launch();
        Device.tap("but_settings");
        // After close and relaunch the settings list must still show both saved choices.
        assertTrue(Device.texts().containsAll(Arrays.asList(text(R.string.optionsmenu_video_quality_720_text),
                text(R.string.optionsmenu_orientation_portrait_text))));
    }

    private static String status(ScreenRecordingService service) {
        // The status text comes from the service's last foreground notification, which changes
        // with the recording state.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    /** Starts a recording, then the given event must stop it and the saved-video notice follow. */
    private static void recordUntil(ScreenRecordingService service, String event) throws Exception {
        await(() -> Device.find("but_record") != null);
        Device.tap("but_record");
        // The recording counts as started only once the foreground notice says so.
        await(() -> status(service).equals(text(R.string.notification_screen_recording_ongoing)));
        assertTrue(Device.find("txt_recording_time").isShown());
        // Name and path are taken while the recording runs, so they can be checked after it stops.
        String file = service.getVideoFileDescriptorCopy().getFileName();
        String path = service.getVideoFileDescriptorCopy().getFilePath();

        Device.tap(event);
        // The event must bring the notice back to ready and leave the recorder stopped.
        await(() -> status(service).equals(text(R.string.notification_ready_to_record_screen)));
        assertFalse(service.getRecorder().isStarted());
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A separate notification whose text is the file name marks the saved video.
        await(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> file.equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The muxer's samples: the video config (an H.264 SPS, NAL type 7) and a key frame (type 5).
        String samples = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        assertTrue(samples.contains("\0\0\0\1\u0067") && samples.contains("\0\0\0\1\u0065"));
    }

    @Test
    public void recordingNeedsFreeSpaceAndScreenOffOrCallStopsIt() throws Exception {
        ScreenRecordingService service = agreed();
        // With free storage off, record must show the storage-full alert and leave the recorder
        // stopped.
        Device.setFreeStorage(false);
        Device.tap("but_record");
        assertTrue(Device.texts().contains(text(R.string.recording_erorr_storage_full_msg)));
        Device.tap("alert_button_ok");
        assertFalse(service.getRecorder().isStarted());

        Device.setFreeStorage(true);
        // Two recordings in a row show the app is ready again after each event: first screenoff,
        // then call.
        recordUntil(service, "screenoff");
        recordUntil(service, "call");
    }

    @Test
    public void stopAndQuitStopsTheRecordingAndTheService() {
        ScreenRecordingService service = agreed();
        Device.tap("but_record");
        await(() -> service.getRecorder().isStarted());
        // The service is stopped by a direct call, not through a view; afterwards the recorder
        // must be stopped and no window left.
        service.doStopRecordingAndQuit();
        await(() -> Device.service(ScreenRecordingService.class) == null);
        assertFalse(service.getRecorder().isStarted());
        assertTrue(Device.windows().isEmpty());
    }

    @Test
    public void closeSavesSettingsAndStopsService() {
        agreed();
        // Clearing the preferences first shows that closing writes them again: both the disclaimer
        // flag and video.profile_id must be back.
        prefs().edit().clear().commit();
        closeApp();
        assertTrue(Device.windows().isEmpty());
        assertFalse(prefs().getBoolean("general.show_disclaimer", true));
        assertTrue(prefs().contains("video.profile_id"));
    }
}
