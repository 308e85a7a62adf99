package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores all camera/video settings for initialising a new live streamer-session.
 */
public class LiveVideoSettings implements Parcelable {

    /**
     * Parcelable interface version.
     */
    public static final int VERSION = 1;

    /**
     * This is the only type constant defined here. setType stores any int, not just TYPE_H264.
     */
    public static final int TYPE_H264 = 1;

    private int mType;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mFrameRate;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Initialized from Parcelable.
     */
    protected LiveVideoSettings(Parcel parcel) {
        // Fields are read in the order writeToParcel writes them. A version below 1 leaves every
        // field at zero.
        int version = parcel.readInt();
        if (version >= 1) {
            mType = parcel.readInt();
            mWidth = parcel.readInt();
            mHeight = parcel.readInt();
            mBitrate = parcel.readInt();
            mFrameRate = parcel.readInt();
        }
    }

    /**
     * Initializes all camera/video settings.
     *
     * @param type the type for the live video settings
     * @param width video width
     * @param height video height
     * @param bitrate maximum allowed bitrate for the encoder
     * @param frameRate maximum allowed framerate for the encoder
     */
    public LiveVideoSettings(int type, int width, int height, int bitrate, int frameRate) {
        // Nothing is validated, and no code here holds the encoder to the bitrate or frame rate.
        mType = type;
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mFrameRate = frameRate;
    }

    /**
     * Default constructor.
     *
     * Initializes the camera/video settings with default values, that should work on
     * most devices.
     * <ul>
     *  <li><b>type:</b> TYPE_H264</li>
     *  <li><b>width:</b> 1280 (720p)</li>
     *  <li><b>height:</b> 720 (720p)</li>
     *  <li><b>bitrate:</b> 2000000 (2 Mbps)</li>
     *  <li><b>frameRate:</b> 30 (fps)</li>
     * </ul>
     */
    public LiveVideoSettings() {
        mType = TYPE_H264;
        // 1280 by 720 is a 16:9 frame of 921600 pixels.
        mWidth = 1280;
        mHeight = 720;
        // At 30 fps, 2000000 bps averages about 66666 bits per frame.
        mBitrate = 2000000;
        mFrameRate = 30;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. Append new fields and raise VERSION.
        dest.writeInt(VERSION);
        dest.writeInt(mType);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBitrate);
        dest.writeInt(mFrameRate);
    }

    public static final Parcelable.Creator<LiveVideoSettings> CREATOR = new Parcelable.Creator<LiveVideoSettings>() {
        @Override
        public LiveVideoSettings createFromParcel(Parcel source) {
            return new LiveVideoSettings(source);
        }

        @Override
        public LiveVideoSettings[] newArray(int size) {
            return new LiveVideoSettings[size];
        }
    };

    /**
     * Gets the video settings type
     *
     * @return Video settings type
     */
    public int getType() {
        return mType;
    }

    /**
     * Sets the video settings type
     *
     * @param value new type, must be one of: TYPE_XXX
     */
    public void setType(int value) {
        mType = value;
    }

    /**
     * Gets the video-width.
     *
     * @return Video width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Sets the video-width.
     *
     * @param value Video width
     */
    public void setWidth(int value) {
        mWidth = value;
    }

    /**
     * Gets the video-height.
     *
     * @return Video height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Sets the video-height.
     *
     * @param value Video height
     */
    public void setHeight(int value) {
        mHeight = value;
    }

    /**
     * Gets the bitrate.
     *
     * @return Bitrate (in bps)
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * Sets the bitrate.
     *
     * @param value Bitrate (in bps)
     */
    public void setBitrate(int value) {
        mBitrate = value;
    }

    /**
     * Gets the framerate.
     *
     * @return Framerate (in fps)
     */
    public int getFrameRate() {
        return mFrameRate;
    }

    /**
     * Sets the framerate.
     *
     * @param value Framerate (in fps)
     */
    public void setFrameRate(int value) {
        mFrameRate = value;
    }
}
