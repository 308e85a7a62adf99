/*
 * Adapts the library OAuth2 Credential to Twitch: executeRefreshToken sends the refresh token to
 * the token server with client_id added to the URL, and initialize sets OAuth, Client-ID and
 * Accept headers on each request it initializes. Instances come from the nested Builder. The
 * client id and secret are set through setters after build, as TwitchOauth2Manager.newCredential
 * does, so the id must be set before any refresh or request reads it.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;

public class TwitchOAuth2Credential extends Credential {
    private String mClientSecret = "";
    private String mClientId = "";

   protected TwitchOAuth2Credential(Builder builder) {
        super(builder);
    }

    @Override
    protected TokenResponse executeRefreshToken() throws IOException {
        final TokenResponse tokenResponse;
        if (super.getRefreshToken() == null) {
            //refresh is impossible because refresh token is not provided
            tokenResponse = null;
        } else {
            // The client id is concatenated without encoding, e.g. client id abc gives the token
            // URL followed by ?client_id=abc.
            RefreshTokenRequest refreshRq = new RefreshTokenRequest(super.getTransport(), super.getJsonFactory(),
                    new GenericUrl(super.getTokenServerEncodedUrl() + "?client_id=" + mClientId), super.getRefreshToken());
            refreshRq.setClientAuthentication(super.getClientAuthentication());

            final HttpResponse httpResp;
            // Execute the request.
            httpResp = refreshRq.executeUnparsed();
            if (httpResp != null) {
                TwitchTokenResponse twitchTokenRes = httpResp.parseAs(TwitchTokenResponse.class);
                tokenResponse = twitchTokenRes.clone();
            } else {
                tokenResponse = null;
            }
        }

        return tokenResponse;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        super.initialize(request);
        HttpHeaders headers = request.getHeaders();
        headers.setAuthorization("OAuth " + getAccessToken());
        headers.set("Client-ID", getClientId());
        // TODO: make these headers passed by params
        headers.setAccept("application/vnd.twitchtv.v1+json");
     }

    /**
     * build() is overridden so the builder chain yields the Twitch subclass instead of a plain
     * Credential.
     */
    public static class Builder extends Credential.Builder {
        public Builder(AccessMethod method) {
            super(method);
        }

        @Override
        public TwitchOAuth2Credential build() {
            return new TwitchOAuth2Credential(this);
        }
    }

    private Object getClientSecret() {
        return mClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }


}
