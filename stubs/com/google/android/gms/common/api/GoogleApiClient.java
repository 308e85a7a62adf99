// Stand-in for the sign-in service client: a plain stand-in written for this project. connect()
// signs in the device's first com.google account and reports it on the main thread; with no such
// account it fails with the system's add-account screen as the resolution.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        /**
         * Ignores the API, as addScope ignores the scope, unlike the real builder, which records
         * both for connect() to request.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting = false;
    private volatile String mAccountName = null;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    /**
     * No Google Play services binding, network or consent step happens here, unlike the real
     * connect(); only the device's accounts decide the outcome.
     */
    public void connect() {
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
                mConnecting = false;
                if (accounts.length > 0) {
                    mAccountName = accounts[0].name;
                    mCallbacks.onConnected(null);
                } else {
                    Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                            .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_TYPE});
                    mFailedListener.onConnectionFailed(new ConnectionResult(addAccount));
                }
            }
        });
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    /**
     * The signed-in account's name, or null before a connection; read by Plus.AccountApi.
     */
    public String getAccountName() {
        return mAccountName;
    }
}
