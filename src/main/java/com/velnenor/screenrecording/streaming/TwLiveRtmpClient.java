/*
 * An RTMP client variant that sends its commands and stream data on fixed channel numbers. The
 * constructor points the inherited IO handler at a codec factory with a custom encoder and at a
 * connection manager. That manager builds TwRtmpMinaConnection objects, which lets mConn be cast
 * to that type. createStream wraps the caller's callback: when the server returns a stream id, the
 * wrapper registers a NetStream, opens an output stream on the four channels and keeps a consumer
 * for it in streamDataMap before passing the result on. publish and unpublish then send their
 * calls on the net-stream channel.
 */
package com.velnenor.screenrecording.streaming;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.renraren.io.object.Deserializer;
import org.renraren.io.object.Serializer;
import org.renraren.server.api.service.IPendingServiceCall;
import org.renraren.server.api.service.IPendingServiceCallback;
import org.renraren.server.net.rtmp.Channel;
import org.renraren.server.net.rtmp.INetStreamEventHandler;
import org.renraren.server.net.rtmp.RTMPClientConnManager;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.net.rtmp.RTMPMinaConnection;
import org.renraren.server.net.rtmp.TwRtmpMinaConnection;
import org.renraren.server.net.rtmp.codec.RTMP;
import org.renraren.server.net.rtmp.codec.RTMPMinaProtocolDecoder;
import org.renraren.server.net.rtmp.codec.RTMPMinaProtocolEncoder;
import org.renraren.server.net.rtmp.codec.TwRtmpMinaProtocolEncoder;
import org.renraren.server.net.rtmp.event.ChunkSize;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.service.PendingCall;
import org.renraren.server.stream.TwOutputStream;
import org.renraren.server.stream.consumer.TwConnectionConsumer;

public class TwLiveRtmpClient extends LiveRtmpClient {

  // Channels used for sending different live data
  private static final int RTMP_CHANNEL_SOURCE = 4;
  private static final int RTMP_CHANNEL_NETSTREAM = 5;
  private static final int RTMP_CHANNEL_VIDEO = 8;
  private static final int RTMP_CHANNEL_AUDIO = 9;

  /**
   * Field initializers run right after super() returns, so getCodecFactory already returns this
   * instance in the constructor body.
   */
  protected TwRtmpClientCodecFactory mCodecFactory = new TwRtmpClientCodecFactory();

  public TwLiveRtmpClient() {
    super();

    mIoHandler.setCodecFactory(getCodecFactory());
    mIoHandler.setMode(true);
    mIoHandler.setHandler(this);
    mIoHandler.setRtmpConnManager(RTMPClientConnManager.getInstance());
  }

  /**
   * The handler returned here creates TwRtmpMinaConnection objects, which every cast of mConn in
   * this class depends on.
   */
  @Override
  public RTMPClientIoHandler createRTMPClientIoHandler() {
    return new TwRtmpClientIoHandler();
  }

  @Override
  public ProtocolCodecFactory getCodecFactory() {
    return mCodecFactory;
  }

  /**
   * Only the read chunk size follows the server's value; the write chunk size is left untouched.
   */
  @Override
  protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {
    // The server's chunk size is only applied to reading
    RTMP state = conn.getState();
    state.setReadChunkSize(chunkSize.getSize());
  }

  /**
   * The wrapper is what fills streamDataMap, so without it publish would find no entry and drop
   * its handler.
   */
  @Override
  public void createStream(IPendingServiceCallback callback) {
    IPendingServiceCallback wrapper = new TwCreateStreamCallBack(callback);
    invoke("createStream", null, wrapper);
  }

  /**
   * The call goes straight to channel 5 without a result callback. The handler is kept only if
   * createStream's result already stored an entry for streamId; otherwise it is ignored.
   */
  @Override
  public void publish(int streamId, String name, String mode, INetStreamEventHandler handler){
    // Adjust call channel to RTMP_CHANNEL_NETSTREAM
    TwRtmpMinaConnection twConn = (TwRtmpMinaConnection) mConn;
    Object[] params = new Object[]{name, mode};
    PendingCall pendingCall = new PendingCall("publish", params);
    twConn.invoke(pendingCall, RTMP_CHANNEL_NETSTREAM);

    if (handler != null) {
      // Clients must be able to receive a notification when the stream is live
      NetStreamPrivateData streamData = streamDataMap.get(streamId);
      if (streamData != null) {
        streamData.handler = handler;
      }
    }
  }

  @Override
  public void unpublish(int streamId) {
    // Adjust call channel to RTMP_CHANNEL_NETSTREAM
    TwRtmpMinaConnection twConn = (TwRtmpMinaConnection) mConn;
    // Unpublishing is sent as a "publish" call whose single argument is false; streamId is unused
    // and its map entry stays in place.
    PendingCall pendingCall = new PendingCall("publish", new Object[]{ Boolean.valueOf(false) });
    twConn.invoke(pendingCall, RTMP_CHANNEL_NETSTREAM);
  }

  /**
   * Runs before the caller's callback so that the stream's data entry exists by the time that
   * callback reacts to the new id.
   */
  private class TwCreateStreamCallBack implements IPendingServiceCallback {

    private IPendingServiceCallback wrapped;

    public TwCreateStreamCallBack(IPendingServiceCallback wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    public void resultReceived(IPendingServiceCall call) {
      // safe cast where we know what the return type is
      Integer streamIdInt = (Integer) call.getResult();
      TwRtmpMinaConnection twConn = ((TwRtmpMinaConnection) mConn);
      // If there is no connection or no id, nothing is registered, but the wrapped callback below
      // still runs.
      if (twConn != null && streamIdInt != null) {
        NetStream stream = new NetStream(mStreamEventDispatcher);
        stream.setConnection(twConn);
        stream.setStreamId(streamIdInt);

        twConn.addClientStream(stream);
        NetStreamPrivateData streamData = new NetStreamPrivateData();

        // Creation of the streams
        TwOutputStream outStream = twConn.createOutputStream(RTMP_CHANNEL_SOURCE, RTMP_CHANNEL_NETSTREAM,
            RTMP_CHANNEL_VIDEO, RTMP_CHANNEL_AUDIO);
        streamData.outputStream = outStream;

        // create a connection consumer for the output stream channels
        streamData.connConsumer = new TwConnectionConsumer(twConn,
            outStream.getVideo().getId(),
            outStream.getAudio().getId(),
            outStream.getData().getId(),
            outStream.getFlvSource().getId());

        streamDataMap.put(streamIdInt, streamData);
      }

      // inner handlers have control now
      wrapped.resultReceived(call);
    }
  }

  /**
   * A single decoder and encoder pair is built once and returned for every session, so all
   * sessions share them.
   */
  private class TwRtmpClientCodecFactory implements ProtocolCodecFactory {

    protected RTMPMinaProtocolDecoder decoder;
    protected RTMPMinaProtocolEncoder encoder;

    public TwRtmpClientCodecFactory() {
      decoder = new RTMPMinaProtocolDecoder();
      decoder.setDeserializer(new Deserializer());

      encoder = new TwRtmpMinaProtocolEncoder();
      encoder.setSerializer(new Serializer());
    }

    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
      return decoder;
    }

    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
      return encoder;
    }
  }

  protected class TwRtmpClientIoHandler extends RTMPClientIoHandler {

    /**
     * The cast holds only because the manager returns an instance of the class it is asked for.
     */
    @Override
    protected RTMPMinaConnection createRTMPMinaConnection() {
      return (RTMPMinaConnection) rtmpConnManager
          .createConnection(TwRtmpMinaConnection.class);
    }
  }
}
