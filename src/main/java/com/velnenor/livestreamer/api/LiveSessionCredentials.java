package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds all session-credentials for initialising/re-initialising a new session.
 */
public class LiveSessionCredentials implements Parcelable {

    /**
     * Parcelable interface version.
     */
    public static final int VERSION = 3;
    
    /**
     * Strings start empty rather than null, and reset restores that. The two-argument constructor
     * and the setters store whatever is passed, including null.
     */
    private String mAccessToken     = "";
    private long   mExpiresAt       = 0;
    private String mRefreshToken    = "";
    private String mClientId        = "";
    private String mUserName        = "";
    private String mUserDisplayName = "";
    private String mUserEmail       = "";
    private String mClientSecret    = "";

    public LiveSessionCredentials() {
    }

    /**
     * Initialized Session credentials from Parcel.
     */
    protected LiveSessionCredentials(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Constructor with both clientId and clientSecret set.
     */
    public LiveSessionCredentials(String clientId, String clientSecret) {
        // Every other field keeps its empty default.
        mClientId     = clientId;
        mClientSecret = clientSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format, and readFromParcel must mirror it exactly.
        dest.writeInt(VERSION);
        dest.writeString(mAccessToken);
        dest.writeLong(mExpiresAt);
        dest.writeString(mRefreshToken);
        dest.writeString(mClientId);
        dest.writeString(mUserName);
        dest.writeString(mUserDisplayName);
        dest.writeString(mUserEmail);
        dest.writeString(mClientSecret);
    }

    public void readFromParcel(Parcel source) {
        // Each version appends to the previous one. Version 1 carries the token fields and the
        // client id, version 2 adds the three user fields, and version 3 adds the client secret.
        // Fields a lower version lacks keep their current value, e.g. a version 2 parcel leaves
        // mClientSecret at its empty default in a new instance.
        int version = source.readInt();
        if (version >= 1) {
            // A null string written by writeToParcel reads back as null, not as an empty string.
            mAccessToken    = source.readString();
            mExpiresAt      = source.readLong();
            mRefreshToken   = source.readString();
            mClientId       = source.readString();
        }
        if (version >= 2) {
            mUserName        = source.readString();
            mUserDisplayName = source.readString();
            mUserEmail       = source.readString();
        }
        if (version >= 3) {
            mClientSecret   = source.readString();
        }
    }

    public static final Parcelable.Creator<LiveSessionCredentials> CREATOR
            = new Parcelable.Creator<LiveSessionCredentials>() {
        @Override
        public LiveSessionCredentials createFromParcel(Parcel source) {
            return new LiveSessionCredentials(source);
        }

        @Override
        public LiveSessionCredentials[] newArray(int size) {
            return new LiveSessionCredentials[size];
        }
    };

    /**
     * Sets the access-token (retrieved when authenticating with the cloud-server).
     *
     * @param accessToken
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Retrieves the access-token.
     *
     * @return current access-token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Sets the time when the access-token will expire (retrieved when authenticating with the cloud-server).
     *
     * @param ms Epoch time in milliseconds
     */
    public void setExpiresAt(long ms) {
        mExpiresAt = ms;
    }

    /**
     * Retrieves the expiration-date for the access-token. This value is an
     * EPOCH time in milliseconds.
     * 
     * @return Expiration-date (in milliseconds, EPOCH time)
     */
    public long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Sets the refresh-token (retrieved when authenticating with the cloud-server).
     * 
     * @param refreshToken
     */
    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Retrieves the refresh-token.
     * 
     * @return current refresh-token
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Sets the client (associated with these credentials).
     * 
     * @param clientId
     */
    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    /**
     * Retrieves the client-id (associated with these credentials).
     * 
     * @return current client-id
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * Sets the user's unique login name.
     * 
     * @param userName
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Retrieves the user's unique login name.
     * 
     * @return username
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Sets the user's friendly display.
     * 
     * @param userDisplayName
     */
    public void setUserDisplayName(String userDisplayName) {
        mUserDisplayName = userDisplayName;
    }

    /**
     * Retrieves the user's friendly display.
     * 
     * @return User's friendly name
     */
    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    /**
     * Sets the user's email.
     * 
     * @param userEmail the user's email 
     */
    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    /**
     * Retrieves the user's email.
     * 
     * @return User's email
     */
    public String getUserEmail() {
        return mUserEmail;
    }

    /**
     * Sets the client's secret.
     * 
     * @param clientSecret 
     */
    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    /**
     * Retrieves the client's secret.
     * 
     * @return client secret
     */
    public String getClientSecret() {
        return mClientSecret;
    }

    /**
     * Clears all settings (strings set to empty-strings, expiration to 0).
     */
    public void reset() {
        // Empty strings rather than null, so the getters do not return null right after reset.
        mAccessToken        = "";
        mExpiresAt          = 0;
        mRefreshToken       = "";
        mClientId           = "";
        mUserName           = "";
        mUserDisplayName    = "";
        mUserEmail          = "";
        mClientSecret       = "";
    }

    // Clones content via serializing and de-serializing
    @Override
    public LiveSessionCredentials clone() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LiveSessionCredentials copy = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Copies content from another LiveSessionCredential-instance.
     *
     * @param sessionCredsFrom
     */
    public void copyFrom(LiveSessionCredentials sessionCredsFrom) {
        // Every field is copied, including the client secret. A null argument throws
        // NullPointerException.
        mAccessToken        = sessionCredsFrom.getAccessToken();
        mExpiresAt          = sessionCredsFrom.getExpiresAt();
        mRefreshToken       = sessionCredsFrom.getRefreshToken();
        mClientId           = sessionCredsFrom.getClientId();
        mUserName           = sessionCredsFrom.getUserName();
        mUserDisplayName    = sessionCredsFrom.getUserDisplayName();
        mUserEmail          = sessionCredsFrom.getUserEmail();
        mClientSecret       = sessionCredsFrom.getClientSecret();
    }
}
