package com.velnenor.livestreamer.api;

import android.media.MediaCodec;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Encapsulates an encoded audio/video frame. Basically, it copies 
 * the frame data into an anonymous shared memory, so it may be sent over IPC 
 * without performance-degradation.
 */
public class FrameBufferPacket implements Parcelable {

    private final static boolean LOGS_ENABLED = false;
    private final static String TAG = FrameBufferPacket.class.getSimpleName();
    
    // Default return-codes
    public static final int SUCCESS                     = 0;
    /**
     * These codes are negative, unlike those in LiveStreamerResult. The frame-buffer methods
     * return INVALID_PARAMETER themselves, or whatever the native copy returns.
     */
    public static final int GENERIC_ERROR               = -1;
    public static final int INVALID_PARAMETER           = -2;
    public static final int ERROR_TIMEOUT               = -3;    
    
    /**
     * Parcelable interface version.
     */
    public static final int VERSION = 1;
    
    /**
     * mCapacity is the size of the allocated shared memory. mSize is the byte count handed to the
     * native copy by the last setFrameBuffer.
     */
    private long                    mCapacity   = 0;
    private long                    mSize       = 0;        
    private String                  mName;
    private MemoryFile              mMemFile    = null;
    /**
     * The descriptor of the shared region is what crosses the process boundary, not the frame
     * bytes.
     */
    private FileDescriptor          mFd         = null;
    /**
     * A received packet's descriptor, kept open until release so the region stays mapped.
     */
    private ParcelFileDescriptor    mPfd        = null;
    private MediaCodec.BufferInfo   mBufferInfo = new MediaCodec.BufferInfo();       
    private boolean                 mIsVideo    = false;
    private int                     mTrackId    = 0;
    
    /**
     * Default constructor.
     */
    public FrameBufferPacket() {
        // The nanosecond timestamp gives each packet's shared-memory region a distinct name.
        mName = String.format("FrameBufferPacket_%d", System.nanoTime());    
        mMemFile = null;
        mCapacity = 0;
        mSize = 0;        
    }

