package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple data holder for broadcast stream details
 */
public class StreamParameters implements Parcelable {

    /**
     * Mandatory creator for supporting Parcelable
     */
    public static final Creator<StreamParameters> CREATOR = new Creator<StreamParameters>() {

        @Override
        public StreamParameters createFromParcel(Parcel source) {
            return new StreamParameters(source);
        }

        @Override
        public StreamParameters[] newArray(int size) {
            return new StreamParameters[size];
        }
    };

    /** the version of the parcelization implementation */
    public static final int VERSION = 2;

    private String mTitle;
    private String mCategory;
    private boolean mIsPrivate;

    @Override
    public int describeContents() {
        return 0;
    }

    protected StreamParameters(Parcel source) {
        // The version is read first, and each later field is read only if the writer's version
        // includes it. A version 1 parcel therefore still reads, with mIsPrivate left false.
        int version = source.readInt();
        if (version >= 1) {
            this.mTitle = source.readString();
            this.mCategory = source.readString();
        }
        if (version >= 2) {
            // Any non-zero value reads as true, matching the 1/0 written below.
            mIsPrivate = source.readInt() == 0 ? false : true;
        }
    }

    public StreamParameters(String title, String category) {
        this.mTitle = title;
        this.mCategory = category;
    }

    /**
     * Uses empty strings rather than null for title and category, and leaves mIsPrivate false.
     */
    public StreamParameters() {
        this.mTitle = "";
        this.mCategory = "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. When adding a
        // field, raise VERSION and guard its read with the new version number.
        dest.writeInt(VERSION);
        dest.writeString(mTitle);
        dest.writeString(mCategory);
        dest.writeInt(mIsPrivate ? 1 : 0);
    }

    /**
     * Get the title to use for the broadcast
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set the title to use for the broadcast
     */
    public void setTitle(String value) {
        mTitle = value;
    }

    /**
     * Get the category of this broadcast
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Set the category of the broadcast
     */
    public void setCategory(String value) {
        mCategory = value;
    }

    /**
     * Check if this broadcast is private
     */
    public boolean isPrivate() {
        return mIsPrivate;
    }

    /**
     * Set if this broadcast is private or not
     */
    public void setPrivate(boolean isPrivate) {
        this.mIsPrivate = isPrivate;
    }

}
