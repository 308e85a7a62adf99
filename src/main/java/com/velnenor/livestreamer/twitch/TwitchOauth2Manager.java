/*
 * Runs the Twitch authorization-code exchange and the authenticated API calls that use the
 * resulting token. retrieveAndStoreAccessToken trades a code, such as one
 * extractAuthCodeFromRedirectUrl pulls from a redirect URL, for a token stored under the storage
 * id from Oauth2Params. Each API method then calls loadCredential, which rebuilds a
 * TwitchOAuth2Credential from the flow's store, creates a request factory with it so the
 * credential initializes every request, and sends one GET, POST or PUT. loadCredential returns
 * null when nothing is stored under that id, so the exchange has to happen first. Methods that
 * parse JSON replies set a JsonObjectParser on the request so parseAs can map the reply onto the
 * Twitch*Response classes.
 */
package com.velnenor.livestreamer.twitch;

import android.net.Uri;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.auth.oauth2.DataStoreCredentialRefreshListener;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.GenericData;
import com.velnenor.livestreamer.oauth2.Oauth2Manager;
import com.velnenor.livestreamer.oauth2.Oauth2Params;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;

public class TwitchOauth2Manager extends Oauth2Manager {
    /**
     * The channel-specific methods append a channel name to these prefixes, and a suffix for
     * commercials and chat, without escaping the name.
     */
    public static final String SEARCH_GAMES_RQURL = "https://api.twitch.tv/kraken/search/games";
    public static final String LIST_INGESTS_RQURL = "https://api.twitch.tv/kraken/ingests";
    public static final String CHANNELINFO_RQURL = "https://api.twitch.tv/kraken/channel";
    public static final String CHANNEL_API_PFX_RQURL = "https://api.twitch.tv/api/channels/";
    public static final String CHAT_SUFF_RQURL = "/chat_properties";
    private static final String TAG = "TwitchOauth2Flow";
    /**
     * Holds the last token parsed by retrieveAndStoreAccessToken; the API methods read their
     * credential from the store, not from this field.
     */
    private TwitchTokenResponse mTwitchOauth2Token = null;

    /**
     * Kept here as well as passed to super so newCredential can copy them into each
     * TwitchOAuth2Credential it builds.
     */
    private String mClientId = "";
    private String mClientSecret = "";

    public static final String USER_INFO_RQURL = "https://api.twitch.tv/kraken/user";
    public static final String STREAM_INFO_PFX_RQURL = "https://api.twitch.tv/kraken/streams/";
    public static final String RUN_COMMERCIAL_SUFF_RQURL = "/commercial";
    public static final String SET_CHANNEL_PFX_RQURL = "https://api.twitch.tv/kraken/channels/";

    /**
     * mFlow and mOauth2Params, used throughout this class, come from Oauth2Manager.
     */
    public TwitchOauth2Manager(final CredentialStore credentialStore, String clientId, String clientSecret) {
        super(credentialStore, Oauth2Params.TWITCH_OAUTH2, clientId, clientSecret);
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    @Override
    public void retrieveAndStoreAccessToken(String authorizationCode) throws IOException {
        // Make an authorization code token request.
        final AuthorizationCodeTokenRequest rq = mFlow.newTokenRequest(authorizationCode);
        rq.setScopes(Arrays.asList(mOauth2Params.getScopes()));
        rq.setRedirectUri(mOauth2Params.getRedirectUri());
        final HttpResponse httpResp;
        // Execute the request.
        httpResp = rq.executeUnparsed();

        // Parsing is done here rather than by the library token parser, so the fields of
        // TwitchTokenResponse are read.
        if (httpResp != null) {
            mTwitchOauth2Token = httpResp.parseAs(TwitchTokenResponse.class);
            TokenResponse tokenResponse = mTwitchOauth2Token.clone();

            // Store the credentials in the credential store or store in credential datastore.
            mFlow.createAndStoreCredential(tokenResponse, mOauth2Params.getStorageId());
        }
    }

    /**
     * Sends a GET to the API URL from Oauth2Params with the loaded credential and returns the body
     * as text, or the literal error when the request or response is null.
     */
    public String executeApiCall() throws IOException {
        final HttpRequestFactory httpRqFactory;
        String result = "error";
        final Credential credential = loadCredential();
        httpRqFactory = HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(mOauth2Params.getApiUrl());
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        if (httpRq != null) {
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null) {
                result = httpResp.parseAsString();
            }
        }
        return result;
    }

