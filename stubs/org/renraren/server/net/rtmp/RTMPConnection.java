// Stand-in for the RTMP library's RTMPConnection: a small working replacement written for this project.
package org.renraren.server.net.rtmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.renraren.server.api.service.IPendingServiceCallback;
import org.renraren.server.net.rtmp.codec.RTMP;
import org.renraren.server.net.rtmp.event.Invoke;
import org.renraren.server.net.rtmp.message.Packet;
import org.renraren.server.service.PendingCall;

public abstract class RTMPConnection {
    public static final String RTMP_CONNECTION_KEY = "rtmp.conn";

    private final RTMP state = new RTMP();
    private final AtomicInteger invokeId = new AtomicInteger(1);
    /** Calls waiting for _result or _error, by invoke id. */
    final Map<Integer, PendingCall> pendingCalls = new ConcurrentHashMap<Integer, PendingCall>();
    /** Message stream id of each chunk stream that belongs to a NetStream; the others use 0. */
    protected final Map<Integer, Integer> channelStreams = new ConcurrentHashMap<Integer, Integer>();

    public RTMP getState() {
        return state;
    }

    public Channel getChannel(int id) {
        return new Channel(this, id);
    }

    int getStreamId(int channelId) {
        Integer streamId = channelStreams.get(channelId);
        return streamId == null ? 0 : streamId;
    }

    /** Sends the command on the channel; a callback, if given, gets the call back with its result. */
    public void invoke(PendingCall call, Object command, int channel, IPendingServiceCallback callback) {
        int id = invokeId.getAndIncrement();
        if (callback != null) {
            call.setCallback(callback);
            pendingCalls.put(id, call);
        }
        getChannel(channel).write(new Invoke(id, command, call));
    }

    public abstract void write(Packet packet);

    public abstract void close();
}
