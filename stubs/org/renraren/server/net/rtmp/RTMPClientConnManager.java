// Stand-in for the RTMP library's RTMPClientConnManager: a small working replacement written for this project.
package org.renraren.server.net.rtmp;

public class RTMPClientConnManager {
    private static final RTMPClientConnManager INSTANCE = new RTMPClientConnManager();

    public static RTMPClientConnManager getInstance() {
        return INSTANCE;
    }

    public RTMPConnection createConnection(Class<?> connectionClass) {
        try {
            return (RTMPConnection) connectionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
