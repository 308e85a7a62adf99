/*
 * Shows a URL in a WebView activity and blocks the calling thread until the page flow ends,
 * returning a Task.Status. show() cancels any pending tasks, registers a new Task in the static
 * TASKS map under its hash code, and starts the activity with that key as an extra. onCreate looks
 * the task up, marks it STARTED and loads the page. The caller waits first on the Task monitor,
 * which setStatus notifies, and then on a private event object that the task's result handler
 * notifies when quit() runs. Back press, a page load error and cancel() each set a status before
 * calling quit(), so the woken caller reads the final status.
 */
package com.velnenor.screenrecording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity which will present a web dialog, e.g. for login.
 * 
 * The purpose of this class is present a web dialog, wait for the
 * user to complete some action within the dialog, and the report back to
 * the caller when that action is completed. The existence of this activity
 * is known mainly to the caller that started it and the caller has a
 * handle on a Task object which is used to communicate with this activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

    private static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String PARAM_REFERENCE_SESSION_TASK = "_RefSessionTask";

    private WebView mWebview;
    private String mUrl;
    /**
     * The task found in TASKS for this activity's intent; stays null if the extra is missing or
     * its key is not registered.
     */
    private Task mTask;
    /**
     * Taken from the task; quit() calls it to wake the thread blocked in show().
     */
    private IResultHandler mResultHandler;

    /**
     * Pending web tasks, keyed by the hash code of the task.
     */
    @SuppressWarnings("serial")
    public static HashMap<Integer, Task> TASKS = new HashMap<Integer, Task>();

    /**
     * Starts the activity {@link WebViewActivity} and waits until the
     * web operation has completed.
     * @param context caller's context.
     * @param url the page to show.
     * @return the current status of this operation.
     */
    public static Task.Status show(Context context, String url) {
        // Monitor for the second wait: the result handler below notifies it, so show() returns
        // once quit() has run.
        final Object resultEvent = new Object();
        synchronized (TASKS) {
            // Iterates over a copy so entries can be removed from TASKS inside the loop without a
            // ConcurrentModificationException; each older task is cancelled, which sets CANCELLED
            // and closes its activity if one is running.
            for (Map.Entry<Integer, Task> entry : new HashMap<Integer, Task>(TASKS).entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    entry.getValue().cancel();
                    TASKS.remove(entry.getKey());
                }
            }
        }
        final Task webViewTask =
                new Task(url, new WebViewActivity.IResultHandler() {
                    @Override
                    public void onResult(int code, String desc) {
                        synchronized (resultEvent) {
                            resultEvent.notifyAll();
                        }
                    }
                });

        synchronized (TASKS) {
            // The hash code is the only link between this thread and the activity; onCreate reads
            // it back from the intent extra to find this task.
            TASKS.put(webViewTask.hashCode(), webViewTask);
        }

        Intent activityIntent = new Intent(
                context, WebViewActivity.class);
        // NEW_TASK is needed because the context passed in need not be an Activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra(
                PARAM_REFERENCE_SESSION_TASK, webViewTask.hashCode());
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(activityIntent);
        // wait for task to switch from NONE status to other status
        Task.Status finalStatus = Task.Status.NONE;
        // Waits up to ACTIVITY_START_TIMEOUT (10000 ms) for onCreate to move the status off NONE,
        // since setStatus notifies this monitor. If the activity never starts, the status stays
        // NONE and show() returns NONE after unregistering the task.
        synchronized (webViewTask) {
            try {
                webViewTask.wait(ACTIVITY_START_TIMEOUT);
                finalStatus = webViewTask.getStatus();
            } catch (InterruptedException e) {
                finalStatus = webViewTask.getStatus();
            } finally {
                finalStatus = webViewTask.getStatus();
            }
        }

        // Only a STARTED page needs the second wait; ERROR set in onCreate returns straight away.
        if (finalStatus == Task.Status.STARTED) {
            synchronized (resultEvent) {
                try {
                    // Re-checked under the event lock. Every path that ends the page sets the
                    // status before calling the handler, so a changed status means the notify has
                    // already happened and waiting would never return. If the status is still
                    // STARTED, the handler's notifyAll needs this lock and cannot run until wait()
                    // releases it.
                    if (webViewTask.getStatus() == Task.Status.STARTED) {
                        resultEvent.wait();
                    }
                    finalStatus = webViewTask.getStatus();
                } catch (InterruptedException e) {
                    finalStatus = webViewTask.getStatus();
                } finally {
                    finalStatus = webViewTask.getStatus();
                }
            }//synchronized
        }
        // The task is unregistered on every outcome, including timeout, so TASKS holds only tasks
        // whose callers are still waiting.
        synchronized (TASKS) {
            TASKS.remove(webViewTask.hashCode());
        }

        // Example: the user presses Back, so onBackPressed sets COMPLETE and quit() fires the
        // handler; show() wakes and returns COMPLETE.
        return finalStatus;
    }

    public interface IResultHandler {
        public abstract void onResult(int code, String desc);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume and onPause call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        setContentView(R.layout.webview_layout);
        // remove all cash cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears all cookies so the page starts with no stored session.
        cookieManager.removeAllCookie();

        if (!getIntent().hasExtra(
                WebViewActivity.PARAM_REFERENCE_SESSION_TASK)) {
            Log.e(TAG, "Invalid intent.");
            finish();
        }

        // Defaults to 0 when the extra is absent. finish() above does not end this method, so
        // execution continues to this lookup.
        int authTaskRef = getIntent().getIntExtra(
                WebViewActivity.PARAM_REFERENCE_SESSION_TASK, 0);

        synchronized (TASKS) {
            if (mTask == null) {
                mTask = TASKS.get(authTaskRef);
            }
        }

        if (mTask != null) {
            mUrl = mTask.getUrl();
            mResultHandler = mTask.getResultHandler();
            // Lets cancel(), called from a later show(), close this activity through quit().
            mTask.setRunningActivity(this);
        }

        if (mUrl != null) {
            mWebview = ((WebView) findViewById(R.id.login_web_view));
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.setVisibility(View.VISIBLE);

            mWebview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    mWebview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onReceivedError(WebView view,
                        int errorCode, String description,
                        String failingUrl) {
                    // An error hides the page, records ERROR, and then notifies the waiting caller
                    // with code -1 and the WebView's description.
                    mWebview.setVisibility(View.INVISIBLE);
                    mTask.setStatus(Task.Status.ERROR);
                    quit(-1, description);
                }
            });
            // STARTED is set before loading so the thread in show() leaves its first wait and
            // starts waiting for the result.
            mTask.setStatus(Task.Status.STARTED);
            mWebview.loadUrl(mUrl);
        } else {
            if (mTask != null) {
                // Without a URL there is nothing to show; ERROR wakes show(), which then skips the
                // result wait.
                mTask.setStatus(Task.Status.ERROR);
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    private void quit(int result, String description) {
        // The handler wakes the thread waiting in show(); whoever calls quit() must already have
        // set the status.
        if (mResultHandler != null) {
            mResultHandler.onResult(result, description);
        }
        finish();
    }

    /**
     * Milliseconds that show() waits for the activity to report STARTED or ERROR.
     */
    private static final long ACTIVITY_START_TIMEOUT = 10000;
    /**
     * Handles (internally) all the messages that are required to be shared
     * between the time a the caller initiates a web operation request and the
     * point at which the caller is notified with the status of the operation
     * requested
     */
    public static class Task {

        /**
         * Enumeration to help us track the current status of this web request.
         */
        public enum Status {
           NONE,
           STARTED,
           COMPLETE,
           ERROR,
           CANCELLED
       }
        /**
         * Starts at NONE; if the status is still NONE after the timeout, show() treats the
         * activity as never started.
         */
        private Status mStatus = Status.NONE;
        private WebViewActivity mRunningActivity;

        private IResultHandler mResultHandler;
        private String mUrl;

        Task(String url, IResultHandler resultHandler) {
            this.mUrl = url;
            this.mResultHandler = resultHandler;
        }

        public IResultHandler getResultHandler() {
            return mResultHandler;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * Specifies the current status of this web request.
         * 
         * @param newStatus
         *            the status to set.
         */
        public void setStatus(Status newStatus) {
            // notifyAll wakes the thread in show() that is blocked on this task's monitor.
            synchronized (this) {
                this.mStatus = newStatus;
                notifyAll();
            }
        }

        /**
         * Retrieves the current status of this web request.
         * 
         * @return the current status.
         */
        public Status getStatus() {
            synchronized (this) {
                return mStatus;
            }
        }

        public void setRunningActivity(WebViewActivity activity) {
            mRunningActivity = activity;
        }

        /**
         * The status is set first and quit() is called after, so the waiting caller sees CANCELLED
         * when the handler wakes it. Without a running activity, only the status changes.
         */
        public void cancel() {
            setStatus(Status.CANCELLED);
            if (mRunningActivity != null) {
                mRunningActivity.quit(Activity.RESULT_CANCELED, "");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // COMPLETE is recorded before quit() so show() returns COMPLETE, while the code passed to
        // the handler is RESULT_CANCELED.
        mTask.setStatus(Task.Status.COMPLETE);
        quit(Activity.RESULT_CANCELED, "");
    }
}
