// Stand-in for a sign-in service API handle: a plain stand-in written for this project. The
// stand-in client offers one API, so the handle carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
