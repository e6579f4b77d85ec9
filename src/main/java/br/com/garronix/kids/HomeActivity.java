/*
 * Runs the launcher screen: a WebView shows a bundled web page served only from app assets, and a
 * JavaScript bridge lets that page ask the native side for app lists, launches, stored data,
 * speech, drawings, videos, PIN prompts and kiosk control. Native code answers directly or pushes
 * events back through emit, which calls a GARRONIX.native.emit hook on the page. The volatile adult
 * flag is set only after a PIN or recovery-code check and is cleared on pause or lock. It gates
 * every grown-up action, while childLocked refuses launches and playback. Approved apps, game
 * marks, saved videos and the kiosk preference live in the "kids" shared preferences, and when the
 * app is device owner the approved packages become the lock-task allowlist.
 */
package br.com.garronix.kids;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one session. Bridge calls arrive on a WebView background thread, so view and
 * dialog work is posted to the UI thread, and the flags both threads touch are volatile.
 */
public final class HomeActivity extends Activity {
    /**
     * Virtual https address the WebView loads. AssetClient maps its /assets/ paths to bundled
     * files, so the page needs no file access at all.
     */
    private static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Package that apps() reports with kind "youtube"; this takes priority over the game or app
     * classification.
     */
    private static final String YOUTUBE_KIDS = "com.google.android.apps.youtube.kids";
    /**
     * Packages never offered for approval: settings, system UI, stores, installers, browsers and
     * social apps. selectableApps adds this app and every browser it finds at runtime to this set.
     */
    private static final Set<String> RESTRICTED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.settings", "com.android.systemui",
            "com.android.vending", "com.google.android.youtube", "com.sec.android.app.samsungapps",
            "com.huawei.appmarket", "com.xiaomi.mipicks", "com.amazon.venezia",
            "com.android.packageinstaller", "com.google.android.packageinstaller",
            "com.android.chrome", "org.mozilla.firefox", "com.facebook.katana",
            "com.instagram.android", "com.zhiliaoapp.musically", "com.whatsapp",
            "org.telegram.messenger", "com.twitter.android", "com.snapchat.android"));
    /**
     * Maps an extension to its MIME type. It also acts as the list of asset types that may be
     * served, because AssetClient answers 404 for any other extension.
     */
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        MIME.put("html", "text/html"); MIME.put("js", "application/javascript");
        MIME.put("css", "text/css"); MIME.put("svg", "image/svg+xml");
        MIME.put("png", "image/png"); MIME.put("webp", "image/webp");
        MIME.put("json", "application/json"); MIME.put("woff2", "font/woff2");
    }

    private WebView web;
    /**
     * One field is reused for whichever PIN, confirmation or recovery dialog is current. This lets
     * onPause dismiss it and lets unlockPrompt avoid opening a second one.
     */
    private AlertDialog pinDialog;
    private SharedPreferences prefs;
    private PinVault vault;
    private LocalStore store;
    private Narrator narrator;
    /**
     * A single thread runs vault checks off the UI thread, one at a time and in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private BroadcastReceiver packageReceiver;
    /**
     * Request codes for startActivityForResult. The home-role request in activateHome uses 1,
     * which onActivityResult ignores.
     */
    private static final int PICK_VIDEO = 2, EXPORT_DATA = 3, EXPORT_DRAWING = 4;
    private Dialog videoDialog;
    /**
     * Holds the payload between requestExport and onActivityResult. Only one export can be
     * pending, and a newer request replaces the older one.
     */
    private String pendingExport;
    /**
     * True only while the grown-up area is unlocked. It is written from both the UI thread and the
     * bridge thread.
     */
    private volatile boolean adult;
    // Set by the web side while the child is on a break; apps and videos are refused then.
    private volatile boolean childLocked;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("kids", MODE_PRIVATE);
        vault = new PinVault(prefs);
        store = new LocalStore(this);
        // Speech progress callbacks from the Narrator are forwarded to the page as "tts" events.
        // Each carries the quoted utterance id and the start and end values.
        narrator = new Narrator(this, (id, event, start, end) -> emit("tts", "{\"id\":" + JSONObject.quote(id) + ",\"event\":\"" + event + "\",\"start\":" + start + ",\"end\":" + end + "}"));
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage, file, content and geolocation access are all off. Page data persists
        // through the bridge's getData and setData instead.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        // Lets the page start audio without a tap, so narration can begin on its own.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        // A fixed zoom keeps the page layout independent of the system font-size setting.
        settings.setTextZoom(100);
        web.setBackgroundColor(Color.rgb(255, 248, 236));
        web.setWebViewClient(new AssetClient());
        // Exposed to the page as window.AndroidKids. It is added before loadUrl so the first page
        // load already sees it.
        web.addJavascriptInterface(new Bridge(), "AndroidKids");
        setContentView(web);
        web.loadUrl(HOME);
        // When the activity is recreated, the WebView history saved in onSaveInstanceState is
        // restored over the initial load.
        if (state != null) web.restoreState(state);
        registerPackageReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView's history so onCreate can restore it after recreation.
        web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop package broadcasts, speech and queued worker tasks (shutdownNow
        // interrupts them), and destroy the WebView last so late emits still find it.
        if (packageReceiver != null) unregisterReceiver(packageReceiver);
        narrator.shutdown();
        worker.shutdownNow();
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen always ends the grown-up session, so coming back requires the PIN
        // again. Any open PIN dialog is closed and speech is stopped.
        adult = false;
        if (pinDialog != null) pinDialog.dismiss();
        narrator.stop();
        emit("visibility", "{\"visible\":false}");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If kiosk mode was switched on and the app is still device owner, but lock task is no
        // longer running, it tries to restart it. A failure only shows a toast.
        if (prefs.getBoolean("kiosk", false) && managed() && !kioskActive()) {
            try { startKiosk(); } catch (IllegalStateException | SecurityException ignored) {
                toast("N\u00e3o foi poss\u00edvel retomar o modo infantil.");
            }
        }
        applySystemBars();
        emit("visibility", "{\"visible\":true}");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bar state each time the window regains focus.
        if (hasFocus) applySystemBars();
    }

    /**
     * Hides the status and navigation bars for the child and shows them in the grown-up area. API
     * 30+ uses WindowInsetsController, and older versions use the deprecated visibility flags.
     */
    private void applySystemBars() {
        boolean hide = !adult;
        if (Build.VERSION.SDK_INT >= 30) {
            // While the bars are hidden, content is laid out edge to edge instead of inside them.
            getWindow().setDecorFitsSystemWindows(!hide);
            WindowInsetsController c = getWindow().getInsetsController();
            // The controller can be null while the window has no decor yet. In that case the bars
            // are left unchanged.
            if (c == null) return;
            if (hide) {
                // Hidden bars only reappear transiently after a swipe.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            } else c.show(WindowInsets.Type.systemBars());
        } else {
            // Sticky immersive mode with the layout flags keeps the content size stable when bars
            // slide in. The adult case keeps only LAYOUT_STABLE, which brings the bars back.
            View d = getWindow().getDecorView();
            //noinspection deprecation
            d.setSystemUiVisibility(hide
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the home screen, because super is never called. The key is passed to
        // the page as a "back" event instead.
        emit("back", "{}");
    }

    private void emit(String event, String json) {
        // json is inserted raw, so callers must pass valid JSON text, while event is quoted. The
        // && chain makes the call a no-op until the page defines the hook.
        String script = "window.GARRONIX&&GARRONIX.native&&GARRONIX.native.emit(" + JSONObject.quote(event) + "," + json + ")";
        if (web == null) return;
        // Posting through the WebView lets emit be called from any thread, including the bridge
        // and worker threads.
        web.post(() -> web.evaluateJavascript(script, null));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void registerPackageReceiver() {
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any install, removal or change of a package refreshes the lock-task allowlist
                // while kiosk runs, then tells the page to reload its app list.
                if (managed() && kioskActive()) applyKioskPackages();
                emit("apps", "{}");
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    /**
     * Returns a copy because the set returned by SharedPreferences must not be modified. Callers
     * may edit the copy and save it back.
     */
    private Set<String> approved() { return new HashSet<>(prefs.getStringSet("approved", Collections.emptySet())); }

    /**
     * Lists the launcher activities a grown-up may approve, sorted by label. Restricted packages,
     * this app and any package that can open a web link are removed.
     */
    private List<ResolveInfo> selectableApps() {
        Set<String> blocked = new HashSet<>(RESTRICTED_PACKAGES);
        blocked.add(getPackageName());
        // A generic https VIEW intent in the BROWSABLE category resolves to every installed
        // browser, so all of them get blocked.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo browser : getPackageManager().queryIntentActivities(webIntent, 0))
            blocked.add(browser.activityInfo.packageName);
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installed = new ArrayList<>(getPackageManager().queryIntentActivities(query, 0));
        // Filtering works by package, so every launcher activity of a blocked package is removed.
        installed.removeIf(item -> blocked.contains(item.activityInfo.packageName));
        installed.sort(new ResolveInfo.DisplayNameComparator(getPackageManager()));
        return installed;
    }

    private String appId(ResolveInfo item) {
        // The flattened "package/class" string is the id used in prefs, on the page and by
        // unflattenFromString in launchApp.
        return new ComponentName(item.activityInfo.packageName, item.activityInfo.name).flattenToString();
    }

    /**
     * Builds the app list for the page. With all=false it returns only approved apps, for the
     * child screen. With all=true it returns every selectable app with its enabled flag, for the
     * grown-up screen. Icons are 64 px in the full list and 96 px in the approved list.
     */
    private JSONArray apps(boolean all) {
        Set<String> allowed = approved();
        Set<String> games = prefs.getStringSet("games", Collections.emptySet());
        JSONArray result = new JSONArray();
        for (ResolveInfo item : selectableApps()) {
            String id = appId(item);
            if (!all && !allowed.contains(id)) continue;
            try {
                boolean youtube = YOUTUBE_KIDS.equals(item.activityInfo.packageName);
                // For an approved app the saved "games" set decides. Until that key has ever been
                // written, the system CATEGORY_GAME decides instead. Unapproved apps always use
                // the system category. Example: an approved game-category app shows as game before
                // any approval is saved, and it stays a game because approveApp seeds the set.
                boolean game = allowed.contains(id)
                        ? (games.contains(id) || (!prefs.contains("games")
                            && item.activityInfo.applicationInfo.category
                                == ApplicationInfo.CATEGORY_GAME))
                        : item.activityInfo.applicationInfo.category
                                == ApplicationInfo.CATEGORY_GAME;
                JSONObject app = new JSONObject()
                        .put("id", id).put("kind", youtube ? "youtube" : game ? "game" : "app")
                        .put("name", item.loadLabel(getPackageManager()).toString())
                        .put("package", item.activityInfo.packageName)
                        .put("enabled", allowed.contains(id))
                        .put("icon", appIcon(item.loadIcon(getPackageManager()), all ? 64 : 96));
                result.put(app);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return result;
    }

    /**
     * Draws any drawable into a size×size ARGB bitmap and returns it as a PNG data URL that the
     * page can use directly as an image source. The bitmap is recycled once it has been
     * compressed.
     */
    private String appIcon(Drawable drawable, int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Stretches the drawable over the whole square regardless of its own size.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(image));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        image.recycle();
        return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Grown-up only. A section of "off" removes the app, "game" approves it as a game, and any
     * other value approves it as a regular app. Ids not in the current selectable list are
     * ignored, so restricted packages can never be approved.
     */
    private void approveApp(String id, String section) {
        if (!adult) return;
        List<ResolveInfo> available = selectableApps();
        if (available.stream().noneMatch(item -> appId(item).equals(id))) return;
        Set<String> allowed = approved();
        Set<String> games = new HashSet<>(prefs.getStringSet("games", Collections.emptySet()));
        // On the first save of "games", the set is seeded with the already-approved apps whose
        // system category is game. Writing the key therefore doesn't change how apps() classifies
        // them.
        if (!prefs.contains("games")) {
            for (ResolveInfo item : available)
                if (allowed.contains(appId(item))
                        && item.activityInfo.applicationInfo.category
                            == ApplicationInfo.CATEGORY_GAME)
                    games.add(appId(item));
        }
        if ("off".equals(section)) allowed.remove(id);
        else allowed.add(id);
        // Any section other than "game", including "off", clears the game mark.
        if ("game".equals(section)) games.add(id);
        else games.remove(id);
        prefs.edit().putStringSet("approved", allowed).putStringSet("games", games).apply();
        // While kiosk runs, the lock-task allowlist follows the approved set right away.
        if (kioskActive() && managed()) applyKioskPackages();
        emit("apps", "{}");
    }

    private void launchApp(String id) {
        // Launches are refused during a break. Otherwise the id must be approved and still
        // selectable; if it is not, for example after an uninstall, the page is asked to refresh.
        if (childLocked) { toast("Agora \u00e9 hora de descansar."); return; }
        if (!approved().contains(id)
                || selectableApps().stream().noneMatch(item -> appId(item).equals(id))) {
            emit("apps", "{}");
            return;
        }
        ComponentName component = ComponentName.unflattenFromString(id);
        // A malformed id can't be turned into a component and is dropped silently.
        if (component == null) return;
        try {
            Intent intent = Intent.makeMainActivity(component);
            // In lock task on API 28+, the launch is marked lock-task enabled so the app opens
            // inside the locked task. Its package must already be in the allowlist set by
            // applyKioskPackages.
            if (kioskActive() && Build.VERSION.SDK_INT >= 28) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLockTaskEnabled(true);
                startActivity(intent, options.toBundle());
            } else startActivity(intent);
            // Reported only when startActivity didn't throw.
            emit("launched", "{\"id\":" + JSONObject.quote(id) + "}");
        } catch (ActivityNotFoundException | SecurityException e) {
            toast("Este aplicativo n\u00e3o est\u00e1 dispon\u00edvel.");
            emit("apps", "{}");
        }
    }

    private DevicePolicyManager policy() { return getSystemService(DevicePolicyManager.class); }
    /**
     * Names the KioskAdmin receiver as the admin component that every policy call acts for.
     */
    private ComponentName admin() { return new ComponentName(this, KioskAdmin.class); }

    private boolean managed() {
        // Kiosk features need API 30+ and this package as device owner. Below API 30 this is
        // always false.
        return Build.VERSION.SDK_INT >= 30 && policy().isDeviceOwnerApp(getPackageName());
    }

    private boolean kioskActive() {
        ActivityManager manager = getSystemService(ActivityManager.class);
        // Only full LOCKED mode counts; screen pinning reads as not active.
        return manager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
    }

    private String kioskState() {
        // Reports one of three states for the page: unavailable, active or inactive.
        if (!managed()) return "unavailable";
        return kioskActive() ? "active" : "inactive";
    }

    private boolean isDefaultHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        // Resolves HOME using only default matches. When several launchers exist and none is the
        // default, the system chooser comes back, whose package isn't this one, so the result is
        // false.
        ResolveInfo current = getPackageManager().resolveActivity(
                homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return current != null
                && getPackageName().equals(current.activityInfo.packageName);
    }

    /**
     * Builds the allowlist from this app plus the packages of approved components that are still
     * selectable, then replaces the previous list entirely. Restricted packages can't appear
     * because selectableApps has already removed them.
     */
    private void applyKioskPackages() {
        Set<String> packages = new HashSet<>(); packages.add(getPackageName());
        Set<String> allowed = approved();
        for (ResolveInfo item : selectableApps())
            if (allowed.contains(appId(item))) packages.add(item.activityInfo.packageName);
        policy().setLockTaskPackages(admin(), packages.toArray(new String[0]));
    }

    /**
     * Packages and features are set before the isLockTaskPermitted check, because that check
     * passes only once this app is on the allowlist. The features mask keeps just the Home button
     * and blocking of activity starts in the task. Failures throw IllegalStateException or
     * SecurityException to the caller.
     */
    private void startKiosk() {
        if (Build.VERSION.SDK_INT < 30) throw new IllegalStateException("Android 11+");
        applyKioskPackages();
        policy().setLockTaskFeatures(admin(), DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                | DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK);
        if (!policy().isLockTaskPermitted(getPackageName())) throw new IllegalStateException("Lock task indispon\u00edvel");
        startLockTask();
        // The user restriction on creating windows is added only after lock task has started.
        policy().addUserRestriction(admin(), UserManager.DISALLOW_CREATE_WINDOWS);
    }

    /**
     * Works only in the grown-up area and only as device owner. After confirmation it stops lock
     * task, lifts the restriction, empties the allowlist, gives up device ownership and clears the
     * kiosk preference.
     */
    private void releaseOwner() {
        if (!adult || !managed()) return;
        new AlertDialog.Builder(this)
                .setTitle("Desvincular o Garronix Kids?")
                .setMessage("O modo infantil ser\u00e1 desligado e o Garronix deixar\u00e1 de ser o propriet\u00e1rio deste aparelho. Depois disso ele pode ser desinstalado normalmente. Para usar o modo dedicado de novo ser\u00e1 preciso provisionar o aparelho outra vez.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Desvincular", (d, w) -> {
                    // Checked again because the session may have ended, for example in onPause,
                    // while the dialog was open.
                    if (!adult) return;
                    try {
                        if (kioskActive()) stopLockTask();
                        policy().clearUserRestriction(admin(),
                                UserManager.DISALLOW_CREATE_WINDOWS);
                        policy().setLockTaskPackages(admin(), new String[0]);
                        // After this call managed() is false, so the event below reports
                        // "unavailable".
                        policy().clearDeviceOwnerApp(getPackageName());
                        prefs.edit().putBoolean("kiosk", false).apply();
                        toast("Garronix Kids desvinculado.");
                    } catch (SecurityException | IllegalStateException e) {
                        toast("N\u00e3o foi poss\u00edvel desvincular.");
                    }
                    // The kiosk event is sent whether the release succeeded or failed, so the page
                    // always sees the real state.
                    emit("kiosk", "{\"state\":\"" + kioskState() + "\",\"adult\":" + adult + "}");
                })
                .show();
    }

    private void setKiosk(boolean enabled) {
        if (!adult || !managed()) return;
        // Enabling requires this app to be the default home; turning kiosk off has no such
        // requirement.
        if (enabled && !isDefaultHome()) {
            toast("Escolha o Garronix Kids como tela inicial primeiro.");
            return;
        }
        try {
            if (enabled && !kioskActive()) startKiosk();
            if (!enabled) {
                if (kioskActive()) stopLockTask();
                policy().clearUserRestriction(admin(), UserManager.DISALLOW_CREATE_WINDOWS);
            }
            // Saved only after the mode change succeeded. onResume reads this value to restart
            // lock task.
            prefs.edit().putBoolean("kiosk", enabled).apply();
            // Turning the child mode on leaves the grown-up area.
            if (enabled) adult = false;
            emit("kiosk", "{\"state\":\"" + kioskState() + "\",\"adult\":" + adult + "}");
            return;
        } catch (IllegalStateException | SecurityException ignored) { }
        toast("N\u00e3o foi poss\u00edvel alterar o modo infantil.");
        emit("kiosk", "{\"state\":\"" + kioskState() + "\",\"error\":true}");
    }

    private JSONObject info() {
        // Status snapshot for the page. It is returned by the bridge and sent with the "adult"
        // event, and a JSONException yields an empty object.
        try {
            return new JSONObject()
                    .put("version", BuildConfigCompat.versionName(this))
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("kiosk", kioskState())
                    .put("deviceOwner", managed())
                    .put("homeDefault", isDefaultHome())
                    .put("tts", narrator.status())
                    .put("hasPin", vault.hasPin())
                    .put("hasRecovery", vault.hasRecovery())
                    .put("adult", adult)
                    .put("storageBytes", store.storageBytes())
                    .put("childLocked", childLocked);
        } catch (JSONException e) { return new JSONObject(); }
    }

    // Saved videos: a JSON map uri -> {"name","cat"} in shared preferences.
    private JSONObject videoFiles() {
        JSONObject files;
        // Unparseable JSON yields an empty map and nothing is written back, so the stored string
        // stays until the next save replaces it.
        try { files = new JSONObject(prefs.getString("videos", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
        // Entries with a plain string value are rewritten and saved once if any changed. Example:
        // {"u":"Filme"} becomes {"u":{"name":"Filme","cat":"geral"}}.
        boolean migrated = false;
        JSONArray keys = files.names();
        if (keys != null) for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            Object value = files.opt(key);
            // Older entries stored only the display name.
            if (value instanceof String) {
                try { files.put(key, new JSONObject().put("name", value).put("cat", "geral")); migrated = true; }
                catch (JSONException ignored) { }
            }
        }
        if (migrated) prefs.edit().putString("videos", files.toString()).apply();
        return files;
    }

    /**
     * Opens and closes a read descriptor to test whether a saved content URI still resolves. Any
     * failure, including a revoked permission, counts as unreadable.
     */
    private boolean readable(Uri uri) {
        try {
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
            boolean ready = fd != null;
            if (fd != null) fd.close();
            return ready;
        } catch (IOException | RuntimeException e) { return false; }
    }

    /**
     * Entries whose value isn't an object are skipped. Each entry is checked with readable, so
     * building the list opens every saved file once.
     */
    private JSONArray videoList() {
        JSONArray out = new JSONArray();
        JSONObject files = videoFiles();
        JSONArray keys = files.names();
        if (keys == null) return out;
        for (int i = 0; i < keys.length(); i++) {
            String id = keys.optString(i);
            JSONObject meta = files.optJSONObject(id);
            if (meta == null) continue;
            try {
                out.put(new JSONObject().put("id", id).put("name", meta.optString("name", "V\u00eddeo"))
                        .put("cat", meta.optString("cat", "geral"))
                        .put("ok", readable(Uri.parse(id))));
            } catch (JSONException ignored) { }
        }
        return out;
    }

    private void importVideo() {
        // Adding videos needs the grown-up area with kiosk off. The toast appears whenever kiosk
        // is active, and a non-adult call outside kiosk returns silently.
        if (!adult || kioskActive()) {
            if (kioskActive()) toast("Saia do modo infantil para adicionar v\u00eddeos.");
            return;
        }
        // OPEN_DOCUMENT returns a URI whose read permission onVideoPicked can persist across
        // restarts.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/*")
                // Only files stored on the device are offered.
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try { startActivityForResult(picker, PICK_VIDEO); }
        catch (ActivityNotFoundException e) { toast("O seletor de arquivos n\u00e3o est\u00e1 dispon\u00edvel."); }
    }

    private void playVideo(String id) {
        JSONObject files = videoFiles();
        // Only saved ids can play, and a request made while the player is already showing is
        // ignored.
        if (!files.has(id) || (videoDialog != null && videoDialog.isShowing())) return;
        Uri uri = Uri.parse(id);
        // A file that has disappeared triggers a refresh of the page's list instead of playback.
        if (!readable(uri)) { toast("Este v\u00eddeo n\u00e3o est\u00e1 mais no aparelho."); emit("videos", "{}"); return; }
        // The reported time is wall-clock time from opening, including pauses. Example: closing 95
        // 500 ms later gives seconds = 95 by integer division.
        long started = System.currentTimeMillis();
        // Fullscreen player with a large "Fechar" button; closing it reports
        // the watched time back to the web side.
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        VideoView player = new VideoView(this);
        frame.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button close = new Button(this);
        close.setText("\u2715  Fechar");
        close.setTextSize(20);
        close.setAllCaps(false);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        // A 16 dp margin converted to pixels. Example: density 2.0 gives 32 px.
        int margin = Math.round(getResources().getDisplayMetrics().density * 16);
        closeParams.setMargins(margin, margin, margin, margin);
        frame.addView(close, closeParams);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(player);
        player.setMediaController(controls);
        videoDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoDialog.setContentView(frame);
        close.setOnClickListener(v -> videoDialog.dismiss());
        // Every close path goes through dismiss: the button, completion, error and the back key.
        // So the videoClosed event fires once per opening.
        videoDialog.setOnDismissListener(dialog -> {
            player.stopPlayback();
            long seconds = (System.currentTimeMillis() - started) / 1000;
            emit("videoClosed", "{\"id\":" + JSONObject.quote(id) + ",\"seconds\":" + seconds + "}");
        });
        player.setOnCompletionListener(media -> videoDialog.dismiss());
        player.setOnErrorListener((media, error, detail) -> {
            videoDialog.dismiss();
            toast("N\u00e3o foi poss\u00edvel reproduzir este v\u00eddeo.");
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // beyond the toast.
            return true;
        });
        videoDialog.show();
        player.setVideoURI(uri);
        player.start();
    }

    /**
     * A numeric password field capped at 6 characters. The exact format is still checked with
     * PinVault.validFormat.
     */
    private EditText pinField() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setSingleLine(); input.setTextSize(28); input.setGravity(Gravity.CENTER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        return input;
    }

    private void unlockPrompt() {
        if (pinDialog != null && pinDialog.isShowing()) return;
        // With no PIN stored yet, this goes straight to creating one.
        if (!vault.hasPin()) { createPinPrompt(null, false); return; }
        if (vault.isLocked()) {
            // Shows the remaining lockout time, at least 1 second. Example: 4 500 ms left shows 4,
            // and 300 ms left shows 1.
            long seconds = Math.max(1, (vault.lockedUntil() - System.currentTimeMillis()) / 1000);
            toast("Muitas tentativas. Aguarde " + seconds + " segundos.");
            return;
        }
        EditText input = pinField();
        pinDialog = new AlertDialog.Builder(this)
                .setTitle("PIN dos respons\u00e1veis")
                .setMessage("Digite o PIN de 6 n\u00fameros.")
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Esqueci o PIN", (d, w) -> recoveryPrompt())
                .setPositiveButton("Entrar", null).create();
        // The positive button's listener is replaced after show, because AlertDialog's own buttons
        // always dismiss. This keeps the dialog open after a wrong PIN.
        pinDialog.setOnShowListener(d -> pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = input.getText().toString();
            if (!PinVault.validFormat(pin)) { input.setError("Digite 6 n\u00fameros."); return; }
            // Disabled while the check runs, so repeated taps don't queue extra attempts.
            v.setEnabled(false);
            worker.execute(() -> {
                // Any exception counts as a wrong PIN.
                boolean ok; try { ok = vault.check(pin); } catch (GeneralSecurityException | IllegalArgumentException e) { ok = false; }
                boolean success = ok;
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    if (success) { pinDialog.dismiss(); enterAdult(null); }
                    else if (vault.isLocked()) { pinDialog.dismiss(); toast("PIN incorreto 5 vezes. Aguarde 1 minuto."); }
                    else { input.setText(""); input.setError("PIN incorreto. Restam " + (PinVault.MAX_FAILURES - vault.failures()) + " tentativas."); }
                });
            });
        }));
        pinDialog.show();
    }

    /**
     * Works in two passes. A call with firstPin null collects the PIN, then a second dialog built
     * with it asks for confirmation. Changing an existing PIN requires the grown-up area, while
     * creating the first one does not.
     */
    private void createPinPrompt(String firstPin, boolean changing) {
        if (changing && !adult) return;
        EditText input = pinField();
        String title = firstPin == null
                ? (changing ? "Novo PIN de 6 n\u00fameros" : "Crie um PIN de 6 n\u00fameros")
                : "Confirme o PIN";
        pinDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(firstPin == null ? "Ele protege a \u00e1rea dos respons\u00e1veis. Evite datas de nascimento."
                        : "Digite o mesmo PIN de novo.")
                .setView(input).setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", null).create();
        pinDialog.setOnShowListener(d -> pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = input.getText().toString();
            if (!PinVault.validFormat(pin)) { input.setError("Digite 6 n\u00fameros."); return; }
            if (firstPin == null) {
                pinDialog.dismiss();
                // The confirmation dialog is posted so it is built after the current one
                // dismisses. pinDialog then points at the new dialog.
                web.post(() -> createPinPrompt(pin, changing));
                return;
            }
            // A mismatch clears the field and keeps the confirmation dialog open.
            if (!pin.equals(firstPin)) { input.setText(""); input.setError("Os PINs s\u00e3o diferentes."); return; }
            v.setEnabled(false);
            worker.execute(() -> {
                String recovery;
                // The returned recovery code is shown once by enterAdult; null means saving
                // failed.
                try { recovery = vault.setPin(pin); }
                catch (GeneralSecurityException | IllegalArgumentException e) { recovery = null; }
                String code = recovery;
                runOnUiThread(() -> {
                    pinDialog.dismiss();
                    if (code == null) { toast("N\u00e3o foi poss\u00edvel salvar o PIN."); return; }
                    enterAdult(code);
                });
            });
        }));
        pinDialog.show();
    }

    private void recoveryPrompt() {
        // A vault without a recovery code only gets an explanation.
        if (!vault.hasRecovery()) {
            new AlertDialog.Builder(this)
                    .setTitle("Recuperar acesso")
                    .setMessage("Este PIN foi criado antes do c\u00f3digo de recupera\u00e7\u00e3o existir. Veja no Guia dos Respons\u00e1veis (docs/GUIA-RESPONSAVEIS.md) como recuperar o acesso pelo computador, sem apagar o aparelho.")
                    .setPositiveButton("Entendi", null).show();
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(); input.setTextSize(22); input.setGravity(Gravity.CENTER);
        input.setHint("XXXX-XXXX-XXXX");
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pinDialog = new AlertDialog.Builder(this)
                .setTitle("C\u00f3digo de recupera\u00e7\u00e3o")
                .setMessage("Digite o c\u00f3digo de 12 caracteres que apareceu quando o PIN foi criado.")
                .setView(input).setNegativeButton("Cancelar", null)
                .setPositiveButton("Verificar", null).create();
        pinDialog.setOnShowListener(d -> pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString();
            v.setEnabled(false);
            worker.execute(() -> {
                boolean ok; try { ok = vault.checkRecovery(code); } catch (GeneralSecurityException | IllegalArgumentException e) { ok = false; }
                boolean success = ok;
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    // adult is set first so that createPinPrompt with changing=true passes its
                    // guard and asks for a new PIN right away.
                    if (success) { pinDialog.dismiss(); adult = true; createPinPrompt(null, true); }
                    else if (vault.isLocked()) { pinDialog.dismiss(); toast("Muitas tentativas. Aguarde 1 minuto."); }
                    else input.setError("C\u00f3digo incorreto.");
                });
            });
        }));
        pinDialog.show();
    }

    /**
     * Opens the grown-up area and shows the bars again. A non-null code is shown in a dialog that
     * can't be cancelled, and the page then receives the full status.
     */
    private void enterAdult(String newRecoveryCode) {
        adult = true;
        applySystemBars();
        if (newRecoveryCode != null) new AlertDialog.Builder(this)
                .setTitle("Anote o c\u00f3digo de recupera\u00e7\u00e3o")
                .setMessage("Guarde este c\u00f3digo em local seguro, longe da crian\u00e7a. Ele \u00e9 a \u00fanica forma de criar um novo PIN se voc\u00ea esquecer o atual, e n\u00e3o ser\u00e1 mostrado de novo.\n\n" + newRecoveryCode)
                .setCancelable(false).setPositiveButton("J\u00e1 anotei", null).show();
        emit("adult", info().toString());
    }

    /**
     * Stores the payload and asks the user to choose a destination file. A kind of "data" is
     * written as UTF-8 text; any other kind is treated as a data URL.
     */
    private void requestExport(String kind, String payload, String filename, String mime) {
        if (!adult) return;
        pendingExport = payload;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                .putExtra(Intent.EXTRA_TITLE, filename);
        try { startActivityForResult(create, "data".equals(kind) ? EXPORT_DATA : EXPORT_DRAWING); }
        catch (ActivityNotFoundException e) {
            pendingExport = null;
            toast("O seletor de arquivos n\u00e3o est\u00e1 dispon\u00edvel.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled or empty result clears any pending export. The home-role result (code 1)
        // reaches neither branch below.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            pendingExport = null; return;
        }
        Uri uri = data.getData();
        if (request == PICK_VIDEO) { onVideoPicked(uri); return; }
        if ((request != EXPORT_DATA && request != EXPORT_DRAWING) || pendingExport == null) return;
        // For drawings, the text after the first comma of the data URL is base64-decoded. Example:
        // "data:image/png;base64,AAAA" decodes only "AAAA". With no comma, indexOf gives -1 and
        // the whole string is decoded.
        byte[] bytes = request == EXPORT_DATA
                ? pendingExport.getBytes(StandardCharsets.UTF_8)
                : Base64.decode(pendingExport.substring(pendingExport.indexOf(',') + 1), Base64.DEFAULT);
        // Cleared before writing, so a failed write doesn't leave a stale payload behind.
        pendingExport = null;
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("Sem destino");
            out.write(bytes);
            toast("Arquivo salvo.");
        } catch (IOException | SecurityException e) {
            toast("N\u00e3o foi poss\u00edvel salvar o arquivo.");
        }
    }

    private void onVideoPicked(Uri uri) {
        // Only content URIs are accepted, since only those carry persistable permissions.
        if (!"content".equals(uri.getScheme())) return;
        try {
            String name = "V\u00eddeo";
            try (Cursor cursor = getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The provider's display name is used when it has one; otherwise the name stays
                // "Vídeo".
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
            }
            String type = getContentResolver().getType(uri);
            // Rejects picks whose provider type is missing or isn't video.
            if (type == null || !type.startsWith("video/")) { toast("Escolha um arquivo de v\u00eddeo."); return; }
            // Keeps read access across restarts. A SecurityException here falls into the
            // RuntimeException catch.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            JSONObject files = videoFiles();
            // The trailing 2–4 character extension is removed. Example: "passeio.mp4" gives
            // "passeio", while "a.mpeg4" stays unchanged. Picking the same URI again overwrites
            // the entry and resets its category.
            files.put(uri.toString(), new JSONObject()
                    .put("name", name.replaceAll("\\.[A-Za-z0-9]{2,4}$", ""))
                    .put("cat", "geral"));
            prefs.edit().putString("videos", files.toString()).apply();
            toast("V\u00eddeo adicionado.");
            emit("videos", "{}");
        } catch (JSONException | RuntimeException e) {
            toast("N\u00e3o foi poss\u00edvel salvar o acesso a este v\u00eddeo.");
        }
    }

    /**
     * Methods run on a WebView background thread. Those touching views or dialogs hop to the UI
     * thread and read adult there when they run. Reads such as info, getData and the app lists run
     * directly on the bridge thread.
     */
    private final class Bridge {
        @JavascriptInterface public String info() { return HomeActivity.this.info().toString(); }

        @JavascriptInterface public String getData(String key) { return store.get(key); }
        @JavascriptInterface public boolean setData(String key, String value) {
            // Keys starting with "adm." may only be written from the grown-up area.
            if (key != null && key.startsWith("adm.") && !adult) return false;
            return store.put(key, value);
        }

        @JavascriptInterface
        public boolean speak(String text, float rate, String id) {
            // The last argument tells the Narrator whether to queue after current speech.
            return narrator.speak(text, rate, id, false);
        }
        @JavascriptInterface
        public boolean speakQueued(String text, float rate, String id) {
            return narrator.speak(text, rate, id, true);
        }
        @JavascriptInterface public void stopSpeech() { narrator.stop(); }

        @JavascriptInterface
        public String saveDrawing(String dataUrl) {
            // An empty string tells the page that saving failed.
            try { return store.saveDrawing(dataUrl); } catch (IOException e) { return ""; }
        }
        @JavascriptInterface public String listDrawings() {
            try { return store.listDrawings().toString(); } catch (JSONException e) { return "[]"; }
        }
        @JavascriptInterface public String loadDrawing(String id) {
            try { return store.loadDrawing(id); } catch (IOException e) { return ""; }
        }
        @JavascriptInterface public boolean deleteDrawing(String id) {
            // Deleting drawings is grown-up only; loading and listing them are not.
            if (!adult) return false;
            try { return store.deleteDrawing(id); } catch (IOException e) { return false; }
        }

        @JavascriptInterface public void exportDrawing(String id) {
            runOnUiThread(() -> {
                try {
                    // The drawing is loaded before requestExport applies its adult check. A
                    // missing drawing shows a toast.
                    requestExport("drawing", store.loadDrawing(id),
                            "desenho-garronix-" + id + ".png", "image/png");
                } catch (IOException e) { toast("Desenho n\u00e3o encontrado."); }
            });
        }

        @JavascriptInterface public void exportData() {
            runOnUiThread(() -> {
                try {
                    // The export is pretty-printed with an indent of 2 spaces.
                    requestExport("data", store.exportAll().toString(2),
                            "garronix-kids-dados.json", "application/json");
                } catch (JSONException e) { toast("N\u00e3o foi poss\u00edvel exportar."); }
            });
        }

        @JavascriptInterface public void clearData() {
            runOnUiThread(() -> {
                if (!adult) return;
                // Clears only the LocalStore. The PIN, app approvals and videos live in shared
                // preferences and stay.
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle("Apagar dados das crian\u00e7as?")
                        .setMessage("Perfis, progresso, conquistas e desenhos ser\u00e3o apagados deste aparelho. O PIN, os apps liberados e os v\u00eddeos continuam. N\u00e3o d\u00e1 para desfazer.")
                        .setNegativeButton("Cancelar", null)
                        // Checked again because the session may have ended while the dialog was open.
                        .setPositiveButton("Apagar", (d, w) -> { if (!adult) return; store.clearAll(); emit("dataCleared", "{}"); })
                        .show();
            });
        }

        @JavascriptInterface public String videos() { return videoList().toString(); }
        @JavascriptInterface public void importVideo() { runOnUiThread(HomeActivity.this::importVideo); }
        /**
         * childLocked is read on the bridge thread when the call arrives.
         */
        @JavascriptInterface public void playVideo(String id) { runOnUiThread(() -> { if (!childLocked) HomeActivity.this.playVideo(id); }); }
        @JavascriptInterface public void setVideoCategory(String id, String cat) {
            runOnUiThread(() -> {
                if (!adult) return;
                // Categories are short lowercase slugs.
                if (cat == null || !cat.matches("[a-z]{1,20}")) return;
                JSONObject files = videoFiles();
                JSONObject meta = files.optJSONObject(id);
                if (meta == null) return;
                try {
                    meta.put("cat", cat);
                    prefs.edit().putString("videos", files.toString()).apply();
                    emit("videos", "{}");
                } catch (JSONException ignored) { }
            });
        }
        @JavascriptInterface public void removeVideo(String id) {
            runOnUiThread(() -> {
                if (!adult) return;
                JSONObject files = videoFiles();
                if (files.remove(id) == null) return;
                prefs.edit().putString("videos", files.toString()).apply();
                try {
                    // Gives up the read grant taken in onVideoPicked. The exception is ignored
                    // when no grant is held.
                    getContentResolver().releasePersistableUriPermission(
                            Uri.parse(id), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) { }
                emit("videos", "{}");
            });
        }

        @JavascriptInterface public String approvedApps() { return apps(false).toString(); }
        @JavascriptInterface public String allApps() {
            // Children get an empty list, so unapproved apps are never exposed to them.
            return adult ? apps(true).toString() : "[]";
        }
        @JavascriptInterface public void approve(String id, String section) {
            runOnUiThread(() -> approveApp(id, section));
        }
        @JavascriptInterface public void launch(String id) { runOnUiThread(() -> launchApp(id)); }

        @JavascriptInterface public void kiosk(boolean enabled) { runOnUiThread(() -> setKiosk(enabled)); }
        @JavascriptInterface public void releaseOwner() { runOnUiThread(HomeActivity.this::releaseOwner); }
        @JavascriptInterface public void unlock() { runOnUiThread(HomeActivity.this::unlockPrompt); }
        @JavascriptInterface public void changePin() { runOnUiThread(() -> createPinPrompt(null, true)); }
        /**
         * adult is cleared at once on the bridge thread, so later checks fail even before the bars
         * update.
         */
        @JavascriptInterface public void lock() { adult = false; runOnUiThread(HomeActivity.this::applySystemBars); }
        @JavascriptInterface public boolean isAdult() { return adult; }
        /**
         * Set by the page and read by launchApp and playVideo.
         */
        @JavascriptInterface public void setChildLock(boolean locked) { childLocked = locked; }

        @JavascriptInterface public void activateHome() {
            runOnUiThread(() -> {
                // On API 29+, if the home role exists and isn't held, the role is requested.
                // Otherwise, including when it is already held, home settings open. Nothing
                // happens in kiosk mode.
                if (!adult || kioskActive()) return;
                if (Build.VERSION.SDK_INT >= 29) {
                    RoleManager roles = getSystemService(RoleManager.class);
                    if (roles.isRoleAvailable(RoleManager.ROLE_HOME)
                            && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
                        startActivityForResult(
                                roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 1);
                        return;
                    }
                }
                try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
                catch (ActivityNotFoundException e) {
                    toast("Abra os aplicativos padr\u00e3o nas configura\u00e7\u00f5es do Android.");
                }
            });
        }
        @JavascriptInterface public void openTtsSettings() {
            runOnUiThread(() -> {
                // Grown-up only and outside kiosk, since it leaves this screen for system
                // settings.
                if (!adult || kioskActive()) return;
                try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
                catch (ActivityNotFoundException e) {
                    toast("Abra Acessibilidade > Convers\u00e3o de texto em voz nas configura\u00e7\u00f5es.");
                }
            });
        }
    }

    static final class BuildConfigCompat {
        /**
         * Reads versionName from PackageManager and returns "?" if the lookup fails.
         */
        static String versionName(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) { return "?"; }
        }
    }

    private final class AssetClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Every navigation is cancelled, so links can never leave the bundled page.
            return true;
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri url = req.getUrl();
            String path = url.getPath();
            // Every request, subresources included, must be https to the appassets host under
            // /assets/ with no "..". Anything else gets a 403, so the page can't reach the
            // network.
            if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())
                    || path == null || !path.startsWith("/assets/") || path.contains("..")) {
                return new WebResourceResponse("text/plain", "utf-8", 403, "Bloqueado", null, null);
            }
            // Example: /assets/img/logo.svg becomes the asset "img/logo.svg", served as
            // image/svg+xml.
            String asset = path.substring("/assets/".length());
            // The extension is taken after the last dot, so "app.min.js" gives "js". With no dot
            // it is "", which gets a 404.
            String ext = asset.contains(".") ? asset.substring(asset.lastIndexOf('.') + 1) : "";
            String mime = MIME.get(ext);
            if (mime == null) return new WebResourceResponse("text/plain", "utf-8", 404, "Tipo", null, null);
            try {
                InputStream in = getAssets().open(asset);
                Map<String, String> headers = new HashMap<>();
                // no-cache makes edited assets load fresh each time, and nosniff makes the browser
                // keep the declared type.
                headers.put("Cache-Control", "no-cache");
                headers.put("X-Content-Type-Options", "nosniff");
                return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, in);
            } catch (IOException e) {
                return new WebResourceResponse("text/plain", "utf-8", 404, "Nao encontrado", null, null);
            }
        }
    }
}
