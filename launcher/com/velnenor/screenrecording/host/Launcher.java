package com.velnenor.screenrecording.host;

import com.velnenor.screenrecording.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric as Android would: launches MainActivity, starts what it asks
 * for, then applies the taps given on the command line (see Device.tap), writing the overlay
 * windows to target/screens/NN.png and printing the texts on screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.taps", String.join(" ", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.prepare();
        Device.launch(MainActivity.class, null);
        Device.settle(1000);
        show(0, "start");
        int n = 1;
        for (String tap : System.getProperty("launcher.taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                Device.tap(tap);
                Device.settle(1000);
                show(n++, tap);
            }
        }
    }

    private static void show(int n, String step) throws Exception {
        Device.screenshot(new File(String.format("target/screens/%02d.png", n)));
        System.out.println("== " + String.format("%02d", n) + " " + step + ": " + Device.texts());
    }
}
