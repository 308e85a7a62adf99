/*
 * Polls the foreground processes once a second on a background thread and tells a listener when
 * the top app changes or a watched game disappears. Each pass builds a FrontApplications list from
 * ActivityManager. collectAppInfo turns each foreground process into a FrontAppInfo, decides
 * isGame from the package flags, the required GL ES features or the broadcast client, and stores
 * the result in mVerifiedAppsCache. startMonitorThread stops any earlier thread and clears that
 * cache before starting a new loop; stopMonitorThread wakes the sleeping loop and joins it.
 * getFrontApplicationInfo gives a one-off answer that prefers a game entry over the first entry.
 */
package com.velnenor.screenrecording;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.screenrecording.streaming.TwitchBroadcastClient;

import java.util.List;
import java.util.Vector;

/**
 * Helper class for keeping track of switching between app's in foreground
 */
public class TwitchFrontGameTracker {

    private static final String TAG = TwitchFrontGameTracker.class.getSimpleName();
    private static final boolean LOGS_ENABLED = false;
    /**
     * Read only after a run-time check for Lollipop or later in collectAppInfo.
     */
    private static final int APPLICATION_INFO_FLAG_IS_GAME = ApplicationInfo.FLAG_IS_GAME;
    /**
     * A notify from stopMonitorThread ends the wait early. A notify sent while a pass is still
     * collecting data is missed, so the loop then waits out this interval before it sees mMtCanRun
     * as false.
     */
    private static final long FRONT_APP_CHECK_INTERVAL = 1000;

    private Context mContext = null;

    private TwitchBroadcastClient mTwitchBrClient = null;

    /**
     * Used only by isCustomEnabledAppName; the monitor loop never reads it.
     */
    private String mCustomEnabledAppName;

    /**
     * Every field starts as an empty string or false. collectAppInfo overwrites them for each
     * package it resolves.
     */
    public class FrontAppInfo {
        public FrontAppInfo() {
            label = "";
            isGame = false;
            packageName = "";
        }

        public String label = "";
        public boolean isGame = false;
        public String packageName = "";
    }

    /**
     * A Vector of entries in the order ActivityManager returned the processes. The Context
     * constructor fills it at once from the running processes; the no-argument constructor makes
     * an empty list, which is how the cache is created.
     */
    public class FrontApplications extends Vector<FrontAppInfo> {
        public FrontApplications(Context context) {
            super();

            getTopActivityProperties(context);
        }

        public FrontApplications() {
            super();

        }

        private static final long serialVersionUID = 1L;

        /**
         * Linear scan that returns the first entry whose packageName equals the argument, or null.
         * Run against the cache, it means each package goes to PackageManager only once until
         * startMonitorThread clears the cache.
         */
        public synchronized FrontAppInfo findByPackageName(String packageName) {
            FrontAppInfo res = null;

            for (int iC = 0; iC < size(); iC++) {
                FrontAppInfo info = get(iC);

                if (info.packageName.equals(packageName)) {
                    res = info;
                    break;
                }
            }

            return res;
        }

        public synchronized FrontAppInfo findGameInfo() {
            FrontAppInfo res = null;

            for (int iC = 0; iC < size(); iC++) {
                FrontAppInfo info = get(iC);

                if (info.isGame) {
                    res = info;
                    break;
                }
            }
            return res;
        }

        public synchronized FrontAppInfo getTopAppInfo() {
            FrontAppInfo res = null;
            if (size() > 0) {
                res = get(0);
            }
            return res;
        }

        /**
         * Returns the first game entry if there is one, otherwise entry 0, and null for an empty
         * list. For example, with entries [launcher, game], it returns the game.
         */
        public synchronized FrontAppInfo getPrefferedAppInfo() {
            FrontAppInfo res = findGameInfo();
            if (res == null) {
                if (size() > 0) {
                    res = get(0);
                }
            }
            return res;
        }

        /**
         * The same first-match scan, by label. The loop uses it to check that the game named by
         * the listener is still among the current foreground entries.
         */
        public FrontAppInfo findByLabel(String monitoredGameLabel) {
            FrontAppInfo res = null;

            for (int iC = 0; iC < size(); iC++) {
                FrontAppInfo info = get(iC);

                if (info.label.equals(monitoredGameLabel)) {
                    res = info;
                    break;
                }
            }

            return res;
        }

