package com.velnenor.screenrecording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * An activity that shares the url to broadcast video.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ShareBroadcastActivity extends Activity {
    /**
     * Intent extra carrying the TASKS key of the Task this activity serves. It is read with a
     * default of 0 when the extra is absent.
     */
    public static final String PARAM_REFERENCE_SESSION_TASK = "_RefSessionTask";

    /**
     * Longest time, in milliseconds (the Object.wait timeout), that show() waits for onCreate to
     * report the chooser launch.
     */
    private static final long ACTIVITY_START_TIMEOUT = 10000;
    private static final String TAG = ShareBroadcastActivity.class
            .getSimpleName();

    private static final int SHARE_REQUEST_CODE = 6432;

    /**
     * Hands tasks from show() to the activity instance, keyed by Task.hashCode(). An entry lives
     * only while the show() call that added it is running.
     */
    public static HashMap<Integer, Task> TASKS = new HashMap<Integer, Task>();

    public interface IResultHandler {
        void onResult(int resultCode, String resultDescription);
    }

    /**
     * Work item shared between the blocked caller and the activity. Status changes go through the
     * task's own monitor and wake any thread waiting on it.
     */
    public static class Task {
        public enum Status {
            NONE, STARTED, COMPLETE, ERROR
        }

        private String mShareMessage;
        private String mShareSubject;

        private Status mStatus = Status.NONE;
        private IResultHandler mResultHandler;

        Task(String shareMessage, String shareSubject,
                IResultHandler resultHandler) {
            mShareMessage = shareMessage;
            mShareSubject = shareSubject;
            mResultHandler = resultHandler;
        }

        public IResultHandler getResultHandler() {
            return mResultHandler;
        }

        public String getShareMessage() {
            return mShareMessage;
        }

        public String getShareSubject() {
            return mShareSubject;
        }

        public synchronized void setStatus(Status newStatus) {
            mStatus = newStatus;
            notifyAll();
        }

        public synchronized Status getStatus() {
            return mStatus;
        }
    }

    /**
     * Blocks the calling thread twice: first up to ACTIVITY_START_TIMEOUT until the activity has
     * launched the chooser, then, only if it did, with no limit until the result handler fires.
     * onCreate runs on the main thread, so calling this from there makes the first wait run out.
     */
    public static void show(Context context, String shareMessage,
            String shareSubject) {
        final Object resultEvent = new Object();

        Task shareTask = new Task(shareMessage, shareSubject,
                new IResultHandler() {

                    @Override
                    public void onResult(int code, String desc) {
                        synchronized (resultEvent) {
                            resultEvent.notifyAll();
                        }
                    }
                });
        synchronized (TASKS) {
            TASKS.put(shareTask.hashCode(), shareTask);
        }
        Intent activityIntent = new Intent(context,
                ShareBroadcastActivity.class);
        // Needed because context need not be an Activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra(PARAM_REFERENCE_SESSION_TASK,
                shareTask.hashCode());

        boolean activityStarted = false;
        context.startActivity(activityIntent);
        // If setStatus runs before this wait begins, its notify is missed and the wait runs the
        // full timeout, but the status check afterwards still sees it. An ERROR or COMPLETE (the
        // chooser already answered) status ends the wait early and skips the result wait.
        synchronized (shareTask) {
            try {
                shareTask.wait(ACTIVITY_START_TIMEOUT);
                activityStarted = shareTask.getStatus() == Task.Status.STARTED;
            } catch (InterruptedException e) {
            }
        }

        if (activityStarted) {
            synchronized (resultEvent) {
                try {
                    // Woken only by the handler's onResult, which quit() calls after setting
                    // COMPLETE, or by an interrupt.
                    if (shareTask.getStatus() == Task.Status.STARTED) {
                        resultEvent.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached on every path, including timeout and error, so no finished task stays in the
        // map.
        synchronized (TASKS) {
            TASKS.remove(shareTask.hashCode());
        }
    }

    private String mShareMessage;
    private String mShareSubject;
    private Task mTask;
    private IResultHandler mResultHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields key 0, which normally matches no task. The fields then stay null,
        // no status is set and the activity finishes.
        int taskKey = getIntent().getIntExtra(
                PARAM_REFERENCE_SESSION_TASK, 0);
        synchronized (TASKS) {
            if (mTask == null) {
                mTask = TASKS.get(taskKey);
            }
        }
        if (mTask != null) {
            mShareMessage = mTask.getShareMessage();
            mShareSubject = mTask.getShareSubject();
            mResultHandler = mTask.getResultHandler();
        }
        if (mShareMessage != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mShareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
            Intent starterIntent = Intent.createChooser(shareIntent,
                    getText(R.string.share_live_streaming_title));
            startActivityForResult(starterIntent, SHARE_REQUEST_CODE);
            // STARTED is set only after the chooser was requested, so show() waits for a result
            // only when one can arrive.
            mTask.setStatus(Task.Status.STARTED);
        } else {
            if (mTask != null) {
                // The task was found but has no message: ERROR wakes show() at once instead of
                // after the timeout.
                mTask.setStatus(Task.Status.ERROR);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any chooser result, whatever its resultCode, is reported as 0 with an empty description.
        if (requestCode == SHARE_REQUEST_CODE) {
            quit(0, "");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before the chooser answered: show() is released all the same. A configuration
        // change leaves the task to the new instance.
        if (mTask != null && mTask.getStatus() == Task.Status.STARTED && !isChangingConfigurations()) {
            quit(0, "");
        }
    }

    /**
     * Sets COMPLETE and releases the waiting show() call, then closes. It can be reached from the
     * back key, the chooser result and destroy.
     */
    private void quit(int result, String description) {
        if (mTask != null) {
            mTask.setStatus(Task.Status.COMPLETE);
        }
        if (mResultHandler != null) {
            mResultHandler.onResult(result, description);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes the activity; quit still has to run so the blocked show() call is
        // released.
        quit(0, "");
    }
}
