/*
 * Lets a client connection publish on channels it chooses itself. addClientStream records a stream
 * id, and createOutputStream maps each of the four channels to that id in channelStreams before it
 * wraps them in a TwOutputStream. If addClientStream has not been called first, the channels get
 * the field's initial 0. invoke(call, channel) sends a command on one of those channels.
 */
package org.renraren.server.net.rtmp;

import org.renraren.server.service.PendingCall;
import org.renraren.server.stream.TwOutputStream;

/**
 * Connection that sends stream commands on a given channel and builds output streams with an FLV
 * source channel.
 */
public class TwRtmpMinaConnection extends RTMPMinaConnection {

    // The stream that owns the channels created next
    private int clientStreamId;

    /**
     * Sends the call as a command on the given channel, with the message stream id of that channel.
     * No result is waited for.
     */
    public void invoke(PendingCall call, int channel) {
        invoke(call, null, channel, null);
    }

    public void addClientStream(RTMPClient.NetStream stream) {
        // Later calls overwrite the id; channels mapped earlier keep the id they were given.
        clientStreamId = stream.getStreamId();
    }

    /**
     * The data channel is the NetStream channel; all four channels carry the last added stream's id.
     */
    public TwOutputStream createOutputStream(int sourceChannel, int netStreamChannel, int videoChannel,
            int audioChannel) {
        // Every channel is mapped before the output stream is built; a channel number given twice
        // is simply mapped twice to the same id.
        for (int channel : new int[] {sourceChannel, netStreamChannel, videoChannel, audioChannel}) {
            channelStreams.put(channel, clientStreamId);
        }
        // The argument order differs from this method's parameters: video, audio, NetStream, then
        // source.
        return new TwOutputStream(getChannel(videoChannel), getChannel(audioChannel),
                getChannel(netStreamChannel), getChannel(sourceChannel));
    }
}