    /**
     * Sends length as form data in a POST and returns true only when the status is 204. An
     * HttpResponseException thrown by execute is caught, so error statuses also return false.
     * Other IOExceptions still reach the caller.
     */
    public boolean runCommercial(final String channel, final int lengthSec) throws IOException {
        final HttpRequestFactory httpRqFactory;
        boolean res = false;
        final Credential credential = loadCredential();
        httpRqFactory = HTTP_TRANSPORT.createRequestFactory(credential);

        // e.g. channel foo gives the path channels/foo/commercial.
        final GenericUrl rqUrl = new GenericUrl(SET_CHANNEL_PFX_RQURL + channel + RUN_COMMERCIAL_SUFF_RQURL);

        final GenericData data = new GenericData();
        // Sent form-encoded as given, e.g. lengthSec 30 becomes length=30.
        data.put("length", lengthSec);

        final UrlEncodedContent urlContent = new UrlEncodedContent(data);

        final HttpRequest httpRq = httpRqFactory.buildPostRequest(rqUrl, urlContent);
        if (httpRq != null) {
            try {
                final HttpResponse httpResp = httpRq.execute();
                if (httpResp != null) {
                    final String bodyResp = httpResp.parseAsString();
                    // 204 is the only status counted as success here; any other 2xx status leaves
                    // res false.
                    if (httpResp.getStatusCode() == 204) {
                        res = true;
                    } else {
                        res = false;
                    }
                }
            } catch (HttpResponseException httpExx) {
                // catch and handle error 422
                httpExx.getStatusCode();
            }
        }
        return res;
    }

