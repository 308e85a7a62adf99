/*
 * Simulates what a phone supplies and does for the app under Robolectric, and drives the app step
 * by step. prepare seeds storage, an account, media timing and a silent microphone. settle then
 * advances the main looper in 20 ms steps. Each step, startPending turns queued service and
 * activity starts into controllers, and browse fetches new WebView URLs over real HTTP; whenever
 * either does something, the quiet timer restarts. All state is static and shared across calls, so
 * prepare must run before launch. reset clears SERVICES and SYSTEM only, while ACTIVITIES and
 * PAGES persist; tap, find, texts and screenshot read the shown windows through the window
 * manager's shadow.
 */
package com.velnenor.screenrecording.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of a run under Robolectric: what a phone gives the app (free storage, a Google
 * account, playable media, a browser behind each WebView) and what Android does with the services
 * and activities the app starts. Intents no app class answers are kept in SYSTEM as the system's.
 */
public final class Device {

    /**
     * Account name that prepare registers with the account type "com.google".
     */
    public static final String GOOGLE_ACCOUNT = "viewer@example.com";
    /**
     * Activity intents that resolved to no class in the app's package, appended in start order;
     * only reset clears it, so a reader can keep an index into it.
     */
    public static final List<Intent> SYSTEM = new ArrayList<Intent>();
    /**
     * Controllers of launched activities; browse scans their windows, and startPending removes and
     * destroys those that are finishing.
     */
    public static final List<ActivityController<?>> ACTIVITIES = new ArrayList<ActivityController<?>>();
    /**
     * At most one controller per service class, so a repeated start reuses the running instance
     * and only delivers another startCommand.
     */
    private static final Map<Class<?>, ServiceController<?>> SERVICES = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Last URL followed per WebView, so each new load is fetched once; entries are never removed.
     */
    private static final Map<WebView, String> PAGES = new HashMap<WebView, String>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device what a phone has. */
    public static void prepare() {
        // Storage starts with free space, so the app sees room to record until the "storagefull"
        // step.
        setFreeStorage(true);
        shadowOf(AccountManager.get(app())).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        // Every media source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A media store that takes _data, as it does for an app targeting SDK 22.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Registers the silent AudioRecord source, so audio capture reads succeed.
        DeviceMicrophone.install();
    }

