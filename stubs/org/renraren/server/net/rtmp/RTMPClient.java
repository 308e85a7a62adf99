// Stand-in for the RTMP library's RTMPClient (an RTMP publishing client over MINA): a small working replacement written for this project.
package org.renraren.server.net.rtmp;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.renraren.io.object.Deserializer;
import org.renraren.io.object.Serializer;
import org.renraren.server.api.event.IEventDispatcher;
import org.renraren.server.api.service.IPendingServiceCall;
import org.renraren.server.api.service.IPendingServiceCallback;
import org.renraren.server.net.rtmp.codec.RTMP;
import org.renraren.server.net.rtmp.codec.RTMPMinaProtocolDecoder;
import org.renraren.server.net.rtmp.codec.RTMPMinaProtocolEncoder;
import org.renraren.server.net.rtmp.event.ChunkSize;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.Invoke;
import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.net.rtmp.event.Ping;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.net.rtmp.message.Packet;
import org.renraren.server.service.PendingCall;
import org.renraren.server.stream.OutputStream;
import org.renraren.server.stream.consumer.ConnectionConsumer;
import org.renraren.server.stream.message.RTMPMessage;

/**
 * Connects (handshake, then the connect command), creates one stream, publishes it and sends its data.
 * Callbacks run on the connection's own I/O thread; each client has its own connector.
 */
public class RTMPClient {
    private static final int COMMAND_CHANNEL = 3;
    private static final int DATA_CHANNEL = 4;
    private static final int VIDEO_CHANNEL = 6;
    private static final int AUDIO_CHANNEL = 7;

    protected volatile RTMPConnection mConn;
    protected RTMPClientIoHandler mIoHandler;
    protected IEventDispatcher mStreamEventDispatcher;
    protected Map<Integer, NetStreamPrivateData> streamDataMap = new ConcurrentHashMap<Integer, NetStreamPrivateData>();

    private ClientExceptionHandler exceptionHandler;
    private Map<String, Object> connectionParams;
    private IPendingServiceCallback connectCallback;
    private Object[] connectArgs;
    private volatile boolean disconnected;

    public RTMPClient() {
        mIoHandler = createRTMPClientIoHandler();
        mIoHandler.setCodecFactory(getCodecFactory());
        mIoHandler.setHandler(this);
        mIoHandler.setRtmpConnManager(RTMPClientConnManager.getInstance());
    }

    public void setExceptionHandler(ClientExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public RTMPClientIoHandler createRTMPClientIoHandler() {
        return new RTMPClientIoHandler();
    }

    public ProtocolCodecFactory getCodecFactory() {
        final RTMPMinaProtocolDecoder decoder = new RTMPMinaProtocolDecoder();
        decoder.setDeserializer(new Deserializer());
        final RTMPMinaProtocolEncoder encoder = new RTMPMinaProtocolEncoder();
        encoder.setSerializer(new Serializer());
        return new ProtocolCodecFactory() {
            public ProtocolEncoder getEncoder(IoSession session) {
                return encoder;
            }

            public ProtocolDecoder getDecoder(IoSession session) {
                return decoder;
            }
        };
    }

    /** The command object of connect. */
    public Map<String, Object> makeDefaultConnectionParams(String server, int port, String application) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app", application);
        params.put("tcUrl", "rtmp://" + server + ':' + port + '/' + application);
        params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        params.put("fpad", Boolean.FALSE);
        params.put("capabilities", 15);
        params.put("audioCodecs", 3575);
        params.put("videoCodecs", 252);
        params.put("videoFunction", 1);
        params.put("objectEncoding", 0);
        return params;
    }

