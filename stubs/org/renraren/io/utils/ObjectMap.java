// Stand-in for the RTMP library's ObjectMap (an AMF0 object as read from the wire): a small working replacement written for this project.
package org.renraren.io.utils;

import java.util.HashMap;

public class ObjectMap<K, V> extends HashMap<K, V> {
}
