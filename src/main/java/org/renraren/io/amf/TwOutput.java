/*
 * Writes AMF0 values into a buffer the caller owns. Each write puts the AMF0 type marker byte,
 * then the payload, at the buffer's current position, so calls must come in the order the message
 * body expects.
 */
package org.renraren.io.amf;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.io.object.Serializer;

/**
 * AMF0 writer for the stream metadata (the body of an @setDataFrame data message).
 */
public class TwOutput {

    private final IoBuffer buf;

    public TwOutput(IoBuffer buf) {
        this.buf = buf;
    }

    public void writeString(String value) {
        // 0x02 is the AMF0 string type marker.
        buf.put((byte) 0x02);
        Serializer.putString(buf, value);
    }

    /**
     * Writes the map as an AMF0 ECMA array; the values go through the serializer.
     */
    public void writeMap(Map<Object, Object> map, Serializer serializer) {
        // 0x08 is the AMF0 ECMA array marker.
        buf.put((byte) 0x08);
        // The count is the map's size, so it matches the number of entries handed to
        // writeProperties.
        buf.putInt(map.size());
        serializer.writeProperties(buf, map);
    }
}
