package com.velnenor.livestreamer.twitch;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Access method that sends the access token as the "oauth_token" URL query parameter. It keeps no state,
 * so one shared instance serves every credential.
 */
public class TwitchQueryParameterAccessMethod implements Credential.AccessMethod {
    private static final TwitchQueryParameterAccessMethod mInstance =
            new TwitchQueryParameterAccessMethod();

    private static final String PARAM_NAME = "oauth_token";

    private TwitchQueryParameterAccessMethod() {
    }

    public static TwitchQueryParameterAccessMethod getInstance() {
        return mInstance;
    }

    public void intercept(HttpRequest request, String accessToken)
            throws IOException {
        request.getUrl().set(PARAM_NAME, accessToken);
    }

    public String getAccessTokenFromRequest(HttpRequest request) {
        Object tokenValue = request.getUrl().get(PARAM_NAME);

        // Null when the URL carries no oauth_token parameter.
        return tokenValue == null ? null :
                tokenValue.toString();
    }
}
