// Stand-in for the RTMP library's RTMPMinaConnection (an RTMPConnection over a MINA session): a small working replacement written for this project.
package org.renraren.server.net.rtmp;

import org.apache.mina.core.session.IoSession;
import org.renraren.server.net.rtmp.message.Packet;

public class RTMPMinaConnection extends RTMPConnection {
    private IoSession session;

    public void setSession(IoSession session) {
        this.session = session;
    }

    /** Encoding runs in the writing thread, so writes are serialised to keep the chunks in order. */
    @Override
    public synchronized void write(Packet packet) {
        session.write(packet);
    }

    @Override
    public void close() {
        session.closeNow();
    }
}
