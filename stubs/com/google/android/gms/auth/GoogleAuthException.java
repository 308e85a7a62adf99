// Stand-in for the sign-in service's auth failure: a plain stand-in written for this project.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
