/*
 * Extends the parent stream over video, audio and data channels with an optional fourth FLV source
 * channel, which close shuts after the parent's own close.
 */
package org.renraren.server.stream;

import org.renraren.server.net.rtmp.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output stream
 *
 */
public class TwOutputStream extends OutputStream {
    protected static Logger log = LoggerFactory.getLogger(OutputStream.class);

    /**
     * FLV source channel
     */
    private Channel flvSource;

    public TwOutputStream(Channel video, Channel audio, Channel data ) {
        super(video, audio, data);
    }
    /**
     * Keeps the extra channel so close and getFlvSource can reach it.
     */
    public TwOutputStream(Channel video, Channel audio, Channel data, Channel flvSource ) {
        super(video, audio, data);
        this.flvSource = flvSource;
    }

    @Override
    public void close() {
        // Parent cleanup runs before the FLV source is closed.
        super.close();
        // the three-channel constructor leaves no FLV source
        if (flvSource != null) {
            flvSource.close();
        }
    }

    /**
     * Callers must handle a null result.
     */
    public Channel getFlvSource() {
        return flvSource;
    }
}
