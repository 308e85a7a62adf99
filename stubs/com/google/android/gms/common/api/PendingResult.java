// Stand-in for a service call's pending result: a plain stand-in written for this project. The
// stand-in services finish their work before returning, so the result is handed over at once and
// the wait limit never applies.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback, long maxTime,
            TimeUnit units) {
        callback.onResult(mResult);
    }
}
