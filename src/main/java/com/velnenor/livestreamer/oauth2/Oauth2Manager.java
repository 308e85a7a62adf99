package com.velnenor.livestreamer.oauth2;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Handles communication with the remote platforms (backend implementations dependent upon).
 */
public abstract class Oauth2Manager {
   private static final String TAG = "Oauth2Manager";

   /**
    * Transport and JSON factory are static and shared by every manager instance.
    */
   protected static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

   /** Json factory */
   protected static final JsonFactory JSON_FACTORY = new JacksonFactory();

   protected final CredentialStore mCredentialStore;
   protected Oauth2Params mOauth2Params;

   protected AuthorizationCodeFlow mFlow;

   /**
    * Constructor.
    *
    * @param credentialStore com.google.api.client.auth.oauth2.CredentialStore
    * @param oauth2Params com.velnenor.livestreamer.oauth2.Oauth2Params
    * @param clientId client id
    * @param clientSecret client secret
    */
   public Oauth2Manager(CredentialStore credentialStore, Oauth2Params oauth2Params,
           String clientId, String clientSecret) {
       mCredentialStore = credentialStore;

       mOauth2Params = oauth2Params;

       ClientParametersAuthentication clnParamsAuth = new ClientParametersAuthentication(clientId,
               clientSecret);

       // Client id and secret are sent as request parameters on token requests. Token and
       // authorization endpoints come from oauth2Params.
       AuthorizationCodeFlow.Builder builder = new AuthorizationCodeFlow.Builder(
               oauth2Params.getAccessMethod(), HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(
                       oauth2Params.getTokenServerUrl()), clnParamsAuth, clientId,
               oauth2Params.getAuthorizationServerEncodedUrl());
       // The flow's store backs createAndStoreCredential, loadCredential and clearCredentials.
       builder.setCredentialStore(mCredentialStore);
       mFlow = builder.build();
   }

   /**
    * Enables external activities to retrieve the authorization url based on information provided at construction time.
    *
    * @return authorization url
    */
   public String getAuthorizationUrl() {
       // Start the authorization
       AuthorizationCodeRequestUrl authRqUrl = mFlow.newAuthorizationUrl();
       // The token request sends the same redirect URI. OAuth 2.0 rejects a code exchange whose
       // redirect_uri differs from the authorization request's.
       authRqUrl.setRedirectUri(mOauth2Params.getRedirectUri());
       authRqUrl.setScopes(convertScopesToString(mOauth2Params.getScopes()));
       return authRqUrl.build();
   }

   /**
    * Extracts the authorization code from the redirect URL.
    *
    * @param callbackUrl the redirect url from the oauth module.
    * @return code the authorization code
    * @throws IOException
    */
   public abstract String extractAuthCodeFromRedirectUrl(String callbackUrl) throws IOException;

   /**
    * Helper gets the access token and stores it in the credential store.
    *
    * @throws IOException if the HTTP request failed.
    */
   public void retrieveAndStoreAccessToken(String authorizationCode) throws IOException {
       AuthorizationCodeTokenRequest rq = mFlow.newTokenRequest(authorizationCode);
       rq.setScopes(Arrays.asList(mOauth2Params.getScopes()));
       rq.setRedirectUri(mOauth2Params.getRedirectUri());

       HttpResponse httpResp = null;
       // executeUnparsed throws on an error response. Reaching parseAs therefore means the server
       // answered with success.
       httpResp = rq.executeUnparsed();

       if (httpResp != null) {
           TokenResponse tokenResponse = httpResp.parseAs(TokenResponse.class);
           // Stored under getStorageId; loadCredential and clearCredentials use the same id.
           mFlow.createAndStoreCredential(tokenResponse, mOauth2Params.getStorageId());
       }
   }

   /**
    * Loads the credentials
    *
    * @return com.google.api.client.auth.oauth2.Credential
    * @throws IOException from loadCredential(String)
    */
   public Credential loadCredential() throws IOException {
       // Returns null when the store reports nothing loaded.
       return mFlow.loadCredential(mOauth2Params.getStorageId());
   }

   /**
    * Clears the credentials
    *
    * @throws IOException from CredentialStore.delete(String, Credential)
    */
   public void clearCredentials() throws IOException {
       mFlow.getCredentialStore().delete(mOauth2Params.getStorageId(), null);
   }

   private Collection<String> convertScopesToString(String[] scopesConcat) {
       return Arrays.asList(scopesConcat);
   }

    /**
    * This method return the registered redirect uri
    * @return String redirect_uri
    */
    public String getRedirectUri() {
       // The activity matches loaded URLs against this as a prefix to detect the callback.
       return mOauth2Params.getRedirectUri();
   }

}
