// Stand-in for the RTMP library's RTMPMinaProtocolDecoder (client handshake, chunks, messages): a small working replacement written for this project.
package org.renraren.server.net.rtmp.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.renraren.io.object.Deserializer;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.net.rtmp.event.ChunkSize;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.Invoke;
import org.renraren.server.net.rtmp.event.Ping;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.net.rtmp.message.Packet;
import org.renraren.server.service.PendingCall;

/**
 * Gives S1 (as an IoBuffer) once S0, S1 and S2 are in, then a Packet for each complete message of type
 * set chunk size, user control or AMF0 command; other messages are read and dropped.
 */
public class RTMPMinaProtocolDecoder extends CumulativeProtocolDecoder {
    public static final int HANDSHAKE_SIZE = 1536;
    private static final int[] HEADER_SIZES = {11, 7, 3, 0};

    private Deserializer deserializer;

    static class ChunkState {
        int timestampField;
        int timestamp;
        int size;
        byte type;
        int streamId;
        IoBuffer body;
    }

    public void setDeserializer(Deserializer deserializer) {
        this.deserializer = deserializer;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        RTMP rtmp = ((RTMPConnection) session.getAttribute(RTMPConnection.RTMP_CONNECTION_KEY)).getState();
        if (!rtmp.handshakeDone) {
            if (in.remaining() < 1 + 2 * HANDSHAKE_SIZE) {
                return false;
            }
            in.get();
            IoBuffer s1 = IoBuffer.allocate(HANDSHAKE_SIZE);
            s1.put(in.getSlice(HANDSHAKE_SIZE)).flip();
            in.skip(HANDSHAKE_SIZE);
            rtmp.handshakeDone = true;
            out.write(s1);
            return true;
        }
        int start = in.position();
        int first = in.getUnsigned();
        int fmt = first >> 6;
        int channelId = first & 0x3F;
        int idBytes = channelId < 2 ? channelId + 1 : 0;
        if (in.remaining() < idBytes + HEADER_SIZES[fmt]) {
            in.position(start);
            return false;
        }
        if (channelId == 0) {
            channelId = 64 + in.getUnsigned();
        } else if (channelId == 1) {
            channelId = 64 + in.getUnsigned() + (in.getUnsigned() << 8);
        }
        ChunkState chunk = rtmp.chunkStates.get(channelId);
        if (chunk == null) {
            chunk = new ChunkState();
            rtmp.chunkStates.put(channelId, chunk);
        }
        int timestampField = fmt < 3 ? in.getUnsignedMediumInt() : chunk.timestampField;
        int size = chunk.size;
        byte type = chunk.type;
        int streamId = chunk.streamId;
        if (fmt < 2) {
            size = in.getUnsignedMediumInt();
            type = in.get();
        }
        if (fmt == 0) {
            streamId = Integer.reverseBytes(in.getInt());
        }
        int timestamp = timestampField;
        if (timestampField == 0xFFFFFF) {
            if (in.remaining() < 4) {
                in.position(start);
                return false;
            }
            timestamp = in.getInt();
        }
        int length = Math.min(rtmp.readChunkSize, size - (chunk.body == null ? 0 : chunk.body.position()));
        if (in.remaining() < length) {
            in.position(start);
            return false;
        }
        chunk.timestampField = timestampField;
        chunk.size = size;
        chunk.type = type;
        chunk.streamId = streamId;
        if (chunk.body == null) {
            chunk.timestamp = fmt == 0 ? timestamp : chunk.timestamp + timestamp;
            chunk.body = IoBuffer.allocate(size);
        }
        chunk.body.put(in.getSlice(length));
        if (chunk.body.hasRemaining()) {
            return true;
        }
        IoBuffer body = chunk.body.flip();
        chunk.body = null;
        IRTMPEvent event = decodeEvent(rtmp, type, body);
        if (event != null) {
            Header header = new Header();
            header.setChannelId(channelId);
            header.setTimer(chunk.timestamp);
            header.setDataType(type);
            header.setStreamId(streamId);
            event.setHeader(header);
            event.setTimestamp(chunk.timestamp);
            out.write(new Packet(header, event));
        }
        return true;
    }

    private IRTMPEvent decodeEvent(RTMP rtmp, byte type, IoBuffer body) {
        switch (type) {
            case 1:
                // applied here, as the chunks that follow in the same read already use it
                rtmp.readChunkSize = body.getInt();
                return new ChunkSize(rtmp.readChunkSize);
            case 4:
                Ping ping = new Ping();
                ping.setEventType(body.getShort());
                if (body.remaining() >= 4) {
                    ping.setValue2(body.getInt());
                }
                return ping;
            case 20:
                String method = (String) deserializer.deserialize(body);
                int invokeId = (Integer) deserializer.deserialize(body);
                Object command = deserializer.deserialize(body);
                List<Object> arguments = new ArrayList<Object>();
                while (body.hasRemaining()) {
                    arguments.add(deserializer.deserialize(body));
                }
                return new Invoke(invokeId, command, new PendingCall(method, arguments.toArray()));
            default:
                return null;
        }
    }
}
