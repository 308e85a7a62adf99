// Stand-in for the profile service's account calls: a plain stand-in written for this project.
// The client always signs in the device's account, so there is no stored default to clear.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    public void clearDefaultAccount(GoogleApiClient client) {
    }
}
