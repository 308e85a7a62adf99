// Stand-in for the profile service entry points: a plain stand-in written for this project.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN =
            new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE =
            new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
