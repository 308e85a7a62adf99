package com.velnenor.gagtmhelper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the GA setting and re-reads it into GaGtmUtils on each change, until unsubscribed.
 */
public class GaGtmSubscriber {

    private final Context mContext;
    private final ContentObserver mObserver;

    public GaGtmSubscriber(Context appContext) {
        mContext = appContext;
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                GaGtmUtils.readAndSetGaEnabled(mContext);
            }
        };
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(GaGtmUtils.GA_SETTING), false, mObserver);
    }

    public void unsubscribeGaSettingChanges() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
