/*
 * Runs the OAuth2 authorization-code sign-in inside a WebView for an AuthorizationTask looked up
 * in AuthorizationTask.TASKS by the integer intent extra. The task supplies the Oauth2Manager and
 * the result handler. Page starts are watched for the manager's redirect URI, and the first
 * matching URL goes to a background ProcessToken, which exchanges the code for a token stored
 * through the manager. The result handler hears at most one outcome, guarded by mIsResultHandled.
 * Back, destroy and page-load errors report cancellation or a connection error. Task status moves
 * to STARTED before loading, COMPLETE after processing, or ERROR when no manager is available, and
 * each change wakes waiting threads.
 */
package com.velnenor.livestreamer.oauth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.R;

/**
 * An Activity for managing the receipt (and processing) of a callback redirection following a call to
 * retrieve an implicit token (access token).
 */
@SuppressLint("SetJavaScriptEnabled")
public class OAuth2ImplicitTokenActivity extends Activity {

    private static final String TAG = "OAuth2TokenActivity";
    private static final boolean LOGS_ENABLED = false;

    /**
     * Use imposed constant allowing to pass a task ref (from which an
     * Oauth2Manager can be obtained)
     */
    public static final String PARAM_REFERENCE_SESSION_TASK = "_RefSessionTask";
    private AuthorizationTask mAuthTask;

    private Oauth2Manager mOauth2Mgr;

    private WebView webview;

    private volatile boolean mIsResultHandled = false;

    private AuthorizationTask.IOauth2ResultHandler mResultHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CookieSyncManager instance must exist before onResume and onPause call getInstance
        // to start and stop syncing.
        CookieSyncManager.createInstance(this);
        setContentView(R.layout.auth_activity_layout);

        // Clear the cookie manager
        CookieManager.getInstance().removeAllCookie();

        if (!getIntent().hasExtra(PARAM_REFERENCE_SESSION_TASK)) {
            // fail
            finish();
        }

        // A missing extra gives key 0; if TASKS holds nothing under the key, mAuthTask, mOauth2Mgr
        // and mResultHandler all stay null.
        int authTaskRef = getIntent().getIntExtra(PARAM_REFERENCE_SESSION_TASK, 0);

        if (mAuthTask == null) {
            mAuthTask = AuthorizationTask.TASKS.get(authTaskRef);
        }

        if (mAuthTask != null) {
            mOauth2Mgr = mAuthTask.getOauth2Manager();
            mResultHandler = mAuthTask.getResultHandler();
        }

        if (mOauth2Mgr != null) {

            // Retrieve our web view
            webview = (WebView) findViewById(R.id.login_web_view);

            // Set JavaScript Enabled to true
            WebSettings webSettings = webview.getSettings();
            if (webSettings != null) {
                webSettings.setJavaScriptEnabled(true);
            }
            webview.setVisibility(View.VISIBLE);

            // session invalidation
            CookieManager cookieMgr = CookieManager.getInstance();
            // Together with the earlier removeAllCookie, this makes the sign-in page open without
            // a prior web session.
            cookieMgr.removeSessionCookie();

            //
            // Start the authorization
            //
            String authorizationUrl = mOauth2Mgr.getAuthorizationUrl();

            // Set when the first page start on the redirect URI launches ProcessToken. Later page
            // starts on the redirect URI then launch no further token processing.
            handled = false;
            // Wait for the Auth Process to reach a certain URL (i.e Success or
            // Cancel)
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Do nothing here
                }

                // Any page start on the redirect URI hides the view; handled lets only the first
                // one launch ProcessToken, so a repeated redirect load does not exchange the code
                // twice.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                    // A redirect URI is expected so here we should intercept
                    // that.
                    if (url.startsWith(mOauth2Mgr.getRedirectUri())) {
                        webview.setVisibility(View.INVISIBLE);

                        if (!handled) {
                            handled = true;
                            // Extract the info. and move on.
                            new ProcessToken(url, mOauth2Mgr).execute();
                        }
                    } else {
                        webview.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {

                    // Errors while loading the redirect URI are ignored because that URL is
                    // processed by onPageStarted; only other failures end the activity with
                    // CONNECTION_ERROR.
                    if (!failingUrl.startsWith(mOauth2Mgr.getRedirectUri())) {
                        webview.setVisibility(View.INVISIBLE);
                        quit(LiveStreamerResult.CONNECTION_ERROR, description);
                    }
                }

            });

            // Set before loadUrl so threads waiting on the task see the start before any redirect
            // is handled.
            mAuthTask.setStatus(AuthorizationTask.Status.STARTED);

            webview.loadUrl(authorizationUrl);
        } else {
            if (mAuthTask != null) {
                mAuthTask.setStatus(AuthorizationTask.Status.ERROR);
            }
        }
    }

    boolean handled = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always reports cancellation, but notifyResultHandler drops it when a result was already
        // sent. For example, SUCCESS from ProcessToken, then finish, then onDestroy leaves the
        // handler with SUCCESS only.
        quit(LiveStreamerResult.AUTHORIZATION_CANCELLED, "");

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void quit(int result, String description) {
        notifyResultHandler(result, description);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        quit(LiveStreamerResult.AUTHORIZATION_CANCELLED, "");
    }

    private void notifyResultHandler(int code, String desc) {
        // Called from both the UI thread and ProcessToken's worker thread; the volatile flag lets
        // the first caller win.
        if ((!mIsResultHandled) && (mResultHandler != null)) {
            mIsResultHandled = true;
            mResultHandler.onResult(code, desc);
        }
    }

    /**
     * Asynchronous callback for retrieving an actual token.
     */
    @SuppressWarnings("synthetic-access")
    private class ProcessToken extends AsyncTask<Uri, Void, Void> {

        boolean startActivity = false;
        String url;

        public ProcessToken(String url, Oauth2Manager oAuth2Helper) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            if (url.startsWith(mOauth2Mgr.getRedirectUri())) {

                handled = true;
                try {
                    // A URL with code= is exchanged for a token. A URL with error= goes to
                    // handleErrorRedirect instead of onResult, so the flag stays false and the
                    // later onDestroy still reports AUTHORIZATION_CANCELLED.
                    if (url.indexOf("code=") != -1) {
                        String authorizationCode = mOauth2Mgr.extractAuthCodeFromRedirectUrl(url);
                        mOauth2Mgr.retrieveAndStoreAccessToken(authorizationCode);
                        notifyResultHandler(LiveStreamerResult.SUCCESS, "");
                    } else if (url.indexOf("error=") != -1) {
                        mResultHandler.handleErrorRedirect(url);
                    }
                } catch (Exception e) {
                    notifyResultHandler(LiveStreamerResult.GENERIC_ERROR, e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Void result) {
            // COMPLETE is set after every processing run, including failed ones; the activity is
            // finished only when a task exists.
            if (mAuthTask != null) {
                mAuthTask.setStatus(AuthorizationTask.Status.COMPLETE);
                OAuth2ImplicitTokenActivity.this.finish();
            }
        }
    }

}
