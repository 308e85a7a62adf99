// Stand-in for the RTMP library's PendingCall (a command, its result and the callback waiting for it): a small working replacement written for this project.
package org.renraren.server.service;

import org.renraren.server.api.service.IPendingServiceCall;
import org.renraren.server.api.service.IPendingServiceCallback;

public class PendingCall implements IPendingServiceCall {
    private final String method;
    private final Object[] arguments;
    private Object result;
    private IPendingServiceCallback callback;

    public PendingCall(String method, Object[] arguments) {
        this.method = method;
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    public String getServiceMethodName() {
        return method;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public IPendingServiceCallback getCallback() {
        return callback;
    }

    public void setCallback(IPendingServiceCallback callback) {
        this.callback = callback;
    }
}
