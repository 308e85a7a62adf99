package com.velnenor.livestreamer.oauth2;

import com.google.api.client.auth.oauth2.Credential;
import com.velnenor.livestreamer.twitch.TwitchQueryParameterAccessMethod;

/**
 * OAuth2 settings of each platform: access method, endpoints, redirect URI, scopes and the id the
 * credential is stored under.
 */
public enum Oauth2Params {
    /**
     * The redirect URI is only matched as a prefix by the login WebView; it never has to load.
     */
    TWITCH_OAUTH2(TwitchQueryParameterAccessMethod.getInstance(),
            "https://api.twitch.tv/kraken/oauth2/token",
            "https://api.twitch.tv/kraken/oauth2/authorize",
            "https://localhost/twitch_oauth2_redirect",
            new String[] {"user_read", "channel_read", "channel_editor", "channel_commercial",
                    "chat_login"},
            "twitch_oauth2",
            "https://api.twitch.tv/kraken");

    private final Credential.AccessMethod mAccessMethod;
    private final String mTokenServerUrl;
    private final String mAuthorizationServerEncodedUrl;
    private final String mRedirectUri;
    private final String[] mScopes;
    private final String mStorageId;
    private final String mApiUrl;

    private Oauth2Params(Credential.AccessMethod accessMethod, String tokenServerUrl,
            String authorizationServerEncodedUrl, String redirectUri, String[] scopes,
            String storageId, String apiUrl) {
        mAccessMethod = accessMethod;
        mTokenServerUrl = tokenServerUrl;
        mAuthorizationServerEncodedUrl = authorizationServerEncodedUrl;
        mRedirectUri = redirectUri;
        mScopes = scopes;
        mStorageId = storageId;
        mApiUrl = apiUrl;
    }

    public Credential.AccessMethod getAccessMethod() {
        return mAccessMethod;
    }

    public String getTokenServerUrl() {
        return mTokenServerUrl;
    }

    public String getAuthorizationServerEncodedUrl() {
        return mAuthorizationServerEncodedUrl;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String[] getScopes() {
        return mScopes;
    }

    public String getStorageId() {
        return mStorageId;
    }

    public String getApiUrl() {
        return mApiUrl;
    }
}
