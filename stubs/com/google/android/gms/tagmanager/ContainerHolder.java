// Stand-in for the tag service's container holder: a plain stand-in written for this project.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

public interface ContainerHolder extends Result {
    Container getContainer();
}
