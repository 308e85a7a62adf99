// Stand-in for the RTMP library's Packet (a header and its event, as encoded and decoded): a small working replacement written for this project.
package org.renraren.server.net.rtmp.message;

import org.renraren.server.net.rtmp.event.IRTMPEvent;

public class Packet {
    private final Header header;
    private final IRTMPEvent message;

    public Packet(Header header, IRTMPEvent message) {
        this.header = header;
        this.message = message;
    }

    public Header getHeader() {
        return header;
    }

    public IRTMPEvent getMessage() {
        return message;
    }
}
