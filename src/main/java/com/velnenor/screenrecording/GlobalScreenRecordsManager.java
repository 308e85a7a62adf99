package com.velnenor.screenrecording;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Names the files of new screen recordings, and publishes each finished one to the media store
 * with a "recording saved" notification.
 */
public class GlobalScreenRecordsManager {
    private static final int NOTIFY_ID = 3421;
    private static final String VIDEO_MIME_TYPE = "video/mp4";

    private Context mContext;

    public GlobalScreenRecordsManager(Context context) {
        mContext = context;
    }

    public VideoFileDescriptor generateVideoFileDescriptor() {
        return new VideoFileDescriptor();
    }

    public void notifyUIScreenRecordComplete(Runnable finisher, Bitmap screenShot, VideoFileDescriptor vfd) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, vfd.getFileName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, vfd.getFileName());
        values.put(MediaStore.Video.Media.DATA, vfd.getFilePath());
        values.put(MediaStore.Video.Media.DATE_TAKEN, vfd.getCreationTime());
        values.put(MediaStore.Video.Media.DATE_ADDED, vfd.getDateSeconds());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, vfd.getDateSeconds());
        values.put(MediaStore.Video.Media.MIME_TYPE, VIDEO_MIME_TYPE);
        Uri uri = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, VIDEO_MIME_TYPE);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notification_screen_recording_saved))
                .setContentText(vfd.getFileName())
                .setSmallIcon(R.drawable.record_btn_large)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, viewIntent, 0))
                .setAutoCancel(true);
        if (screenShot != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(screenShot));
        }
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, builder.build());

        finisher.run();
    }
}