    /**
     * Sends a JSON PUT to the channel path and returns true only on status 200. Unlike
     * runCommercial, this method does not catch HttpResponseException, so error statuses reach the
     * caller as exceptions.
     */
    public boolean updateBroadcastTitles(final String channel, String broadcastTitle, String gameTitle) throws IOException {
        final HttpRequestFactory httpRqFactory;
        boolean res = false;
        final Credential credential = loadCredential();
        httpRqFactory = HTTP_TRANSPORT.createRequestFactory(credential);

        final GenericUrl rqUrl = new GenericUrl(SET_CHANNEL_PFX_RQURL + channel);

        // Nests the two titles under channel, e.g. titles Speedrun and Chess give
        // {"channel":{"status":"Speedrun","game":"Chess"}}.
        final GenericData channelData = new GenericData();
        channelData.put("status", broadcastTitle);
        channelData.put("game", gameTitle);
        final GenericData data = new GenericData();
        data.put("channel", channelData);

        final JsonHttpContent jsonContent = new JsonHttpContent(JSON_FACTORY, data);
        final UrlEncodedContent urlContent = new UrlEncodedContent(data);

        // Only the JSON content is sent, through the credential-initialized factory, so the
        // request carries the OAuth and Client-ID headers.
        final HttpRequest httpRq = httpRqFactory.buildPutRequest(rqUrl, jsonContent);
        if (httpRq != null) {
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null) {
                final String bodyResp = httpResp.parseAsString();
                if (httpResp.getStatusCode() == 200) {
                    res = true;
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Searches games with q set to title and type=suggest, and returns the names of the matches in
     * the order the server sent them.
     */
    public String[] findGamesByTitle(String title) throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory = HTTP_TRANSPORT.createRequestFactory(credential);
        // A Uri built from query parameters alone prints as just its query string with values
        // percent-encoded. For example, title Half Life gives ?q=Half%20Life&type=suggest, which
        // is appended straight to the search URL.
        final Uri uri = new Uri.Builder()
                .appendQueryParameter("q", title)
                .appendQueryParameter("type", "suggest")
                .build();
        final GenericUrl rqUrl = new GenericUrl(SEARCH_GAMES_RQURL + uri.toString());
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        String[] results = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null) {
                final TwitchMatchGameNamesResponse foundMatches = httpResp.parseAs(TwitchMatchGameNamesResponse.class);
                // A null reply, a null list or an empty list leaves results null, so callers get
                // null rather than an empty array when nothing matches.
                if (foundMatches != null && foundMatches.games != null && foundMatches.games.size() > 0) {
                    results = new String[foundMatches.games.size()];
                    for (int gC = 0; gC < foundMatches.games.size(); gC++) {
                        results[gC] = new String(foundMatches.games.get(gC).name);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns the parsed ingest list. Unlike getChatInfo, this method checks isSuccessStatusCode
     * and throws a RuntimeException carrying the status message instead of parsing a failed reply.
     */
    public TwitchIngestListResponse getIngestServers() throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory =
                HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(LIST_INGESTS_RQURL);
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        TwitchIngestListResponse result = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null && httpResp.isSuccessStatusCode()) {
                result = httpResp.parseAs(TwitchIngestListResponse.class);
            } else {
                throw new RuntimeException(httpResp.getStatusMessage());
            }
        }

        return result;
    }

    /**
     * The URL takes no channel name, so the request identifies the channel only through the
     * credential's headers. The reply passes through the same success check as getIngestServers.
     */
    public TwitchChannelInfoResponse getChannelInfo() throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory =
                HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(CHANNELINFO_RQURL);
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        TwitchChannelInfoResponse result = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null && httpResp.isSuccessStatusCode()) {
                result = httpResp.parseAs(TwitchChannelInfoResponse.class);
            } else {
                throw new RuntimeException(httpResp.getStatusMessage());
            }
        }