        /**
         * Keeps only processes with IMPORTANCE_FOREGROUND and a non-empty pkgList, and looks only
         * at pkgList[0] of each. Entries for which collectAppInfo returns null are skipped. A null
         * manager or process list leaves the vector empty.
         */
        public void getTopActivityProperties(Context context) {
            ActivityManager activityMgr = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            if (activityMgr != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcInfos = activityMgr.getRunningAppProcesses();
                if (appProcInfos != null) {
                    for (int piC = 0; piC < appProcInfos.size(); piC++) {
                        ActivityManager.RunningAppProcessInfo pi = appProcInfos.get(piC);
                        if (pi != null && pi.importance
                                == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            if (pi != null && pi.pkgList != null
                                    && pi.pkgList.length > 0) {
                                FrontAppInfo info = collectAppInfo(pi);
                                if (info != null) {
                                    add(info);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the cached entry when the first package was already classified, so the same
         * FrontAppInfo instance is shared by the cache and every snapshot. Otherwise it queries
         * PackageManager and caches the new entry. A NameNotFoundException leaves the result null.
         */
        private FrontAppInfo collectAppInfo(ActivityManager.RunningAppProcessInfo foregroundProc) {
            FrontAppInfo info = null;

            PackageManager pckgMgr = mContext.getPackageManager();
            if (pckgMgr != null) {
                PackageInfo pckgInfo;
                int flags = PackageManager.GET_CONFIGURATIONS | PackageManager.GET_GIDS
                        | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES;
                try {
                    synchronized (this) {
                        FrontAppInfo appInfoCache = mVerifiedAppsCache.findByPackageName(foregroundProc.pkgList[0]);
                        if (appInfoCache != null) {
                            return appInfoCache;
                        }
                    }

                    pckgInfo = pckgMgr.getPackageInfo(foregroundProc.pkgList[0], flags);
                    if (pckgInfo != null) {
                        info = new FrontAppInfo();

                        info.label = String.valueOf(pckgInfo.applicationInfo.loadLabel(pckgMgr));
                        info.packageName = pckgInfo.packageName;

                        // Up to three tests run in order, each only while isGame is still false:
                        // the platform game flag (Lollipop and later); any required feature whose
                        // flags equal exactly FLAG_REQUIRED and whose reqGlEsVersion is nonzero;
                        // and finally the broadcast client's lookup by label.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (pckgInfo.applicationInfo != null) {
                                if ((pckgInfo.applicationInfo.flags
                                        & APPLICATION_INFO_FLAG_IS_GAME) != 0) {
                                    info.isGame = true;
                                }
                            }
                        }
                        if (!info.isGame) {
                            FeatureInfo[] fi = pckgInfo.reqFeatures;
                            if (fi != null) {
                                for (int fC = 0; fC < pckgInfo.reqFeatures.length; fC++) {
                                    FeatureInfo f = pckgInfo.reqFeatures[fC];
                                    if (f != null) {
                                        if ((f.flags == FeatureInfo.FLAG_REQUIRED)
                                                && (f.reqGlEsVersion != 0)) {
                                            info.isGame = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!info.isGame && mTwitchBrClient != null) {
                            info.isGame = mTwitchBrClient.isAppKnownAsGame(info.label);
                        }

                        // Only packages that resolved are cached, so a package that threw
                        // NameNotFoundException is queried again on the next pass.
                        synchronized (this) {
                            mVerifiedAppsCache.add(info);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return info;
        }
    };

    /**
     * Builds a fresh snapshot on the caller's thread, using the same cache as the monitor loop.
     */
    public synchronized FrontAppInfo getFrontApplicationInfo() {
        FrontApplications infos = new FrontApplications(mContext);
        return infos.getPrefferedAppInfo();
    }

    /**
     * Both methods are called from the monitor thread, not the UI thread. getMonitoredGameName is
     * asked right after each onFrontAppChanged, and the label it returns is watched until the next
     * change.
     */
    public interface AppChangedListener {
        void onFrontAppChanged();

        String getMonitoredGameName();
    }

    /**
     * mMtCanRun is volatile so the loop sees the write from stopMonitorThread. mMtTerminateEvent
     * serves only as the monitor used to cut the poll wait short.
     */
    private Thread mMonitorThread = null;
    private Object mMtTerminateEvent = new Object();
    private volatile boolean mMtCanRun = false;

    private AppChangedListener mCallbackListener;

    /**
     * The first pass after construction only stores its snapshot and reports nothing. The field is
     * not reset when a thread is restarted, so a later thread compares against the last snapshot
     * the earlier one saw.
     */
    private FrontApplications mLastKnownAppInfos = null;
    private FrontApplications mVerifiedAppsCache = new FrontApplications();

    public boolean isMonitoring() {
        return mMonitorThread != null && mMtCanRun;
    }

    /**
     * Clearing the flag before notifying makes the woken loop fail its while test. join blocks the
     * caller until the thread ends, so calling this from inside a listener callback on the monitor
     * thread would wait on itself forever. Afterwards isMonitoring returns false because the flag
     * stays cleared.
     */
    public void stopMonitorThread() {
        if (mMonitorThread != null) {
            mMtCanRun = false;
            if (mMtTerminateEvent != null) {
                synchronized (mMtTerminateEvent) {
                    mMtTerminateEvent.notifyAll();
                }

            }
            try {
                mMonitorThread.join();
            } catch (InterruptedException e) {
            }
            mCallbackListener = null;
        }
    }

    /**
     * The order of steps matters. The old thread is stopped and joined before the cache is cleared
     * and mMtCanRun is set to true again; otherwise the old loop would see the flag set and keep
     * running.
     */
    public void startMonitorThread(AppChangedListener callbackListener) {
        stopMonitorThread();
        mVerifiedAppsCache.clear();
        mCallbackListener = callbackListener;
        mMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String monitoredGameLabel = "";
                // The identity check lets a loop exit once mMonitorThread has been replaced by a
                // newer thread.
                while (mMtCanRun && (mMonitorThread == Thread.currentThread())) {
                    // gather LIVE application infos...
                    boolean isAppChanged = false;
                    FrontApplications infos = new FrontApplications(mContext);
                    if (mLastKnownAppInfos == null) {
                        mLastKnownAppInfos = infos;
                    } else {
                        if ((mLastKnownAppInfos != null) && (infos != null)) {

                            FrontAppInfo prevTopApp = mLastKnownAppInfos.getTopAppInfo();
                            FrontAppInfo curTopApp = infos.getTopAppInfo();
                            // A change is reported when either snapshot lacks a top entry or a top
                            // package name, or when the top package differs. With the same top
                            // package, a change is still reported if a watched label is set and no
                            // current entry has that label.
                            if ((prevTopApp != null) && (prevTopApp.packageName != null)) {
                                if ((curTopApp != null) && (curTopApp.packageName != null)) {

                                    if (!prevTopApp.packageName.equals(curTopApp.packageName)) {
                                        isAppChanged = true;
                                    } else {
                                        isAppChanged = false;
                                    }
                                    if (!isAppChanged) {
                                        if (!monitoredGameLabel.isEmpty()) {
                                            FrontAppInfo monitoredAppInfo = infos.findByLabel(monitoredGameLabel);
                                            if (monitoredAppInfo == null) {
                                                isAppChanged = true;
                                            }
                                        }
                                    }
                                } else {
                                    isAppChanged = true;
                                }
                            } else {
                                isAppChanged = true;
                            }
                        } else {
                            isAppChanged = true;
                        }
                    }
                    // On a change the new snapshot becomes the reference, and the listener
                    // supplies the label to watch next. An empty label turns off the missing-game
                    // check.
                    if (isAppChanged) {
                        mLastKnownAppInfos = infos;
                        mCallbackListener.onFrontAppChanged();
                        monitoredGameLabel = mCallbackListener.getMonitoredGameName();
                    }

                    // Waiting on this monitor instead of sleeping lets stopMonitorThread end the
                    // pause at once.
                    synchronized (mMtTerminateEvent) {
                        try {
                            mMtTerminateEvent.wait(FRONT_APP_CHECK_INTERVAL);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });
        mMtCanRun = true;
        mMonitorThread.start();
    }

    public TwitchFrontGameTracker(Context context, TwitchBroadcastClient twitchBrClient) {
        mContext = context;
        mTwitchBrClient = twitchBrClient;
    }

    public void setCustomEnabledAppName(String appName) {
        mCustomEnabledAppName = appName;
    }

    /**
     * Returns false whenever no name was set, even for a null argument.
     */
    public boolean isCustomEnabledAppName(String appName) {
        return mCustomEnabledAppName != null && mCustomEnabledAppName.equals(appName);
    }

}
