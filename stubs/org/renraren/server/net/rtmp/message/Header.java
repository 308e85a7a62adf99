// Stand-in for the RTMP library's message Header: a small working replacement written for this project.
package org.renraren.server.net.rtmp.message;

public class Header {
    private int channelId;
    private int timer;
    private byte dataType;
    private int streamId;

    /** The chunk stream id. */
    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
