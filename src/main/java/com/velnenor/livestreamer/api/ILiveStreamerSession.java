package com.velnenor.livestreamer.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A live streaming session on one platform. Sessions are called in-process; the Stub is the base
 * class an implementation extends.
 */
public interface ILiveStreamerSession extends IInterface {

    LiveStreamerResult authorize(String clientId, String clientSecret,
            LiveSessionCredentials outCreds) throws RemoteException;

    LiveStreamerResult createStream(LiveSessionCredentials sessionCreds,
            StreamParameters streamSettings, LiveStreamInfo outStreamInfo) throws RemoteException;

    LiveStreamerResult start(LiveStreamInfo outStreamInfo, LiveVideoSettings videoSettings,
            LiveAudioSettings audioSettings) throws RemoteException;

    LiveStreamerResult stop() throws RemoteException;

    LiveStreamerResult pause() throws RemoteException;

    LiveStreamerResult resume() throws RemoteException;

    LiveStreamerResult writeBuffer(FrameBufferPacket frmPacket) throws RemoteException;

    public static abstract class Stub extends Binder implements ILiveStreamerSession {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
