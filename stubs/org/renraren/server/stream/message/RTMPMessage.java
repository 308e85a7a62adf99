// Stand-in for the RTMP library's RTMPMessage: a small working replacement written for this project.
package org.renraren.server.stream.message;

import org.renraren.server.net.rtmp.event.IRTMPEvent;

public class RTMPMessage {
    private final IRTMPEvent body;

    private RTMPMessage(IRTMPEvent body) {
        this.body = body;
    }

    public static RTMPMessage build(IRTMPEvent body) {
        return new RTMPMessage(body);
    }

    public IRTMPEvent getBody() {
        return body;
    }
}
