// Stand-in for the RTMP library's AMF0 Deserializer: a small working replacement written for this project.
package org.renraren.io.object;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.io.utils.ObjectMap;

public class Deserializer {

    /** Reads one AMF0 value; whole numbers come back as Integer, objects and ECMA arrays as ObjectMap. */
    public Object deserialize(IoBuffer in) {
        byte type = in.get();
        switch (type) {
            case 0x00:
                double number = in.getDouble();
                return number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Double.valueOf(number);
            case 0x01:
                return in.get() != 0;
            case 0x02:
                return getString(in);
            case 0x08:
                in.getInt();
                // an ECMA array is read like an object
            case 0x03:
                ObjectMap<String, Object> map = new ObjectMap<String, Object>();
                for (String key = getString(in); !key.isEmpty(); key = getString(in)) {
                    map.put(key, deserialize(in));
                }
                in.get();
                return map;
            case 0x05:
            case 0x06:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported AMF0 type " + type);
        }
    }

    private static String getString(IoBuffer in) {
        byte[] bytes = new byte[in.getUnsignedShort()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
