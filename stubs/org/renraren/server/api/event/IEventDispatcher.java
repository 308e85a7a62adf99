// Stand-in for the RTMP library's IEventDispatcher: a small working replacement written for this project.
package org.renraren.server.api.event;

public interface IEventDispatcher {
    void dispatchEvent(IEvent event);
}
