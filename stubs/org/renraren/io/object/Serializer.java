// Stand-in for the RTMP library's AMF0 Serializer: a small working replacement written for this project.
package org.renraren.io.object;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

public class Serializer {

    /** Writes null, a Number, Boolean, String or Map (as an AMF0 object). */
    public void serialize(IoBuffer out, Object value) {
        if (value == null) {
            out.put((byte) 0x05);
        } else if (value instanceof Number) {
            out.put((byte) 0x00);
            out.putDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.put((byte) 0x01);
            out.put((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof String) {
            out.put((byte) 0x02);
            putString(out, (String) value);
        } else {
            out.put((byte) 0x03);
            writeProperties(out, (Map<?, ?>) value);
        }
    }

    /** Writes the key/value pairs of an AMF0 object or ECMA array and its end marker. */
    public void writeProperties(IoBuffer out, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            putString(out, entry.getKey().toString());
            serialize(out, entry.getValue());
        }
        putString(out, "");
        out.put((byte) 0x09);
    }

    public static void putString(IoBuffer out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) bytes.length);
        out.put(bytes);
    }
}
