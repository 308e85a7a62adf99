// Stand-in for the RTMP library's RTMPMinaProtocolEncoder (messages to 128-byte chunks): a small working replacement written for this project.
package org.renraren.server.net.rtmp.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.renraren.io.object.Serializer;
import org.renraren.server.net.rtmp.event.BaseEvent;
import org.renraren.server.net.rtmp.event.ClientBW;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.Invoke;
import org.renraren.server.net.rtmp.event.Ping;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.net.rtmp.message.Packet;

/**
 * Every message starts with a full (type 0) chunk header, so it needs no state; the body is copied,
 * never freed. Timestamps of 0xFFFFFF and above go in the extended field of every chunk.
 */
public class RTMPMinaProtocolEncoder extends ProtocolEncoderAdapter {
    private static final int CHUNK_SIZE = 128;

    private Serializer serializer;

    public void setSerializer(Serializer serializer) {
        this.serializer = serializer;
    }

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        Header header = ((Packet) message).getHeader();
        IoBuffer body = encodeBody(((Packet) message).getMessage());
        int length = body.remaining();
        int timestamp = header.getTimer();
        boolean extended = (timestamp & 0xFFFFFFFFL) >= 0xFFFFFF;
        int chunks = Math.max(1, (length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        IoBuffer buf = IoBuffer.allocate(length + 16 + (chunks - 1) * 5);
        buf.put((byte) header.getChannelId());
        buf.putMediumInt(extended ? 0xFFFFFF : timestamp);
        buf.putMediumInt(length);
        buf.put(header.getDataType());
        buf.putInt(Integer.reverseBytes(header.getStreamId()));
        for (int chunk = 0; chunk < chunks; chunk++) {
            if (chunk > 0) {
                buf.put((byte) (0xC0 | header.getChannelId()));
            }
            if (extended) {
                buf.putInt(timestamp);
            }
            buf.put(body.getSlice(Math.min(CHUNK_SIZE, body.remaining())));
        }
        out.write(buf.flip());
    }

    private IoBuffer encodeBody(IRTMPEvent event) {
        if (event instanceof Invoke) {
            Invoke invoke = (Invoke) event;
            IoBuffer buf = IoBuffer.allocate(128).setAutoExpand(true);
            serializer.serialize(buf, invoke.getCall().getServiceMethodName());
            serializer.serialize(buf, invoke.getInvokeId());
            serializer.serialize(buf, invoke.getCommand());
            for (Object argument : invoke.getCall().getArguments()) {
                serializer.serialize(buf, argument);
            }
            return buf.flip();
        }
        if (event instanceof ClientBW) {
            return IoBuffer.allocate(5).putInt(((ClientBW) event).getBandwidth()).put(((ClientBW) event).getLimitType()).flip();
        }
        if (event instanceof Ping) {
            return IoBuffer.allocate(6).putShort(((Ping) event).getEventType()).putInt(((Ping) event).getValue2()).flip();
        }
        return ((BaseEvent) event).getData().duplicate();
    }
}
