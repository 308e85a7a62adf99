/*
 * At construction, builds the path of a new screen recording inside a ScreenRecords folder under
 * the public Movies directory, naming the file from the current local time. The default
 * constructor also creates that folder. The copy constructor takes the time, date text, file name
 * and path from another descriptor and recomputes the folder, but does not create it.
 */
package com.velnenor.screenrecording;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Describes the file a screen recording is saved to.
 */
public class VideoFileDescriptor {
    private static final String SCREENRECORDS_DIR_NAME = "ScreenRecords";
    private static final String SCREENRECORD_FILE_NAME_TEMPLATE = "ScreenRecord_%s.mp4";

    private long mImageTime;
    private String mImageDate;
    private String mImageFileName;
    private File mScreensrecordsDir;
    private String mVideoFilePath;

    public VideoFileDescriptor() {
        mImageTime = System.currentTimeMillis();
        // The date text has one-second resolution, so two descriptors created within the same
        // second get the same file name, ScreenRecord_ followed by that text and .mp4.
        mImageDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(
                mImageTime));
        mImageFileName = String
                .format(SCREENRECORD_FILE_NAME_TEMPLATE, mImageDate);

        mScreensrecordsDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), SCREENRECORDS_DIR_NAME);

        mVideoFilePath = new File(mScreensrecordsDir, mImageFileName).getAbsolutePath();

        // The result of mkdirs is ignored; it returns false both on failure and when the folder
        // already exists.
        if (mScreensrecordsDir != null) {
            mScreensrecordsDir.mkdirs();
        }

    }

    public VideoFileDescriptor(VideoFileDescriptor source) {
        mScreensrecordsDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), SCREENRECORDS_DIR_NAME);
        mImageTime = source.getCreationTime();
        mImageDate = new String(source.getImageDate());
        mImageFileName = new String(source.getFileName());
        mVideoFilePath = new String(source.getFilePath());
    }

    public long getCreationTime() {
        return mImageTime;
    }

    public String getImageDate() {
        return mImageDate;
    }

    public String getFileName() {
        return mImageFileName;
    }

    public File getScreenRecordsDir() {
        return mScreensrecordsDir;
    }

    public String getFilePath() {
        return mVideoFilePath;
    }

    // Creation time as a Unix timestamp (seconds)
    public long getDateSeconds() {
        // Integer division truncates, so 1500 ms gives 1.
        return mImageTime / 1000;
    }
}
