package com.velnenor.livestreamer.oauth2;

import java.util.HashMap;

/**
 * This class will instantiate a task used by the OAuth2ImplicitTokenActivity and its summoning activity (the
 * one launching the web browser, that is)
 */
public class AuthorizationTask {

    /**
     * Hash map of tasks.
     */
    public static HashMap<Integer, AuthorizationTask> TASKS = new HashMap<Integer, AuthorizationTask>();

    private IOauth2ResultHandler mResultHandler = null;
    private Oauth2Manager mOauth2Manager = null;

    /** status enum */
    public enum Status {
        /** none */
        NONE,
        /** started */
        STARTED,
        /** complete */
        COMPLETE,
        /** error */
        ERROR
    }

    /**
     * The activity sets STARTED, then COMPLETE or ERROR. Any of these can come after NONE.
     */
    private Status mStatus = Status.NONE;

    /**
     * The activity looks up the task in TASKS and uses both of these objects during authorization.
     */
    public AuthorizationTask(Oauth2Manager oauth2Manager, IOauth2ResultHandler resultHandler) {
        mOauth2Manager = oauth2Manager;
        this.mResultHandler = resultHandler;
    }

    /** Handler of the result following a successful or unsuccessful authorization */
    public IOauth2ResultHandler getResultHandler() {
        return mResultHandler;
    }

    /** Oauth manager for the platform being serviced */
    public Oauth2Manager getOauth2Manager() {
        return mOauth2Manager;
    }

    /** the status of the task */
    public Status getStatus() {
        return mStatus;
    }

    /** sets the status of the task and wakes up any waiting threads */
    public void setStatus(Status newStatus) {
        // Runs under the task's monitor, so threads in wait() on this task wake and see the new
        // status. notifyAll wakes every waiter, not just one.
        synchronized (this) {
            mStatus = newStatus;
            notifyAll();
        }
    }

    /**
     * Errors and successful completion handler
     */
    public interface IOauth2ResultHandler {

        /**
         * Process the outcome of the oauth2 operation
         * @param result any non-zero value will be interpreted as an error requiring user feedback with a dialog
         * @param desc if a non-zero value was provided for result this parameter is expected to describe the error
         */
        void onResult(int result, String desc);

        /**
         * Method used by activities implementing interface to signal an error redirect.
         * @param url parameters specific to the error
         */
        void handleErrorRedirect(String url);

    }

}
