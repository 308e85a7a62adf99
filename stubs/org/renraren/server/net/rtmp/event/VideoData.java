// Stand-in for the RTMP library's VideoData (an FLV video tag body): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;

public class VideoData extends BaseEvent {
    public VideoData(IoBuffer data) {
        this.data = data;
    }

    public byte getDataType() {
        return 9;
    }
}
