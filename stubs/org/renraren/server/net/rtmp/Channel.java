// Stand-in for the RTMP library's Channel (one chunk stream of a connection): a small working replacement written for this project.
package org.renraren.server.net.rtmp;

import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.message.Header;
import org.renraren.server.net.rtmp.message.Packet;

public class Channel {
    private final RTMPConnection conn;
    private final int id;

    public Channel(RTMPConnection conn, int id) {
        this.conn = conn;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** Sends the event with its own timestamp, on the message stream this channel belongs to. */
    public void write(IRTMPEvent event) {
        Header header = new Header();
        header.setChannelId(id);
        header.setTimer(event.getTimestamp());
        header.setDataType(event.getDataType());
        header.setStreamId(conn.getStreamId(id));
        conn.write(new Packet(header, event));
    }

    /** Channels hold no resources of their own. */
    public void close() {
    }
}
