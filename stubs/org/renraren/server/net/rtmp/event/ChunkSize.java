// Stand-in for the RTMP library's ChunkSize (set chunk size, type 1): a small working replacement written for this project.
package org.renraren.server.net.rtmp.event;

public class ChunkSize extends BaseEvent {
    private final int size;

    public ChunkSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public byte getDataType() {
        return 1;
    }
}
