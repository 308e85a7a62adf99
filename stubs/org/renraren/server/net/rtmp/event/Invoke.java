// Stand-in for the RTMP library's Invoke (an AMF0 command, type 20): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

import org.renraren.server.service.PendingCall;

public class Invoke extends Notify {
    private final int invokeId;
    private final Object command;

    /** On the wire: method name, invokeId, command object, then the call's arguments. */
    public Invoke(int invokeId, Object command, PendingCall call) {
        super(null);
        this.invokeId = invokeId;
        this.command = command;
        this.call = call;
    }

    public int getInvokeId() {
        return invokeId;
    }

    public Object getCommand() {
        return command;
    }

    public byte getDataType() {
        return 20;
    }
}
