// Stand-in for the RTMP library's IRTMPEvent (the body of one RTMP message): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.renraren.server.net.rtmp.message.Header;

public interface IRTMPEvent {
    /** The RTMP message type id. */
    byte getDataType();

    int getTimestamp();

    void setTimestamp(int timestamp);

    Header getHeader();

    void setHeader(Header header);
}
