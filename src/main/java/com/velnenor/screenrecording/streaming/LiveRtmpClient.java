/*
 * Extends the RTMP client so that connection lifecycle events and exceptions reach a single
 * ConnectionCallback. Each overridden event first lets the superclass handle it, then forwards it
 * to the callback if one is set. Events that arrive while no callback is set are not forwarded.
 * Exceptions take the same route through a ClientExceptionHandler installed in the constructor.
 */
package com.velnenor.screenrecording.streaming;

import org.apache.mina.core.session.IoSession;
import org.renraren.server.net.rtmp.ClientExceptionHandler;
import org.renraren.server.net.rtmp.RTMPClient;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.net.rtmp.codec.RTMP;

/**
 * Helper class to handle status of Live RTMP connection and pass status
 * back to the registered {@link ConnectionCallback}.
 */
public class LiveRtmpClient extends RTMPClient {

    /**
     * Callback interface for RTMP connection status.
     */
    public interface ConnectionCallback {
        public void onException(Throwable throwable);

        public void rtmpConnectionClosed(RTMPConnection conn);

        public void rtmpMessageSent(RTMPConnection conn, Object message);

        public void rtmpMessageReceived(RTMPConnection conn, Object message);

        public void rtmpConnectionOpened(RTMPConnection conn);
    }

    private ConnectionCallback mConnectionCallback;

    /**
     * Exception handler for connecting client to red5 server.
     */
    private ClientExceptionHandler mClnExceptionHandler = new ClientExceptionHandler() {
        // Forwards to onException only when a callback is registered; otherwise the exception goes
        // no further than this handler.
        @Override
        public void handleException(Throwable throwable) {
            if (mConnectionCallback != null) {
                mConnectionCallback.onException(throwable);
            }
        }
    };

    /**
     * Constructor.
     */
    public LiveRtmpClient() {
        super();

        // Installed at construction so that exceptions raised before a callback is set still pass
        // through this handler.
        setExceptionHandler(mClnExceptionHandler);
    }

    @Override
    public void connectionClosed(RTMPConnection conn, RTMP state) {
        super.connectionClosed(conn, state);
        if (mConnectionCallback != null) {
            mConnectionCallback.rtmpConnectionClosed(conn);
        }
    }

    @Override
    public void messageSent(RTMPConnection conn, Object message) {
        super.messageSent(conn, message);
        if (mConnectionCallback != null) {
            mConnectionCallback.rtmpMessageSent(conn, message);
        }
    }

    /**
     * Relay messages from Red5 library to calling class.
     */
    @Override
    public void messageReceived(Object in, IoSession session)
            throws Exception {
        // The callback receives the inherited connection field mConn, not the IoSession the
        // message arrived on.
        super.messageReceived(in, session);
        if (mConnectionCallback != null) {
            mConnectionCallback.rtmpMessageReceived(mConn, in);
        }
    }

    /**
     * Notify client that connection to server has been opened.
     */
    @Override
    public void connectionOpened(RTMPConnection conn, RTMP state) {
        super.connectionOpened(conn, state);
        if (mConnectionCallback != null) {
            mConnectionCallback.rtmpConnectionOpened(conn);
        }
    }

    /**
     * Sets up callback for receiving status updates about Red5 connection.
     *
     * @param rtmpClnCallback
     *            Callback with RTMP status updates
     */
    public void setConnectionCalback(ConnectionCallback rtmpClnCallback) {
        // A replaced callback takes effect from the next event; passing null stops forwarding.
        mConnectionCallback = rtmpClnCallback;
    }
}
