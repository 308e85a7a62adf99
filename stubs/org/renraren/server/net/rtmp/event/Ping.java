// Stand-in for the RTMP library's Ping (a user control message, type 4): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

public class Ping extends BaseEvent {
    public static final short PING_CLIENT = 6;
    public static final short PONG_SERVER = 7;

    private short eventType;
    private int value2;

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public int getValue2() {
        return value2;
    }

    public void setValue2(int value2) {
        this.value2 = value2;
    }

    public byte getDataType() {
        return 4;
    }
}
