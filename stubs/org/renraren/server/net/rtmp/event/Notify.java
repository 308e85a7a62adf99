// Stand-in for the RTMP library's Notify (an AMF0 data message, type 18): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.server.service.PendingCall;

public class Notify extends BaseEvent {
    protected PendingCall call;

    /** A message whose AMF0 body is already written. */
    public Notify(IoBuffer data) {
        this.data = data;
    }

    public PendingCall getCall() {
        return call;
    }

    public byte getDataType() {
        return 18;
    }
}
