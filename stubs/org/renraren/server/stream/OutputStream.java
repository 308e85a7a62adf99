// Stand-in for the RTMP library's OutputStream (the channels of one published stream): a small working replacement written for this project.
package org.renraren.server.stream;

import org.renraren.server.net.rtmp.Channel;

public class OutputStream {
    private final Channel video;
    private final Channel audio;
    private final Channel data;

    public OutputStream(Channel video, Channel audio, Channel data) {
        this.video = video;
        this.audio = audio;
        this.data = data;
    }

    public Channel getVideo() {
        return video;
    }

    public Channel getAudio() {
        return audio;
    }

    public Channel getData() {
        return data;
    }

    public void close() {
        video.close();
        audio.close();
        data.close();
    }
}
