// Stand-in for a sign-in service scope: a plain stand-in written for this project. The stand-in
// client grants every scope, so the scope is not kept.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
