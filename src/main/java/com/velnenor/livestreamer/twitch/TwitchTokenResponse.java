/*
 * Maps an OAuth2 token response onto fields by JSON key through the Google HTTP client's
 * GenericJson, and adds a list of scopes. Setters return this for chaining. Access token and token
 * type reject null through Preconditions.checkNotNull, which throws NullPointerException, while
 * expiry, refresh token and scope accept null. clone converts to the library's TokenResponse
 * instead of copying this class.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.util.ArrayList;

/**
 * Alternate version of TokenResponse with Twitch specific overrides
 *
 */
@SuppressWarnings("javadoc")
public class TwitchTokenResponse extends GenericJson {

    /** Value of the access token. */
    @Key("access_token")
    private String accessToken;

    /** Type of the access token. */
    @Key("token_type")
    private String tokenType;

    /** Value of the expires in (seconds) parameter. */
    @Key("expires_in")
    private Long expiresInSeconds;

    /** Value of the refresh token parameter parameter. */
    @Key("refresh_token")
    private String refreshToken;

    /**
     * The annotation gives no name, so the JSON key is the field name, scope, read as a list of
     * strings.
     */
    @Key
    private ArrayList<String> scope;


    public final String getAccessToken() {
      return accessToken;
    }

    public TwitchTokenResponse setAccessToken(String accessToken) {
      this.accessToken = Preconditions.checkNotNull(accessToken);
      return this;
    }

    public final String getTokenType() {
      return tokenType;
    }

    public TwitchTokenResponse setTokenType(String tokenType) {
      this.tokenType = Preconditions.checkNotNull(tokenType);
      return this;
    }

    public final Long getExpiresInSeconds() {
      return expiresInSeconds;
    }

    public TwitchTokenResponse setExpiresInSeconds(Long expiresInSeconds) {
      this.expiresInSeconds = expiresInSeconds;
      return this;
    }

    public final String getRefreshToken() {
      return refreshToken;
    }

    public TwitchTokenResponse setRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    public final ArrayList<String> getScope() {
        return scope;
    }

    public TwitchTokenResponse setScope(ArrayList<String> scope) {
        this.scope = scope;
        return this;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.api.client.json.GenericJson#set(java.lang.String,
     * java.lang.Object)
     */
    @Override
    public TwitchTokenResponse set(String fieldName, Object value) {
      // Narrows the inherited return type so that chained calls keep this class.
      return (TwitchTokenResponse) super.set(fieldName, value);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.api.client.json.GenericJson#clone()
     */
    @Override
    public TokenResponse clone() {
        // The copy carries the access token, refresh token and expiry only, and leaves token type
        // and scope unset. The returned object is a TokenResponse, not this class.
        TokenResponse tkResp = new TokenResponse();
        tkResp.setAccessToken(this.accessToken);
        tkResp.setRefreshToken(this.refreshToken);
        tkResp.setExpiresInSeconds(this.expiresInSeconds);
        return tkResp;
    }
}
