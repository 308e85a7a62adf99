// Stand-in for the RTMP library's RTMP (per-connection protocol state): a small working replacement written for this project.
package org.renraren.server.net.rtmp.codec;

import java.util.HashMap;
import java.util.Map;

public class RTMP {
    int readChunkSize = 128;
    boolean handshakeDone;
    /** Decoder state of each incoming chunk stream. */
    final Map<Integer, RTMPMinaProtocolDecoder.ChunkState> chunkStates = new HashMap<Integer, RTMPMinaProtocolDecoder.ChunkState>();

    public void setReadChunkSize(int readChunkSize) {
        this.readChunkSize = readChunkSize;
    }
}
