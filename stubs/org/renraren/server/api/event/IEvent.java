// Stand-in for the RTMP library's IEvent: a small working replacement written for this project.
package org.renraren.server.api.event;

public interface IEvent {
}
