// Stand-in for the RTMP library's ConnectionConsumer (writes a stream's events on its channels): a small working replacement written for this project.
package org.renraren.server.stream.consumer;

import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.net.rtmp.event.AudioData;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.VideoData;
import org.renraren.server.stream.message.RTMPMessage;

public class ConnectionConsumer {
    private final RTMPConnection conn;
    private final int videoChannel;
    private final int audioChannel;
    private final int dataChannel;

    public ConnectionConsumer(RTMPConnection conn, int videoChannel, int audioChannel, int dataChannel) {
        this.conn = conn;
        this.videoChannel = videoChannel;
        this.audioChannel = audioChannel;
        this.dataChannel = dataChannel;
    }

    public void pushMessage(RTMPMessage message) {
        IRTMPEvent body = message.getBody();
        int channel = body instanceof VideoData ? videoChannel : body instanceof AudioData ? audioChannel : dataChannel;
        conn.getChannel(channel).write(body);
    }
}
