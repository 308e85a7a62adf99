/*
 * Starts one nginx for the whole JVM and keeps it in the static process field, so a second start()
 * returns at once until stop() has cleared it. Before launching, start() creates the logs, rec and
 * tmp folders under PREFIX and empties rec, so recordings from earlier runs cannot satisfy a test.
 * It also deletes the old pid file and then returns only once nginx has written a new one.
 * recording(name) gives the path that a stream published after start() is recorded to.
 */
package com.velnenor.screenrecording.streaming;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs Debian's nginx with stubs/nginx/nginx.conf, prefix and working directory target/nginx: RTMP
 * ingest on 127.0.0.1:1935 recording to target/nginx/rec, stat page on 127.0.0.1:8935/stat.
 */
public final class Nginx {
    public static final File PREFIX = new File("target/nginx").getAbsoluteFile();
    private static Process process;

    private Nginx() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        File rec = new File(PREFIX, "rec");
        for (String dir : new String[] {"logs", "rec", "tmp"}) {
            new File(PREFIX, dir).mkdirs();
        }
        for (File old : rec.listFiles()) {
            old.delete();
        }
        File pid = new File(PREFIX, "logs/nginx.pid");
        // Deleted before launch so that a pid file left by an earlier, killed run cannot end the
        // wait below before this nginx has bound its ports.
        pid.delete();
        // "daemon off;" keeps nginx in the foreground, so this Process is nginx itself and
        // destroy() in stop() ends it; stdout and stderr both go to logs/stdout.log, which the
        // failure message below quotes.
        process = new ProcessBuilder("/usr/sbin/nginx", "-p", PREFIX + "/",
                "-c", new File("stubs/nginx/nginx.conf").getAbsolutePath(), "-g", "daemon off;")
                .directory(PREFIX).redirectErrorStream(true)
                .redirectOutput(new File(PREFIX, "logs/stdout.log")).start();
        // the pid file is written once the ports are bound
        long deadline = System.currentTimeMillis() + 10000;
        while (!pid.exists()) {
            // An exited process and 10 s without a pid file both end in stop(), which clears the
            // field so that a later start() launches again instead of returning early.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                stop();
                throw new IllegalStateException("nginx did not start: "
                        + new String(Files.readAllBytes(new File(PREFIX, "logs/stdout.log").toPath())));
            }
            Thread.sleep(20);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // The field is cleared only after the exit, so a following start() never launches
            // while the old nginx still holds its ports and files.
            process.waitFor();
            process = null;
        }
    }

    /** The recording of a stream published to the ingest. */
    public static File recording(String streamName) {
        return new File(PREFIX, "rec/" + streamName + ".flv");
    }
}
