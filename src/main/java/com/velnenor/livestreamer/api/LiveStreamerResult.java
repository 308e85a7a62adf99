package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores a general error/result structure that can be returned from
 * "blocking" live streamer-calls.
 */
public class LiveStreamerResult implements Parcelable {
    
    // Default return-codes
    /**
     * Returned if the function was successfully executed. 
     */
    public static final int SUCCESS                             = 0;
    /**
     * Returned if the function failed to execute due to an unspecified error.
     */
    public static final int GENERIC_ERROR                       = 50001;
    /**
     * Returned if the function failed to execute due to a server error.
     */
    public static final int GENERIC_SERVER_ERROR                = 50002;
    /**
     * Returned if the function timed out.
     */
    public static final int ERROR_TIMEOUT                       = 50003;

    // Authentication related return-codes
    /**
     * Returned if the function failed to execute because of an unspecified 
     * authentication error.
     */
    public static final int AUTHENTICATION_ERROR                = 50004;
    /**
     * Returned if the user cancelled the authentication flow.
     */
    public static final int ERROR_CANCELED_BY_USER              = 50005;
    /**
     * Returned if the user blocked access to the account.
     */
    public static final int ERROR_ACCESS_DENIED                 = 50006;
    /**
     * Returned if some URL has no connection.
     */
    public static final int CONNECTION_ERROR                    = 50007;
    /**
     * Returned if authorization fails when canceled by user. 
     */
    public static final int AUTHORIZATION_CANCELLED             = 50008;

    // Auth-server related return-codes
    /**
     * Returned if cloud server is not enabled for live streaming.
     */
    public static final int LIVE_STREAMING_NOT_ENABLED         = 50009;
    /**
     * Returned if the access-token does not have enough permissions to
     * perform broadcast access. 
     */
    public static final int INSUFFICIENT_LIVE_PERMISSIONS     = 50010;
    /**
     * Returned if the broadcast access-request was denied or aborted by the
     * server.
     */
    public static final int BIND_BROADCAST_ERROR              = 50011;
    /**
     * Returned when changing broadcast status fails. See message for details. 
     */
    public static final int CHANGE_STATUS_ERROR               = 50012;
    /**
     * Returned if the stream is not found.
     */
    public static final int STREAM_NOT_FOUND_ERROR            = 50013;
    /**
     * Returned when broadcast start time is invalid.
     */
    public static final int INVALID_SCHEDULED_START_TIME      = 50014;
    /**
     * Returned when there is some error in streaming itself.
     */
    public static final int STREAM_ERROR                      = 50015;


    // Class internals
    public static final int VERSION = 1;

    /**
     * Codes other than SUCCESS lie in 50001 to 50015. isOK treats any value except SUCCESS as a
     * failure.
     */
    private int mCode = GENERIC_ERROR;
    private String mServerErrorDesc = "";

    /**
     * Initialise to result-code and description.
     * @param code Result code
     * @param desc Result description
     */
    public LiveStreamerResult(int code, String desc) {
        // The code is stored as given, without checking it against the constants.
        mCode = code;
        mServerErrorDesc = desc;
    }

    /**
     * Default constructor.
     * Use setCode() and setDesc() to set result code and description later.
     */
    public LiveStreamerResult() {
        // The default value would be an error, in order to enforce
        // that this object needs to be synchronized before querying.
        mCode = GENERIC_ERROR;
        mServerErrorDesc = "";
    }

    /**
     * Initialized from Parcelable.
     */
    protected LiveStreamerResult(Parcel parcel) {
        // A version below 1 leaves the GENERIC_ERROR default and the empty description from the
        // field initializers.
        int version = parcel.readInt();
        if (version >= 1) {
            mCode = parcel.readInt();
            // A null description written by writeToParcel reads back as null.
            mServerErrorDesc = parcel.readString();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(VERSION);
        dest.writeInt(mCode);
        dest.writeString(mServerErrorDesc);
    }

    public static final Parcelable.Creator<LiveStreamerResult> CREATOR = new Parcelable.Creator<LiveStreamerResult>() {
        @Override
        public LiveStreamerResult createFromParcel(Parcel source) {
            return new LiveStreamerResult(source);
        }

        @Override
        public LiveStreamerResult[] newArray(int size) {
            return new LiveStreamerResult[size];
        }
    };

    /**
     * Retrieves the current result-code.
     * @return current result code
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Retrieves the current error description.
     * @return current error description
     */
    public String getDesc() {
        return mServerErrorDesc;
    }

    /**
     * Sets the result-code.
     * @param code result code
     */
    public void setCode(int code) {
        mCode = code;
    }

    /**
     * Sets the error description.
     * @param desc error description
     */
    public void setDesc(String desc) {
        mServerErrorDesc = desc;
    }

    /**
     * Sets both the result code and error description in one call.
     * @param code
     * @param desc
     */
    public void setResult(int code, String desc) {
        mCode = code;
        mServerErrorDesc = desc;
    }

    /**
     * Sets the result-status internally to be OK/success.
     * Result-code will become 0, and description will become an empty-string.
     */
    public void setOK() {
        // The previous description is cleared too, so a reused object carries no stale error text.
        mCode = SUCCESS;
        mServerErrorDesc = "";
    }

    /**
     * Checks if the result-code is equal to value 0 (check if OK/successful).
     * @return true if result-code is OK/success otherwise false
     */
    public boolean isOK() {
        return (mCode == SUCCESS);
    }

    @Override
    public String toString() {
        // For example: {Code: 50003; Description: timeout}.
        return "{Code: " + getCode() +
                   "; Description: " + getDesc() + "}";
    }

}
