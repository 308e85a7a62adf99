/*
 * Adapts ConnectionConsumer to the four-channel form TwOutputStream setups use, passing only the
 * video, audio and data channels to the parent.
 */
package org.renraren.server.stream.consumer;

import org.renraren.server.net.rtmp.TwRtmpMinaConnection;

/**
 * Consumer for the channels of a TwOutputStream. Nothing is written on the FLV source channel.
 */
public class TwConnectionConsumer extends ConnectionConsumer {

    public TwConnectionConsumer(TwRtmpMinaConnection conn, int videoChannel, int audioChannel,
            int dataChannel, int flvSourceChannel) {
        super(conn, videoChannel, audioChannel, dataChannel);
    }
}
