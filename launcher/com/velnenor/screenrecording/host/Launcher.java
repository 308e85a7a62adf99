/*
 * Runs the app as a single JUnit test under Robolectric from a command-line main. main passes the
 * taps to the test through a system property. run points external storage at target/device,
 * prepares the Device, launches MainActivity and settles. It then applies each tap, settles, and
 * calls show. show writes a numbered screenshot and prints the screen texts, the notifications,
 * and only the system intents and media inserts that are new since the last call.
 */
package com.velnenor.screenrecording.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.velnenor.screenrecording.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: launches MainActivity, starts what it asks
 * for, then applies the taps given on the command line (see Device.tap), writing the overlay
 * windows to target/screens/NN.png and printing after each the texts on screen, the notifications,
 * the intents handed to the system and the recordings saved. The device's storage is target/device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    /**
     * How many SYSTEM intents and insert statements have been printed, so each show prints only
     * the new ones.
     */
    private static int systemShown;
    private static int savedShown;

    public static void main(String[] args) {
        // Passed through a system property, because JUnitCore runs the test class without
        // arguments.
        System.setProperty("launcher.taps", String.join(" ", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Exit status 0 only if the test passed, after printing the trace of each failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // External storage and the public directories both point at this folder, so saved
        // recordings land on the host's disk.
        File storage = new File("target/device").getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Device.prepare();
        Device.launch(MainActivity.class, null);
        // Lets MainActivity's startup, and whatever it starts, finish before the first screenshot.
        Device.settle(1000);
        show(0, "start");
        int n = 1;
        // With no arguments, the split gives one empty string, which the isEmpty check skips.
        // Steps are numbered from 1, after screenshot 00.
        for (String tap : System.getProperty("launcher.taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                Device.tap(tap);
                Device.settle(1000);
                show(n++, tap);
            }
        }
    }

    private static void show(int n, String step) throws Exception {
        // File names are zero-padded to two digits, e.g. 07.png.
        Device.screenshot(new File(String.format("target/screens/%02d.png", n)));
        System.out.println("== " + String.format("%02d", n) + " " + step + ": " + Device.texts());
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(nm).getAllNotifications()) {
            System.out.println("   notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (; systemShown < Device.SYSTEM.size(); systemShown++) {
            System.out.println("   to the system: " + describe(Device.SYSTEM.get(systemShown)));
        }
        // Every insert into the content resolver is counted here; each line printed shows its
        // _data path.
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(Device.app().getContentResolver())
                .getInsertStatements();
        for (; savedShown < saved.size(); savedShown++) {
            System.out.println("   saved: " + saved.get(savedShown).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        }
    }

    /** The intent's action and text extras, with those of an intent it carries (a chooser's). */
    private static String describe(Intent intent) {
        // An intent without an action starts with "null". Only CharSequence and Intent extras are
        // shown, with nested intents described recursively.
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof CharSequence) {
                    s.append(' ').append(key).append("=\"").append(value).append('"');
                } else if (value instanceof Intent) {
                    s.append(" [").append(describe((Intent) value)).append(']');
                }
            }
        }
        return s.toString();
    }
}
