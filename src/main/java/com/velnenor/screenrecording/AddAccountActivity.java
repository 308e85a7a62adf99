/*
 * Opens a dialog activity where the user picks Twitch or YouTube, while show() blocks its caller
 * until the dialog ends. show registers a Task in the static sTasks map under its hash code,
 * passes that key in the intent, and waits up to ACTIVITY_START_TIMEOUT for the task's status to
 * change. If the status is STARTED it then waits on resultEvent until the result handler fires.
 * onCreate looks up the Task and marks it STARTED or ERROR, and quit marks it COMPLETE and calls
 * the handler that wakes show. Listener callbacks run before quit, so they finish before show
 * returns.
 */
package com.velnenor.screenrecording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.screenrecording.ScreenRecorder.StreamingType;

import java.util.HashMap;

/**
 * Activity for showing the Add Account dialog.
 *
 */
public class AddAccountActivity extends Activity {
    private static final String TAG = "AddAccountActivity";
    private static final int SHARE_REQUEST_CODE = 0x1920;
    // Time we should wait for the activity to start after we call startActivity(),
    // (measured in milliseconds)
    private static final long ACTIVITY_START_TIMEOUT = 10000;
    private static final String PARAM_REFERENCE_SESSION_TASK = "_RefSessionTask";

    /**
     * Shared between the thread in show and the activity, so every access is synchronized on the
     * map itself.
     */
    private static HashMap<Integer, Task> sTasks = new HashMap<Integer, Task>();

    private IAddAccountViewListener mListener;
    private IResultHandler mResultHandler;
    private TextView mDisclaimerText;
    private Task mTask;
    public static void show(Context context, IAddAccountViewListener listener) {
        // A separate monitor for the final wait, notified by the result handler that quit calls.
        final Object resultEvent = new Object();

        Task accountTask = new Task(listener, new IResultHandler() {

            @Override
            public void onResult(int result, String message) {
                synchronized(resultEvent) {
                    resultEvent.notifyAll();
                }
            }

        });
        synchronized (sTasks) {
            // Keyed by hashCode, the same int passed in the intent for onCreate to look up.
            sTasks.put(accountTask.hashCode(), accountTask);
        }
        Intent activityIntent = new Intent(context,
                                           AddAccountActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra(PARAM_REFERENCE_SESSION_TASK, accountTask.hashCode());
        context.startActivity(activityIntent);

        // Task.setStatus calls notifyAll, so this wait ends when onCreate sets STARTED or ERROR,
        // or after 10 seconds.
        synchronized(accountTask) {
            try {
                accountTask.wait(ACTIVITY_START_TIMEOUT);
            } catch (InterruptedException e) {
                // Ignore result and continue with processing
            }
        }
        synchronized(resultEvent) {
            // Only a STARTED task waits further, and this wait has no timeout; ERROR, COMPLETE, or
            // a NONE still left after the timeout, returns at once.
            if (accountTask.getStatus() == Task.Status.STARTED) {
                try {
                    resultEvent.wait();
                } catch (InterruptedException e) {
                    // Ignore result and continue with processing
                }
            }
        }
        synchronized (sTasks) {
            // The entry is removed whatever the outcome, so an activity created later with this
            // key finds no task.
            sTasks.remove(accountTask.hashCode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra or an unknown key leaves mTask null. Then no layout is set, no status
        // changes and the activity finishes.
        int taskKey = getIntent().getIntExtra(PARAM_REFERENCE_SESSION_TASK, 0);
        synchronized (sTasks) {
            if (mTask == null) {
                mTask = sTasks.get(taskKey);
            }
        }

        if (mTask != null) {
            mListener = mTask.getListener();
            mResultHandler = mTask.getResultHandler();
        }


        if(mListener != null) {
            setContentView(R.layout.add_account_dialog_layout);
            initControls();
            // STARTED wakes show from its first wait and moves it on to waiting for quit.
            mTask.setStatus(Task.Status.STARTED);
        } else {
            if (mTask != null) {
               mTask.setStatus(Task.Status.ERROR);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed without a pick or back, as by a touch outside the dialog: show() is released all
        // the same. A configuration change leaves the task to the new instance.
        if (mTask != null && mTask.getStatus() == Task.Status.STARTED && !isChangingConfigurations()) {
            quit(0, "");
        }
    }

    /**
     * COMPLETE is set before the result handler is notified, so show() either sees it before its
     * wait on resultEvent or is woken from that wait by the notification.
     */
    private void quit(int result, String errMessage) {
        if (mTask != null) {
            mTask.setStatus(Task.Status.COMPLETE);
        }

        if (mResultHandler != null) {
            mResultHandler.onResult(result, errMessage);
        }

        finish();
    }

    // This method is called when back is pressed
    @Override
    public void onBackPressed() {
        // The activity is finished by the superclass, then onCancel and quit run; when onDestroy
        // follows, it sees COMPLETE and does not call quit a second time.
        super.onBackPressed();
        if (mListener != null) {
            mListener.onCancel();
        }
        quit(0, "");
    }

    private void initControls() {
        Button buttonTwitch = (Button)findViewById(R.id.add_account_button_twitch);
        buttonTwitch.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener gets the chosen type before quit releases show.
                if (mListener != null) {
                    mListener.onAddAccountInvoked(StreamingType.TWITCH);
                }
                quit(0, "");
            }

        });

        Button buttonYoutube = (Button)findViewById(R.id.add_account_button_youtube);
        buttonYoutube.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddAccountInvoked(StreamingType.YOUTUBE);
                }
                quit(0, "");
            }

        });

        mDisclaimerText = (TextView)findViewById(R.id.youtube_disclaimer);
        // LinkMovementMethod makes links in the disclaimer text clickable.
        mDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shared between the waiting thread in show and the activity. Status access is synchronized on
     * the Task, which is the monitor show waits on first.
     */
    public static class Task {
        public enum Status {
            NONE,
            STARTED,
            COMPLETE,
            ERROR
        }

        private IAddAccountViewListener mListener;
        private IResultHandler mResultHandler;
        private Status mStatus = Status.NONE;

        Task(IAddAccountViewListener listener, IResultHandler resultHandler) {
            mListener = listener;
            mResultHandler = resultHandler;
        }

        public IResultHandler getResultHandler() {
            return mResultHandler;
        }

        public IAddAccountViewListener getListener() {
            return mListener;
        }

        public synchronized void setStatus(Status newStatus) {
            mStatus = newStatus;
            // notifyAll wakes show from its timed wait on this Task.
            notifyAll();
        }

        public synchronized Status getStatus() {
            return mStatus;
        }
    }

    public static interface IResultHandler {
        public void onResult(int result, String message);
    }

    public static interface IAddAccountViewListener {
        public void onAddAccountInvoked(StreamingType type);
        public void onCancel();
    }

}
