// Stand-in for the RTMP library's ClientBW (set peer bandwidth, type 6): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

public class ClientBW extends BaseEvent {
    private final int bandwidth;
    private final byte limitType;

    public ClientBW(int bandwidth, byte limitType) {
        this.bandwidth = bandwidth;
        this.limitType = limitType;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public byte getLimitType() {
        return limitType;
    }

    public byte getDataType() {
        return 6;
    }
}
