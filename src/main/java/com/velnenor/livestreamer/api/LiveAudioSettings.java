package com.velnenor.livestreamer.api;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * Stores all audio settings for initialising a new live streamer-session.
 */
public class LiveAudioSettings implements Parcelable {
    
    /**
     * Parcelable interface version.
     */
    public static final int VERSION = 1;
    
    /**
     * This is the only type constant defined here. mType is stored as given and never checked
     * against it.
     */
    public static final int TYPE_AAC = 1;
    
    private int             mType;
    private int             mSampleRate;
    private int             mChannelCount;
    private int             mBitrate;
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Initialised from Parcelable.
     */
    protected LiveAudioSettings(Parcel parcel) {
        // Fields are read in the order writeToParcel writes them. A version below 1 leaves every
        // field at zero.
        int version = parcel.readInt();
        if (version >= 1) {
            mType = parcel.readInt();
            mSampleRate = parcel.readInt();
            mChannelCount = parcel.readInt();
            mBitrate = parcel.readInt();
        }
    }
        
    /**
     * Initializes all audio settings.
     * 
     * @param type Live Audio Settings type
     * @param sampleRate Sample rate (in Hz)
     * @param channelCount Channel count
     * @param bitrate Bitrate (in bps)
     */
    public LiveAudioSettings(int type, int sampleRate, int channelCount, int bitrate) {
        // Nothing is range-checked, so zero or negative values are stored as given.
        mType = type;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitrate = bitrate;
    }
    
    /**
     * Default constructor.
     *
     * Initializes the audio settings with default values, that should work on
     * most devices.
     * <ul>
     *  <li><b>type:</b> TYPE_AAC</li>
     *  <li><b>sampleRate:</b> 44100 (in Hz)</li>
     *  <li><b>channelCount:</b> 2</li>
     *  <li><b>bitrate:</b> 128000 (in bps)</li>
     * </ul>
     */
    public LiveAudioSettings() {
        mType = TYPE_AAC;
        mSampleRate = 44100;
        mChannelCount = 2;
        // 128000 bps over 2 channels is 64000 bps per channel.
        mBitrate = 128000;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The version goes first so the reader can decide which fields follow. A new field must be
        // appended and VERSION raised.
        dest.writeInt(VERSION);
        dest.writeInt(mType);
        dest.writeInt(mSampleRate);
        dest.writeInt(mChannelCount);
        dest.writeInt(mBitrate);
    }
    
    public static final Parcelable.Creator<LiveAudioSettings> CREATOR = new Parcelable.Creator<LiveAudioSettings>() {
        public LiveAudioSettings createFromParcel(Parcel source) {
            return new LiveAudioSettings(source);
        }

        public LiveAudioSettings[] newArray(int size) {
            return new LiveAudioSettings[size];
        }
    };

    /**
     * Gets the Live Audio Settings type.
     * 
     * @return TYPE_XXX
     */
    public int getType() {
        return mType;
    }
    
    /**
     * Sets the Live Audio Settings type.
     * 
     * @param value TYPE_XXX
     */
    public void setType(int value) {
        mType = value;
    }

    /**
     * Gets the sample rate.
     * 
     * @return Sample rate (in Hz)
     */
    public int getSampleRate() {
        return mSampleRate;
    }
    
    /**
     * Sets the sample rate.
     * 
     * @param value Sample rate (in Hz)
     */
    public void setSampleRate(int value) {
        mSampleRate = value;
    }

    /**
     * Gets the channel-count.
     * 
     * @return Channel-count
     */
    public int getChannelCount() {
        return mChannelCount;
    }
    
    /**
     * Sets the channel-count.
     * 
     * @param value Channel-count
     */
    public void setChannelCount(int value) {
        mChannelCount = value;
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
}
