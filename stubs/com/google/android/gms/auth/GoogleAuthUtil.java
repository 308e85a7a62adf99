// Stand-in for the sign-in service's token calls: a plain stand-in written for this project.
// A token is the URL-safe Base64 (with padding) of "<account name> <scope>" in UTF-8, so the same
// account and scope always give the same token and there is nothing to clear.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        // Never throws UserRecoverableAuthException here, unlike Google Play services' getToken,
        // which throws it while the user still has to approve the scope.
        return Base64.encodeToString((accountName + " " + scope).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static void clearToken(Context context, String token) {
    }
}
