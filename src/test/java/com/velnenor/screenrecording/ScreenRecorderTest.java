/*
 * Runs ScreenRecorder directly, without the service, writing into a file that
 * GlobalScreenRecordsManager names. Each test starts the recorder on a fresh descriptor, and a
 * start result of 0 means success. Callbacks and file writes happen away from the test thread, so
 * await polls for up to 20 seconds, idling the main looper and sleeping 10 ms each round. Events
 * collects every stop result and whether start was reported. tearDown always calls stopSync, so a
 * failing test leaves no recorder running.
 */
package com.velnenor.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.velnenor.display.encoding.MediaMuxerWrapper;
import com.velnenor.screenrecording.host.Device;
import com.velnenor.screenrecording.streaming.ChatMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local recording through ScreenRecorder as the service drives it; the screen capture itself fails on this host. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /**
     * Stop results go into a CopyOnWriteArrayList and started is volatile because callbacks arrive
     * on other threads while the test thread polls; the other callbacks are ignored.
     */
    static class Events implements ScreenRecorder.ScreenRecorderListener {
        final List<Integer> stops = new CopyOnWriteArrayList<Integer>();
        volatile boolean started;
        public void onRecordingStopped(int result, Bitmap screenShot) { stops.add(result); }
        public void onRecordingStarted() { started = true; }
        public void onRecordingPausing() {}
        public void onRecordingPaused() {}
        public void onRecordingResuming() {}
        public void onRecordingResumed() {}
        public void onRecordingError(int errorCode) {}
        public void onRecordingWarning(int warningCode) {}
        public void onChatMessage(ChatMessage msg) {}
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private ScreenRecorder recorder;
    private GlobalScreenRecordsManager manager;
    private VideoFileDescriptor file;

    @Before
    public void setUp() {
        // The phone's microphone, pause clip and media store.
        Device.prepare();
        // The recorder is built with no controller.
        recorder = new ScreenRecorder(ctx, null);
        recorder.addListener(events);
        manager = new GlobalScreenRecordsManager(ctx);
        // Every test writes to its own new descriptor from the manager.
        file = manager.generateVideoFileDescriptor();
    }

    @After
    public void tearDown() {
        recorder.stopSync();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until);
            // Idling the main looper runs callbacks posted to it, which would otherwise never run
            // on this test thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void samplesReachTheFileAndItGrows() throws Exception {
        assertEquals(0, recorder.start(file));
        assertTrue(events.started);
        File out = new File(file.getFilePath());
        // Waiting first for any bytes and then for more than that size shows that samples keep
        // arriving, not only the first write.
        await(() -> out.length() > 0);
        long size = out.length();
        await(() -> out.length() > size);
    }

    @Test
    public void pausedLocalRecordingResumes() throws Exception {
        assertEquals(0, recorder.start(file));
        // pause and resume take effect later, so each state is polled rather than asserted at
        // once.
        recorder.pause();
        await(recorder::isPaused);
        recorder.resume();
        await(() -> !recorder.isPaused());
    }

    @Test
    public void sizeLimitStopsTheRecording() throws Exception {
        // setMaxOutputFileSize must accept the smallest allowed size; the recorder then has to
        // stop by itself and report result 0.
        assertTrue(recorder.setMaxOutputFileSize(ScreenRecorder.MIN_VIDEO_FILE_SIZE_BYTES));
        assertEquals(0, recorder.start(file));
        await(() -> events.stops.contains(0));
        assertFalse(recorder.isStarted());
        // The file must be larger than half the limit, so a stop right after start would fail this
        // check.
        assertTrue(new File(file.getFilePath()).length() > ScreenRecorder.MIN_VIDEO_FILE_SIZE_BYTES / 2);
    }

    @Test
    public void timeLimitStopsTheRecording() throws Exception {
        // A 300 ms limit must end the recording on its own, again with result 0.
        assertTrue(recorder.setMaxRecordingTimeMs(300));
        assertEquals(0, recorder.start(file));
        await(() -> events.stops.contains(0));
        assertFalse(recorder.isStarted());
    }

    @Test
    public void stopReportsCompletionAndTheNoticeNamesTheFile() throws Exception {
        assertEquals(0, recorder.start(file));
        recorder.stop();
        await(() -> events.stops.contains(0));
        // An explicit stop must report exactly one stop event.
        assertEquals(1, events.stops.size());
        assertTrue(new File(file.getFilePath()).exists());

        // What the service does on a successful stop.
        manager.notifyUIScreenRecordComplete(() -> {}, null, file);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this notice being the only notification posted in the test.
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(file.getFileName(), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void muxerErrorStopsTheRecordingAndDeletesTheFile() throws Exception {
        File out = new File(file.getFilePath());
        assertTrue(out.mkdir()); // the muxer cannot open a folder
        // start itself returns the muxer error instead of 0.
        assertEquals(MediaMuxerWrapper.ERR_MUXER_RESOURCE_BUSY, recorder.start(file));
        // The folder is removed after the failure; waiting on exists allows for removal after
        // start has returned.
        await(() -> !out.exists());
        assertFalse(recorder.isStarted());
        // The same error code reaches the listener as the stop result.
        assertEquals(MediaMuxerWrapper.ERR_MUXER_RESOURCE_BUSY, (int) events.stops.get(0));
    }
}
