// Stand-in for the RTMP library's IPendingServiceCallback: a small working replacement written for this project.
package org.renraren.server.api.service;

public interface IPendingServiceCallback {
    void resultReceived(IPendingServiceCall call);
}