        return result;
    }

    /**
     * Uses the api channels prefix plus chat_properties, e.g. channel foo gives
     * channels/foo/chat_properties. The body is parsed without checking the status.
     */
    public TwitchChatInfoResponse getChatInfo(String channel) throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory =
                HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(CHANNEL_API_PFX_RQURL + channel + CHAT_SUFF_RQURL);
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        TwitchChatInfoResponse result = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null) {
                result = httpResp.parseAs(TwitchChatInfoResponse.class);
            }
        }

        return result;
    }

    /**
     * Same pattern as getChannelInfo: no argument in the URL, a success check, then parsing into
     * TwitchUserInfoResponse.
     */
    public TwitchUserInfoResponse getUserInfo() throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory =
                HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(USER_INFO_RQURL);
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        TwitchUserInfoResponse result = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null && httpResp.isSuccessStatusCode()) {
                result = httpResp.parseAs(TwitchUserInfoResponse.class);
            } else {
                throw new RuntimeException(httpResp.getStatusMessage());
            }
        }

        return result;
    }

    /**
     * Appends the channel to the streams prefix, e.g. channel foo gives streams/foo, and applies
     * the same success check as getIngestServers.
     */
    public TwitchStreamInfoResponse getStreamInfo(final String channel) throws IOException {
        final Credential credential = loadCredential();
        final HttpRequestFactory httpRqFactory =
                HTTP_TRANSPORT.createRequestFactory(credential);
        final GenericUrl rqUrl = new GenericUrl(STREAM_INFO_PFX_RQURL + channel);
        final HttpRequest httpRq = httpRqFactory.buildGetRequest(rqUrl);
        TwitchStreamInfoResponse result = null;
        if (httpRq != null) {
            // for proper JSON response parsing respective parser must be set
            httpRq.setParser(new JsonObjectParser(JSON_FACTORY));
            final HttpResponse httpResp = httpRq.execute();
            if (httpResp != null && httpResp.isSuccessStatusCode()) {
                result = httpResp.parseAs(TwitchStreamInfoResponse.class);
            } else {
                throw new RuntimeException(httpResp.getStatusMessage());
            }
        }

        return result;
    }

    @Override
    public String extractAuthCodeFromRedirectUrl(String url) {
        String code = "";
        String encodedQuery = Uri.parse(url).getQueryParameter("code");
        if (encodedQuery == null) {
            // redirect without an authorization code
            return code;
        }
        try {
            code = URLDecoder.decode(encodedQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            code = "";
        }
        return code;
    }

    @Override
    public Credential loadCredential() throws IOException {
        final String storageId = mOauth2Params.getStorageId();
        // credential has to be recreated here
        final TwitchOAuth2Credential credential = newCredential(storageId, mClientId, mClientSecret);
        // Check if a DataStore is defined for this flow.
        if (mFlow.getCredentialDataStore() != null) {
            // Try to load from the data store.
            final StoredCredential stored = mFlow.getCredentialDataStore().get(storageId);

            // A miss in the data store returns null without trying the CredentialStore.
            if (stored == null) {
                // Was not in the data store so it was not loaded.
                return null;
            }
            // All three stored values are copied so expiry checks and refreshes work from what was
            // saved.
            credential.setAccessToken(stored.getAccessToken());
            credential.setRefreshToken(stored.getRefreshToken());
            credential.setExpirationTimeMilliseconds(stored.getExpirationTimeMilliseconds());

        } else if (mFlow.getCredentialStore() != null) {
            // Else try to load from the credential store.
            if (!mFlow.getCredentialStore().load(storageId, credential)) {
                // Was not in the credential store so it was not loaded.
                return null;
            }
        }
        // Also reached when the flow has neither store; the credential then holds no tokens.
        return credential;
    }

    /**
     * Copies the flow's transport, JSON factory, token URL, client authentication, request
     * initializer and clock onto a Twitch builder. It also adds a refresh listener, so refreshed
     * tokens are written back under userId.
     */
    private TwitchOAuth2Credential newCredential(
            String userId, String clientId, String clientSecret) {
        TwitchOAuth2Credential.Builder builder = new TwitchOAuth2Credential.Builder(mFlow.getMethod());

        builder.setTransport(mFlow.getTransport());
        builder.setJsonFactory(mFlow.getJsonFactory());
        builder.setTokenServerEncodedUrl(mFlow.getTokenServerEncodedUrl());
        builder.setClientAuthentication(mFlow.getClientAuthentication());
        builder.setRequestInitializer(mFlow.getRequestInitializer());
        builder.setClock(mFlow.getClock());

        // Uses the same data-store-first order as loadCredential, so refreshed tokens return to
        // the store they were read from.
        if (mFlow.getCredentialDataStore() != null) {
            builder.addRefreshListener(new DataStoreCredentialRefreshListener(
                    userId, mFlow.getCredentialDataStore()));
        } else if (mFlow.getCredentialStore() != null) {
            builder.addRefreshListener(
                    new CredentialStoreRefreshListener(userId, mFlow.getCredentialStore()));
        }

        TwitchOAuth2Credential credential = builder.build();
        // The id and secret are set after build because the builder has no field for them;
        // executeRefreshToken and initialize read the id.
        if (credential != null) {
            credential.setClientId(clientId);
            credential.setClientSecret(clientSecret);
        }
        return credential;
    }

    private Collection<String> convertScopesToString(String[] scopesConcat) {
        return Arrays.asList(scopesConcat);
    }

    /**
     * Deletes the entry for the storage id through the flow's CredentialStore, passing null as the
     * credential.
     */
    @Override
    public void clearCredentials() throws IOException {
        mFlow.getCredentialStore().delete(mOauth2Params.getStorageId(), null);
    }
}
