package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores information about a live-session.
 */
public class LiveStreamInfo implements Parcelable {

    /**
     * Parcelable interface version.
     */
    public static final int VERSION = 3;

    /**
     * No field initializers exist here. Fields left unset by the Parcel constructor stay null, and
     * isValid treats a null name or URL as invalid.
     */
    private String mRtmpName;
    private String mRtmpUrl;
    private String mTitle;
    private String mShareUrl;
    private String mShareTitle;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Initialised from Parcelable.
     */
    protected LiveStreamInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Initializes the stream-info structure with the provided values.
     *
     * @param rtmpName
     * @param rtmpUrl
     */
    public LiveStreamInfo(String rtmpName, String rtmpUrl) {
        mRtmpName = rtmpName;
        mRtmpUrl = rtmpUrl;
        // The optional fields start empty rather than null.
        mTitle = "";
        mShareUrl = "";
        mShareTitle = "";
    }

    /**
     * Initializes the stream-info structure with empty values.
     */
    public LiveStreamInfo() {
        mRtmpName = "";
        mRtmpUrl = "";
        mTitle = "";
        mShareUrl = "";
        mShareTitle = "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in version order. New ones must be appended and VERSION raised, so
        // that older readers stop before them.
        dest.writeInt(VERSION);
        dest.writeString(mRtmpName);
        dest.writeString(mRtmpUrl);
        dest.writeString(mTitle);
        dest.writeString(mShareUrl);
        dest.writeString(mShareTitle);
    }

    public void readFromParcel(Parcel source) {
        // Version 1 carries the name and URL, version 2 adds the title, and version 3 adds the
        // share URL and share title. Through the Parcel constructor, any field a lower version
        // lacks stays null.
        int ver = source.readInt();
        if (ver >= 1) {
            mRtmpName = source.readString();
            mRtmpUrl = source.readString();
        }
        if (ver >= 2) {
            mTitle = source.readString();
        }
        if (ver >= 3) {
            mShareUrl = source.readString();
            mShareTitle = source.readString();
        }
    }

    public static final Parcelable.Creator<LiveStreamInfo> CREATOR = new Parcelable.Creator<LiveStreamInfo>() {
        @Override
        public LiveStreamInfo createFromParcel(Parcel source) {
            return new LiveStreamInfo(source);
        }

        @Override
        public LiveStreamInfo[] newArray(int size) {
            return new LiveStreamInfo[size];
        }

    };

    /**
     * Gets the stream-name.
     *
     * @return rtmp stream name
     */
    public String getRtmpName() {
        return mRtmpName;
    }

    /**
     * Sets the stream-name.
     *
     * @param value rtmp stream name
     */
    public void setRtmpName(String value) {
        mRtmpName = value;
    }

    /**
     * Gets the rtmp-URL.
     *
     * @return rtmp URL
     */
    public String getRtmpUrl() {
        return mRtmpUrl;
    }

    /**
     * Sets the rtmp-URL.
     *
     * @param value rtmp URL
     */
    public void setRtmpUrl(String value) {
        mRtmpUrl = value;
    }

    /**
     * Validates the stream-info structure, by making sure that both values are
     * not null/empty (doesn't check the contents however).
     *
     * @return true if both the rtmp name and url are not null/empty
     */
    public boolean isValid() {
        // Only the name and URL are required, and the title and share fields may be empty. For
        // example, name "abc" with an empty URL is invalid.
        if (null != mRtmpName && !mRtmpName.isEmpty()
                && null != mRtmpUrl && !mRtmpUrl.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Sets the broadcast title.
     *
     * @param title the title of the upcoming broadcast
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Gets the broadcast title.
     *
     * @return title of the upcoming broadcast
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets all values to empty-strings.
     */
    public void reset() {
        // Empty strings rather than null, so isValid returns false afterwards.
        mRtmpName = "";
        mRtmpUrl = "";
        mTitle = "";
        mShareUrl = "";
        mShareTitle = "";
    }

    /**
     * Sets the broadcast share link.
     *
     * @param bcastShareUrl the URL to where stream can be watched
     */
    public void setShareUrl(String bcastShareUrl) {
        mShareUrl = bcastShareUrl;
    }

    /**
     * Gets the broadcast share link.
     *
     * @return URL to where stream can be watched
     */
    public String getShareUrl() {
        return mShareUrl;
    }

    /**
     * Sets the title that should be used when promoting the broadcast on
     * social media.
     *
     * @param bcastShareTitle
     */
    public void setShareTitle(String bcastShareTitle) {
        mShareTitle = bcastShareTitle;
    }

    /**
     * Gets the title that will be used when promoting the broadcast on
     * social media.
     *
     * @return social media promotion title
     */
    public String getShareTitle() {
        return mShareTitle;
    }
}