    public static void setFreeStorage(boolean free) {
        // The shadow's block counts are 1048576 total, with 524288 free and available, or 0 and 0
        // once storage is full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, free ? 1 << 19 : 0,
                free ? 1 << 19 : 0);
    }

    /**
     * Runs the main looper with the clock following real time, starts what the app asked for and
     * lets WebViews load, until nothing has happened for quietMs.
     */
    public static void settle(long quietMs) {
        long now = System.currentTimeMillis();
        long quietUntil = now + quietMs;
        // Hard cap: the loop ends 30 s after the call even if something keeps happening, e.g. a
        // redirect loop or an activity restarting itself.
        long deadline = now + 30000;
        while (now < quietUntil && now < deadline) {
            try {
                // Sleeping real time and then idling the looper by the same 20 ms keeps posted
                // delays coming due roughly as wall-clock time passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            now = System.currentTimeMillis();
            // With ||, browse is skipped on a pass where startPending did something, and any new
            // WebView is picked up on a later pass. Either way the quiet window restarts; with
            // quietMs 1000, the loop ends once a full second passes with nothing new.
            if (startPending() || browse()) {
                quietUntil = now + quietMs;
            }
        }
    }

    /** Ends the run: stops the services still running and forgets the system's intents. */
    public static void reset() {
        // stopSelf only marks each service; startPending, run by settle(50), destroys it and
        // removes it from SERVICES. The copy keeps this loop independent of that map.
        for (ServiceController<?> c : new ArrayList<ServiceController<?>>(SERVICES.values())) {
            c.get().stopSelf();
        }
        settle(50);
        // Cleared after settling, so system intents raised while the services shut down are
        // dropped as well.
        SYSTEM.clear();
    }

    /**
     * Returns null for a class that was never started or whose service has already been destroyed.
     */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<?> c = SERVICES.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    private static boolean startPending() {
        boolean started = false;
        Intent intent;
        // Drains every queued startService intent in order before any activity start is handled.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started = true;
            Class<?> cls = component(intent, true);
            ServiceController<?> c = SERVICES.get(cls);
            // A start that resolves to no class in the app is consumed and has no effect.
            if (c == null && cls != null) {
                c = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                SERVICES.put(cls, c);
            }
            if (c != null) {
                // Every start goes through startCommand with flags 0 and start id 1, also for a
                // service that was already running.
                c.withIntent(intent).startCommand(0, 1);
            }
        }
        // Activities are drained after services, so an activity started from a service's
        // onStartCommand is launched in the same pass.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            started = true;
            Class<?> cls = component(intent, false);
            if (cls == null) {
                // The intent is recorded for the report, then any caller waiting for a result gets
                // it cancelled.
                SYSTEM.add(intent);
                answerSystem(intent);
            } else {
                launch(cls.asSubclass(Activity.class), intent);
            }
        }
        for (Class<?> cls : new ArrayList<Class<?>>(SERVICES.keySet())) {
            // A service that called stopSelf is destroyed here (its onDestroy runs) and dropped
            // from SERVICES, so service(cls) returns null afterwards.
            if (shadowOf((Service) SERVICES.get(cls).get()).isStoppedBySelf()) {
                SERVICES.remove(cls).destroy();
            }
        }
        // Iterates over a copy because finished activities are removed from ACTIVITIES inside the
        // loop.
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(ACTIVITIES)) {
            if (c.get().isFinishing()) {
                ACTIVITIES.remove(c);
                c.pause().stop().destroy();
                // A finished activity counts as activity, so settle keeps running while its
                // teardown takes effect.
                started = true;
            }
        }
        return started;
    }

    /** Starts an activity as Android would, with its window on screen. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        // setup runs the lifecycle through resume and makes the activity visible, so its window is
        // attached and shown before this returns.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        ACTIVITIES.add(c);
        return c.get();
    }

    /** The system screens (chooser, add account) are left at once, as by Back. */
    private static void answerSystem(Intent intent) {
        // Each activity with an outstanding startActivityForResult receives RESULT_CANCELED with
        // no data, matched against this intent, as if the user backed out of the system screen at
        // once.
        for (ActivityController<?> c : ACTIVITIES) {
            Activity a = c.get();
            if (shadowOf(a).getNextStartedActivityForResult() != null) {
                shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private static Class<?> component(Intent intent, boolean service) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            // An implicit intent is resolved through the package manager, activities or services
            // depending on the caller.
            List<ResolveInfo> found = service ? app().getPackageManager().queryIntentServices(intent, 0)
                    : app().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo r : found) {
                String pkg = r.serviceInfo != null ? r.serviceInfo.packageName : r.activityInfo.packageName;
                // Only matches in the app's own package count; if several match, the last one in
                // the list wins. A match only in another package leaves name null.
                if (pkg.equals(app().getPackageName())) {
                    name = new ComponentName(pkg, r.serviceInfo != null ? r.serviceInfo.name : r.activityInfo.name);
                }
            }
        }
        try {
            // A class name that cannot be loaded also yields null, so its intent is treated as the
            // system's.
            return name == null ? null : Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** A browser behind each WebView: it loads the page and follows redirects as they come. */
    private static boolean browse() {
        boolean loaded = false;
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(ACTIVITIES)) {
            // Every view in the activity's window, in the breadth-first order of all.
            for (View v : all(c.get().getWindow().getDecorView())) {
                if (v instanceof WebView) {
                    WebView web = (WebView) v;
                    String url = shadowOf(web).getLastLoadedUrl();
                    // Compared with PAGES, so a WebView that reloads the same URL is not fetched
                    // again.
                    if (url != null && !url.equals(PAGES.get(web))) {
                        PAGES.put(web, url);
                        follow(web, url);
                        loaded = true;
                    }
                }
            }
        }
        return loaded;
    }

    private static void follow(WebView web, String url) {
        // Follows at most 10 hops. If the chain is longer, the last page gets onPageStarted but
        // never onPageFinished.
        for (int hop = 0; url != null && hop < 10; hop++) {
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed here rather than by the connection, so each hop is
                // reported to the WebViewClient.
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                String next = code / 100 == 3 ? new URL(new URL(url), c.getHeaderField("Location")).toString() : null;
                c.disconnect();
                if (next == null) {
                    shadowOf(web).getWebViewClient().onPageFinished(web, url);
                }
                url = next;
            } catch (Exception e) {
                // Any failure (bad URL, no connection, missing Location) is reported with code -2
                // and the exception text as its description, and ends the chain.
                shadowOf(web).getWebViewClient().onReceivedError(web, -2, String.valueOf(e), url);
                url = null;
            }
        }
    }

    /** The windows on screen, bottom first. */
    public static List<View> windows() {
        // The shadow lists every added view in the order it was added; only those currently shown
        // are kept.
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = new ArrayList<View>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.isShown()) {
                shown.add(v);
            }
        }
        return shown;
    }

    /**
     * Breadth-first: children are appended while the list is being walked, so an index loop is
     * used. The order is the root, then its children, then its grandchildren.
     */
    public static List<View> all(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) views.get(i);
                for (int c = 0; c < g.getChildCount(); c++) {
                    views.add(g.getChildAt(c));
                }
            }
        }
        return views;
    }

    /** The top shown view with this id name, or null. */
    public static View find(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        List<View> windows = windows();
        // Searches from the top window down, so a view in an overlay wins over one with the same
        // id beneath it.
        for (int w = windows.size() - 1; w >= 0; w--) {
            for (View v : all(windows.get(w))) {
                if (v.getId() == id && v.isShown()) {
                    return v;
                }
            }
        }
        return null;
    }

    /** An app with this label comes to the front, as the only foreground process. */
    public static void front(String label) {
        PackageInfo pkg = new PackageInfo();
        // The package name depends only on the label, so bringing the same label to the front
        // again reuses one package name.
        pkg.packageName = "host.front.app" + Integer.toHexString(label.hashCode());
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(pkg);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg.packageName,
                1, new String[] {pkg.packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // setProcesses replaces the whole list, so this process is the only one reported as
        // running.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * One step: "id" clicks the view, "id#N" clicks row N of a list (the Nth child of any other
     * view group), "id=text" types into a field, "call" rings the phone, "screenoff" turns the
     * screen off, "launch" taps the app's icon, "storagefull" leaves no free space and
     * "front=Label" brings an app with that label to the front. In text and labels "_" is a space.
     */
    public static void tap(String spec) {
        // Splits at the first '#' or '=' only. For example, "title=My_clip" gives ["title",
        // "My_clip"] and "list#3" gives ["list", "3"].
        String[] parts = spec.split("[#=]", 2);
        if (spec.equals("call")) {
            shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                    .setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5550100");
        } else if (spec.equals("screenoff")) {
            app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        } else if (spec.equals("launch")) {
            app().startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        } else if (spec.equals("storagefull")) {
            setFreeStorage(false);
        } else if (spec.startsWith("front=")) {
            // Underscores become spaces, so a label with spaces still fits in one command-line
            // word.
            front(parts[1].replace('_', ' '));
        } else {
            View v = find(parts[0]);
            if (v == null) {
                // A step naming a view that is not shown stops the whole run with this exception.
                throw new IllegalStateException("not on screen: " + parts[0]);
            }
            // '=' is checked before '#', so text typed into a field may itself contain '#'.
            if (spec.contains("=")) {
                ((EditText) v).setText(parts[1].replace('_', ' '));
            } else if (spec.contains("#") && v instanceof ListView) {
                ListView list = (ListView) v;
                int pos = Integer.parseInt(parts[1]);
                // Child views are indexed from the first visible row; with row 2 on top, position
                // 5 is child 3. An off-screen row gets a fresh view from the adapter instead.
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                list.performItemClick(row != null ? row : list.getAdapter().getView(pos, null, list), pos,
                        list.getItemIdAtPosition(pos));
            } else if (spec.contains("#")) {
                ((ViewGroup) v).getChildAt(Integer.parseInt(parts[1])).performClick();
            } else {
                v.performClick();
            }
        }
        // Every step settles for at least half a second of quiet before returning.
        settle(500);
    }

    /** The texts of the shown text views, top window last. */
    public static List<String> texts() {
        // Windows bottom first, and within each window breadth-first. Empty texts and hidden views
        // are skipped.
        List<String> texts = new ArrayList<String>();
        for (View w : windows()) {
            for (View v : all(w)) {
                if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                    texts.add(((TextView) v).getText().toString());
                }
            }
        }
        return texts;
    }

    /** Draws the windows in their z-order, placed as their layout params say, into a PNG. */
    public static void screenshot(File png) throws Exception {
        android.util.DisplayMetrics dm = app().getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Dark gray shows wherever no window covers the screen.
        canvas.drawColor(Color.DKGRAY);
        for (View w : windows()) {
            Rect at = new Rect();
            int gravity = Gravity.TOP | Gravity.LEFT;
            int x = 0;
            int y = 0;
            // A window without WindowManager.LayoutParams is drawn at the top-left with no offset.
            if (w.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
                gravity = p.gravity;
                x = p.x;
                y = p.y;
            }
            // Places the window's laid-out size inside the screen by its gravity and x/y offset.
            // On a W-wide screen, a 100-pixel-wide window with RIGHT gravity and x 10 lands at
            // left W-110.
            Gravity.apply(gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), x, y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
