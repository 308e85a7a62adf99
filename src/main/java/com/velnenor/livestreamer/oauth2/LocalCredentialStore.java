/*
 * Adapts the google-api-client CredentialStore interface to a single LiveSessionCredentials
 * object, so the OAuth2 flow reads and writes tokens there. The userId argument is ignored: every
 * load, store and delete touches the same instance whatever id is passed.
 */
package com.velnenor.livestreamer.oauth2;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.velnenor.livestreamer.api.LiveSessionCredentials;

import java.io.IOException;

/**
 * Simple local credential store implementation.
 */
public class LocalCredentialStore implements CredentialStore {

    /**
     * When this is null, load returns false and store and delete do nothing.
     */
    LiveSessionCredentials mLiveCreds = null;

    /**
     * Constructor accepting an an existing LiveSessionCredentials instance.
     * @param liveCreds credentials instance to store credentials in.
     */
    public LocalCredentialStore(LiveSessionCredentials liveCreds) {
        mLiveCreds = liveCreds;
    }

    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        // Returns true whenever a credentials object exists, even if its tokens are null.
        boolean isCredLoaded = false;
        if (mLiveCreds != null) {
            credential.setAccessToken(mLiveCreds.getAccessToken());
            // An expiry of zero or less is treated as unknown and left off the Credential.
            if (mLiveCreds.getExpiresAt() > 0) {
                credential.setExpirationTimeMilliseconds(mLiveCreds
                        .getExpiresAt());
            }
            credential.setRefreshToken(mLiveCreds.getRefreshToken());
            isCredLoaded = true;
        }
        return isCredLoaded;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        if (mLiveCreds != null) {
            mLiveCreds.setAccessToken(credential.getAccessToken());
            // A null expiry keeps the previously stored value.
            if (credential.getExpirationTimeMilliseconds() != null) {
                mLiveCreds.setExpiresAt(credential
                        .getExpirationTimeMilliseconds());
            }
            mLiveCreds.setRefreshToken(credential.getRefreshToken());
        }
    }

    @Override
    public void delete(String userId, Credential credential) throws IOException {
        if (mLiveCreds != null) {
            mLiveCreds.reset();
        }
    }

}