    /**
     * Initialised from Parcelable.
     */
    private FrameBufferPacket(Parcel parcel) {
        readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them. A new field must go
        // after mTrackId, guarded by a higher version.
        int version = parcel.readInt();
        if (version >= 1) {
            mCapacity = parcel.readLong();
            mSize = parcel.readLong();
            // If no descriptor is present, mFd stays null.
            ParcelFileDescriptor pfd = parcel.readFileDescriptor();
            if (pfd != null) {
                mPfd = pfd;
                mFd = pfd.getFileDescriptor();
            }
            mBufferInfo.offset = parcel.readInt();
            mBufferInfo.size = parcel.readInt();
            mBufferInfo.presentationTimeUs = parcel.readLong();
            mBufferInfo.flags = parcel.readInt();
            // One byte carries the flag: 1 for video, 0 otherwise.
            mIsVideo = (parcel.readByte() != 0);
            mTrackId = parcel.readInt();
        }                
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION);
        dest.writeLong(mCapacity);
        dest.writeLong(mSize);
        // A duplicate is written, so this object keeps its own descriptor. The parcel makes and
        // owns the duplicate, and readFromParcel reads it back with readFileDescriptor.
        dest.writeFileDescriptor(mFd);
        dest.writeInt(mBufferInfo.offset);
        dest.writeInt(mBufferInfo.size);
        dest.writeLong(mBufferInfo.presentationTimeUs);
        dest.writeInt(mBufferInfo.flags);
        dest.writeByte((byte) (mIsVideo ? 1 : 0));
        dest.writeInt(mTrackId);
    }
    
    public static final Parcelable.Creator<FrameBufferPacket> CREATOR = new Parcelable.Creator<FrameBufferPacket>() {
        public FrameBufferPacket createFromParcel(Parcel source) {
            return new FrameBufferPacket(source);
        }

        public FrameBufferPacket[] newArray(int size) {
            return new FrameBufferPacket[size];
        }
    };
    
    /**
     * Allocates (or reallocates) the underlaying memory storage to match the
     * buffer capacity.
     * 
     * @param capacity Buffer capacity
     */
    public void setBufferCapacity(int capacity) {
        // Any existing region is closed first, so the previous frame's contents are not carried
        // over.
        if (mMemFile != null) {
            mMemFile.close();
            mMemFile = null;
            mFd = null;
            mCapacity = 0;
            mSize = 0;        
        }
        
        try {
            // If the allocation throws, mCapacity and mMemFile are cleared, and mFd no longer
            // names the closed region.
            mCapacity = capacity;
            mMemFile = new MemoryFile(mName, capacity);
            try {
                // MemoryFile hides its descriptor, so it is fetched by reflection
                Method methodGetFileDescriptor = mMemFile.getClass().getMethod("getFileDescriptor");
                if (methodGetFileDescriptor != null) {
                    mFd = (FileDescriptor) (methodGetFileDescriptor.invoke(mMemFile));
                }
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // The descriptor stays unset if it can't be obtained
            }
        } catch (IOException ex) {
            mMemFile = null;
            mCapacity = 0;        
        }
    }
    
    /**
     * Releases the underlaying packet storage.
     * After calling this function the package should be deleted, since it's left in an invalid state!
     */
    public void release() {
        // mCapacity, mSize and mFd are left as they were, so the getters still report the old
        // values after release.
        if (mMemFile != null) {
            mMemFile.close();
            mMemFile = null;
        }        
        if (mPfd != null) {
            try {
                mPfd.close();
            } catch (IOException ex) {}
            mPfd = null;
        }
    }
    
    /**
     * Copies the content of the provided ByteBuffer into the shared-memory buffer.
     * If shared-memory allocated from previous use is not big enough, then it will 
     * be reallocated.
     * 
     * @param srcFrameBuffer the source-buffer from which to copy data
     * @return result of the native copy, or INVALID_PARAMETER for a null or non-direct buffer
     */
    public int setFrameBuffer(ByteBuffer srcFrameBuffer) {
        int res = INVALID_PARAMETER;
        if ((srcFrameBuffer != null) && (srcFrameBuffer.isDirect())) {
            // Storage only grows: a 64 KB frame after a 128 KB one reuses the 128 KB region.
            if (srcFrameBuffer.capacity() > mCapacity) {
                setBufferCapacity(srcFrameBuffer.capacity());
            }            
            // The size passed to the native copy is the source buffer's capacity, whatever its
            // position or limit.
            mSize = srcFrameBuffer.capacity();
            res = nativeReadFrom(srcFrameBuffer, mSize);
        }        
        return res;
    }    
    
    /**
     * Copies the content of the shared-memory buffer into the destination ByteBuffer.
     * 
     * @param dstFrameBuffer the buffer that will receive the data
     * @return result of the native copy, or INVALID_PARAMETER for a null, non-direct or too small buffer
     */
    public int getFrameBuffer(ByteBuffer dstFrameBuffer) {
        int res = INVALID_PARAMETER;
        if ((dstFrameBuffer != null) && (dstFrameBuffer.isDirect())) {
            // The destination must hold at least the stored size. A smaller buffer returns
            // INVALID_PARAMETER and nothing is copied.
            if (dstFrameBuffer.capacity() >= mSize) {        
                res = nativeWriteTo(dstFrameBuffer, mSize);
            }
        }
        return res;
    }    
    
    /**
     * Obtains the buffer's capacity.
     * 
     * @return buffer's capacity
     */
    public long getBufferCapacity() {
        return mCapacity;
    }
    
    /**
     * Obtains the buffer's size.
     * 
     * @return buffer's size
     */
    public long getBufferSize() {
        return mSize;
    }
    
    /**
     * Sets the buffer's meta-information.
     * 
     * @param bufferInfo buffer's meta-information
     */
    public void setBufferInfo(MediaCodec.BufferInfo bufferInfo) {
        // The values are copied, so later changes to the caller's BufferInfo do not affect this
        // packet.
        mBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
    }
    
    /**
     * Retrieves the buffer's meta-information.
     * 
     * @param bufferInfo destination buffer for the meta-information to be copied into
     */
    public void getBufferInfo(MediaCodec.BufferInfo bufferInfo) {
        bufferInfo.set(mBufferInfo.offset, mBufferInfo.size, mBufferInfo.presentationTimeUs, mBufferInfo.flags);
    }        
    
    private native int nativeReadFrom(ByteBuffer srcFrameBuffer, long size);
    private native int nativeWriteTo(ByteBuffer dstFrameBuffer, long size);
    
    static {
        // The native copy routines come from this library. It is loaded once, when the class is
        // initialized.
        System.loadLibrary("livestreamer");
    }
    
}
