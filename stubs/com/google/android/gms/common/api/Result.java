// Stand-in for a service call's result: a plain stand-in written for this project.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
