// Stand-in for the RTMP library's AudioData (an FLV audio tag body): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;

public class AudioData extends BaseEvent {
    public AudioData(IoBuffer data) {
        this.data = data;
    }

    public byte getDataType() {
        return 8;
    }
}
