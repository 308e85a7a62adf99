// Stand-in for the RTMP library's base event: a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.server.net.rtmp.message.Header;

public abstract class BaseEvent implements IRTMPEvent {
    protected IoBuffer data;
    private int timestamp;
    private Header header;

    /** The message body as sent, or null for events whose body is built from their fields. */
    public IoBuffer getData() {
        return data;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }
}
