// Stand-in for the RTMP library's IPendingServiceCall: a small working replacement written for this project.
package org.renraren.server.api.service;

public interface IPendingServiceCall {
    String getServiceMethodName();

    Object getResult();
}