    /** Returns at once; a failure to connect goes to the exception handler. */
    public void connect(String server, int port, Map<String, Object> connectionParams,
            IPendingServiceCallback connectCallback, Object[] connectArgs) {
        this.connectionParams = connectionParams;
        this.connectCallback = connectCallback;
        this.connectArgs = connectArgs;
        final NioSocketConnector connector = new NioSocketConnector(1);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(mIoHandler.codecFactory));
        connector.setHandler(mIoHandler);
        connector.connect(new InetSocketAddress(server, port)).addListener(new IoFutureListener<ConnectFuture>() {
            public void operationComplete(ConnectFuture future) {
                if (!future.isConnected()) {
                    exceptionHandler.handleException(future.getException());
                    connector.dispose();
                }
            }
        });
    }

    /** Closes the connection, or the one still being opened; connectionClosed follows once. */
    public void disconnect() {
        disconnected = true;
        if (mConn != null) {
            mConn.close();
        }
    }

    public RTMPConnection getConnection() {
        return mConn;
    }

    public void invoke(String method, Object[] params, IPendingServiceCallback callback) {
        mConn.invoke(new PendingCall(method, params), null, COMMAND_CHANNEL, callback);
    }

    /** The callback gets the new stream id as an Integer result, or null if the server refused. */
    public void createStream(final IPendingServiceCallback callback) {
        invoke("createStream", null, new IPendingServiceCallback() {
            public void resultReceived(IPendingServiceCall call) {
                Integer streamId = (Integer) call.getResult();
                if (streamId != null) {
                    for (int channel : new int[] {DATA_CHANNEL, VIDEO_CHANNEL, AUDIO_CHANNEL}) {
                        mConn.channelStreams.put(channel, streamId);
                    }
                    NetStreamPrivateData streamData = new NetStreamPrivateData();
                    streamData.connConsumer = new ConnectionConsumer(mConn, VIDEO_CHANNEL, AUDIO_CHANNEL, DATA_CHANNEL);
                    streamDataMap.put(streamId, streamData);
                }
                callback.resultReceived(call);
            }
        });
    }

    public void publish(int streamId, String name, String mode, INetStreamEventHandler handler) {
        streamDataMap.get(streamId).handler = handler;
        mConn.invoke(new PendingCall("publish", new Object[] {name, mode}), null, DATA_CHANNEL, null);
    }

    public void unpublish(int streamId) {
        mConn.invoke(new PendingCall("publish", new Object[] {Boolean.FALSE}), null, DATA_CHANNEL, null);
    }

    public void publishStreamData(int streamId, RTMPMessage message) {
        streamDataMap.get(streamId).connConsumer.pushMessage(message);
    }

    public void setStreamEventDispatcher(IEventDispatcher streamEventDispatcher) {
        mStreamEventDispatcher = streamEventDispatcher;
    }

    /** Called once the handshake is done: sends connect. */
    public void connectionOpened(RTMPConnection conn, RTMP state) {
        conn.invoke(new PendingCall("connect", connectArgs), connectionParams, COMMAND_CHANNEL, connectCallback);
    }

    public void connectionClosed(RTMPConnection conn, RTMP state) {
    }

    public void messageSent(RTMPConnection conn, Object message) {
    }

    /** Handles chunk size, ping, _result/_error of pending calls and onStatus of the streams. */
    public void messageReceived(Object in, IoSession session) throws Exception {
        Header header = ((Packet) in).getHeader();
        IRTMPEvent message = ((Packet) in).getMessage();
        if (message instanceof ChunkSize) {
            onChunkSize(mConn, mConn.getChannel(header.getChannelId()), header, (ChunkSize) message);
        } else if (message instanceof Ping && ((Ping) message).getEventType() == Ping.PING_CLIENT) {
            Ping pong = new Ping();
            pong.setEventType(Ping.PONG_SERVER);
            pong.setValue2(((Ping) message).getValue2());
            mConn.getChannel(2).write(pong);
        } else if (message instanceof Invoke) {
            PendingCall call = ((Invoke) message).getCall();
            String method = call.getServiceMethodName();
            if ("onStatus".equals(method)) {
                NetStreamPrivateData streamData = streamDataMap.get(header.getStreamId());
                if (streamData != null && streamData.handler != null) {
                    streamData.handler.onStreamEvent((Notify) message);
                }
            } else if ("_result".equals(method) || "_error".equals(method)) {
                PendingCall pending = mConn.pendingCalls.remove(((Invoke) message).getInvokeId());
                if (pending == null) {
                    return;
                }
                boolean ok = "_result".equals(method);
                if (!ok && "connect".equals(pending.getServiceMethodName())) {
                    disconnect();
                    return;
                }
                pending.setResult(ok && call.getArguments().length > 0 ? call.getArguments()[0] : null);
                pending.getCallback().resultReceived(pending);
            }
        }
    }

    /** The decoder has already applied the new read chunk size. */
    protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {
    }

    /** A stream of the connection; publishing sends nothing to its dispatcher, which may be null. */
    public static class NetStream {
        private int streamId;

        public NetStream(IEventDispatcher dispatcher) {
        }

        public void setConnection(RTMPConnection connection) {
        }

        public int getStreamId() {
            return streamId;
        }

        public void setStreamId(int streamId) {
            this.streamId = streamId;
        }
    }

    public static class NetStreamPrivateData {
        public INetStreamEventHandler handler;
        public OutputStream outputStream;
        public ConnectionConsumer connConsumer;
    }

    /** Runs the handshake and passes the session's events to the client set with setHandler. */
    public static class RTMPClientIoHandler extends IoHandlerAdapter {
        private ProtocolCodecFactory codecFactory;
        private RTMPClient handler;
        protected RTMPClientConnManager rtmpConnManager;

        public void setCodecFactory(ProtocolCodecFactory codecFactory) {
            this.codecFactory = codecFactory;
        }

        /** Only client mode is implemented. */
        public void setMode(boolean clientMode) {
        }

        public void setHandler(RTMPClient handler) {
            this.handler = handler;
        }

        public void setRtmpConnManager(RTMPClientConnManager rtmpConnManager) {
            this.rtmpConnManager = rtmpConnManager;
        }

        protected RTMPMinaConnection createRTMPMinaConnection() {
            return (RTMPMinaConnection) rtmpConnManager.createConnection(RTMPMinaConnection.class);
        }

        @Override
        public void sessionCreated(IoSession session) {
            RTMPMinaConnection conn = createRTMPMinaConnection();
            conn.setSession(session);
            session.setAttribute(RTMPConnection.RTMP_CONNECTION_KEY, conn);
            handler.mConn = conn;
        }

        /** Sends C0 and C1: version 3, then time and version zero and random bytes. */
        @Override
        public void sessionOpened(IoSession session) {
            if (handler.disconnected) {
                session.closeNow();
                return;
            }
            byte[] c1 = new byte[RTMPMinaProtocolDecoder.HANDSHAKE_SIZE];
            new Random().nextBytes(c1);
            IoBuffer buf = IoBuffer.allocate(1 + c1.length).put((byte) 3).put(c1).putLong(1, 0);
            session.write(buf.flip());
        }

        /** S1 comes back as C2; any other message is a Packet for the client. */
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            RTMPConnection conn = (RTMPConnection) session.getAttribute(RTMPConnection.RTMP_CONNECTION_KEY);
            if (message instanceof IoBuffer) {
                session.write(message);
                handler.connectionOpened(conn, conn.getState());
            } else {
                handler.messageReceived(message, session);
            }
        }

        @Override
        public void messageSent(IoSession session, Object message) {
            handler.messageSent((RTMPConnection) session.getAttribute(RTMPConnection.RTMP_CONNECTION_KEY), message);
        }

        /** The connector is disposed from another thread, as its own I/O thread cannot wait for itself. */
        @Override
        public void sessionClosed(final IoSession session) {
            RTMPConnection conn = (RTMPConnection) session.getAttribute(RTMPConnection.RTMP_CONNECTION_KEY);
            handler.connectionClosed(conn, conn.getState());
            new Thread(new Runnable() {
                public void run() {
                    session.getService().dispose();
                }
            }).start();
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            session.closeNow();
        }
    }
}
