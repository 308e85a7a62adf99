// Stand-in for the tag service's data layer: a plain stand-in written for this project. It keeps
// the merged key/value model of everything pushed and sends nothing anywhere.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    private final Map<String, Object> mModel = new HashMap<String, Object>();

    DataLayer() {
    }

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        mModel.putAll(update);
    }

    /**
     * Plain key lookup in this stub; the real DataLayer.get reads a dotted key such as "a.b" as a
     * path into nested maps.
     */
    public synchronized Object get(String key) {
        return mModel.get(key);
    }
}
