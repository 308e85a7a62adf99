// Stand-in for the RTMP library's ClientExceptionHandler: a small working replacement written for this project.
package org.renraren.server.net.rtmp;

public interface ClientExceptionHandler {
    void handleException(Throwable throwable);
}
