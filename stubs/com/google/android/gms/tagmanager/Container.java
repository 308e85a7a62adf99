// Stand-in for a tag service container: a plain stand-in written for this project. A container is
// a JSON object of named default values.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    /**
     * The value named key as a string, or "" when the container has none.
     */
    public String getString(String key) {
        return mValues.optString(key);
    }
}
