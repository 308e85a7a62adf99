// Stand-in for a service call's result callback: a plain stand-in written for this project.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
