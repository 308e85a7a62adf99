/*
 * Supplies silence to Robolectric's AudioRecord shadow. install, which Device.prepare calls,
 * registers a provider that gives each AudioRecord its own DeviceMicrophone, held weakly in MICS.
 * Each read zero-fills the caller's buffer and then blocks, so reads proceed no faster than the
 * recorder's real byte rate, counted from its first read.
 */
package com.velnenor.screenrecording.host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the phone's microphone, in a quiet room: each AudioRecord reads silence into a
 * ByteBuffer (as the app's capture reads), and a read returns once the recorder's rate has recorded
 * that much since its first read.
 */
final class DeviceMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final Map<AudioRecord, DeviceMicrophone> MICS = Collections.synchronizedMap(
            new WeakHashMap<AudioRecord, DeviceMicrophone>());

    private final long mBytesPerSecond;
    private long mStartNs = -1;
    private long mBytes;

    private DeviceMicrophone(AudioRecord record) {
        int sampleBytes = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1
                : record.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        // For example, 44100 Hz stereo 16-bit gives 176400 bytes per second.
        mBytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * sampleBytes;
    }

    static void install() {
        // The same recorder always gets the same instance, so its pacing state persists across
        // reads.
        ShadowAudioRecord.setSourceProvider(record -> MICS.computeIfAbsent(record, DeviceMicrophone::new));
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        int size = Math.min(buffer.remaining(), sizeInBytes);
        buffer.put(new byte[size]);
        return record(size);
    }

    /** Waits until the bytes read so far, these included, have been recorded. */
    private synchronized int record(int size) {
        long now = System.nanoTime();
        if (mStartNs < 0) {
            mStartNs = now;
        }
        mBytes += size;
        // For example, at 176400 B/s, 17640 bytes in total are due 100 ms after the first read; if
        // less time has passed, the thread sleeps the rest. A caller that is already behind is not
        // slowed.
        long sleepNs = mStartNs + mBytes * 1000000000L / mBytesPerSecond - now;
        if (sleepNs > 0) {
            try {
                Thread.sleep(sleepNs / 1000000, (int) (sleepNs % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
