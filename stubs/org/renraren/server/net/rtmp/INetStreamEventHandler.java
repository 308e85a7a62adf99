// Stand-in for the RTMP library's INetStreamEventHandler: a small working replacement written for this project.
package org.renraren.server.net.rtmp;

import org.renraren.server.net.rtmp.event.Notify;

public interface INetStreamEventHandler {
    void onStreamEvent(Notify notify);
}
