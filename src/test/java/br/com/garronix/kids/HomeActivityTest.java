/*
 * Exercises HomeActivity under Robolectric by calling its JavaScript bridge the way the loaded
 * page would. Results are checked through shadows: dialogs, started intents, toasts, the
 * WebViewClient's responses and the last script evaluated. start() builds a fresh resumed activity
 * for each test and finds the WebView and the bridge object. call() invokes bridge methods by
 * reflection, then drains the main looper so any work they posted has run. becomeParent() drives
 * the PIN dialogs to open a parent session, which many calls need first, and answer() and export()
 * play the picker's part for calls that start an activity for a result.
 */
package br.com.garronix.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The test expects index.html under this prefix to load and be served with 200, while the same
     * path over plain http, on another host or climbing out through .. gets 403.
     */
    private static final String HOST = "https://appassets.androidplatform.net/assets/";
    /**
     * Six digits, so it passes the PIN format; becomeParent types it for creation, confirmation
     * and later entry.
     */
    private static final String PIN = "123456";
    /**
     * Authority the Files provider is registered under in the video test; pickVideo builds its
     * content URIs from it.
     */
    private static final String FILES = "br.com.garronix.kids.test";
    /**
     * Launcher components in flattened package/class form, which app() splits with
     * ComponentName.unflattenFromString.
     */
    private static final String GAME = "com.example.jogo/com.example.jogo.Main";
    private static final String SUMS = "com.example.contas/com.example.contas.Main";
    /**
     * Approved with kind "app", this component is still expected back with kind "youtube", so the
     * activity chooses that kind from the component and not only from the argument.
     */
    private static final String YOUTUBE = "com.google.android.apps.youtube.kids/com.google.android.apps.youtube.kids.Main";
    /**
     * Twelve bytes that saveDrawing accepts as a drawing; exportDrawing must hand them back byte
     * for byte.
     */
    private static final byte[] PNG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13};
    /**
     * Encoded without line breaks, because loadDrawing is expected to return exactly this string
     * after a save.
     */
    private static final String PNG_URL = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);

    /**
     * Set again by start() before each test; controller later drives lifecycle steps such as pause
     * and resume.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private WebView web;
    private Object bridge;

    @Before
    public void start() {
        // setup() runs create, start, post-create, resume and visible, so the page load and bridge
        // registration happen before any test body.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // Takes the content view's first child, so the activity must install the WebView as its
        // top-level content.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Looked up by the name the page uses; startsAndServesThePage fails first if it is
        // missing.
        bridge = shadowOf(web).getJavascriptInterface("AndroidKids");
    }

    /** Calls a bridge method the way the page does, then runs what it posted to the UI thread. */
    private Object call(String name, Object... args) {
        // Bridge methods are told apart only by name and argument count, so the first declared
        // match is the one used.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            // Needed when the bridge's class is not public, such as an inner or anonymous class,
            // even for public methods.
            method.setAccessible(true);
            try {
                // invoke unboxes the arguments, so speak("Oi", 1f, "u0") reaches a float parameter
                // from a boxed Float.
                Object result = method.invoke(bridge, args);
                // In a real WebView bridge methods run off the UI thread, so the activity posts UI
                // work; draining here makes dialogs, toasts and emitted scripts visible when call
                // returns.
                idle();
                return result;
            } catch (IllegalAccessException | InvocationTargetException e) { throw new AssertionError(e); }
        }
        // Reached when no declared method has this name and argument count.
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * Runs every task queued on the main looper up to the current clock time.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the last evaluated script is checked, so the event must be the newest emit; expected is
     * the start of emit's argument list, such as a quoted event name.
     */
    private void assertEmitted(String expected) {
        idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("GARRONIX.native.emit(" + expected));
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, draining the main looper each
     * round so results that another thread posts back can land.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        // The final check makes a timeout fail the test instead of falling through.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unboxes the bridge answer, so a null reply would throw.
     */
    private boolean isAdult() { return (Boolean) call("isAdult"); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title() { return shadowOf(dialog()).getTitle().toString(); }

    /** Types into the current PIN or recovery dialog and taps its positive button. */
    private static EditText type(String text) {
        // The dialog's custom view must be the EditText itself.
        EditText input = (EditText) shadowOf(dialog()).getView();
        input.setText(text);
        // A rejected entry leaves the dialog open with an error on the field, which is why the
        // field is returned for callers to inspect.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return input;
    }

    /** Opens the parents' area: creates the PIN on first use, else enters it. */
    private void becomeParent() {
        call("unlock");
        // A title starting "Crie" marks first use, when the PIN is typed once to create it and
        // again to confirm.
        boolean first = title().startsWith("Crie");
        type(PIN);
        if (first) type(PIN);
        // The PIN check finishes asynchronously, so the session is polled for rather than read at
        // once.
        waitFor(this::isAdult);
    }

    /** Answers the picker or document request that the last bridge call started. */
    private void answer(String action, Uri uri) {
        // Consumes the next activity started for a result, so each answer pairs with one request,
        // in order.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Replies RESULT_OK with the chosen URI as data, as a document picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Runs an export and answers its document request; returns the bytes written. */
    private byte[] export(String method, Object... args) {
        // A content URI named after the method keeps each export's target distinct.
        Uri target = Uri.parse("content://documentos/" + method);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Anything the resolver writes to this URI lands in the in-memory stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        call(method, args);
        // The bytes are written only after the create-document result arrives, so they are read
        // after answer.
        answer(Intent.ACTION_CREATE_DOCUMENT, target);
        return out.toByteArray();
    }

    private WebResourceResponse serve(String url) {
        // Calls the WebViewClient directly, testing the asset rules without a real page load.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    /**
     * A bare main-frame GET with no headers, enough for shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startsAndServesThePage() throws Exception {
        assertNotNull(bridge);
        assertEquals(HOST + "index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = serve(HOST + "index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // Another scheme, a foreign host and a path climbing out of the folder are all refused
        // with 403, not 404.
        for (String blocked : new String[]{"http://appassets.androidplatform.net/assets/index.html",
                "https://example.com/assets/index.html", HOST + "../x.html"})
            assertEquals(403, serve(blocked).getStatusCode());
        // An unlisted extension and a missing file both give 404.
        assertEquals(404, serve(HOST + "index.exe").getStatusCode());
        assertEquals(404, serve(HOST + "nada.js").getStatusCode());
        // True means the WebView must not load the outside address itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertEquals("1.0", new JSONObject((String) call("info")).getString("version"));
    }

    @Test
    public void pinIsCreatedCheckedAndRecovered() {
        call("unlock");
        assertEquals("Crie um PIN de 6 n\u00fameros", title());
        // Non-digits keep the create dialog open with an error on the field.
        assertEquals("Digite 6 n\u00fameros.", type("12a").getError().toString());
        type(PIN);
        assertEquals("Confirme o PIN", title());
        assertEquals("Os PINs s\u00e3o diferentes.", type("654321").getError().toString());
        type(PIN);
        // After confirmation the recovery code is shown in a dialog whose title starts "Anote".
        waitFor(() -> title().startsWith("Anote"));
        String message = shadowOf(dialog()).getMessage().toString();
        // The code is the message's last line.
        String code = message.substring(message.lastIndexOf('\n') + 1);
        // Three groups of four drawn from capitals and the digits 2 to 9, so 0 and 1 never appear.
        assertTrue(code, code.matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}"));
        assertEmitted("\"adult\",{");
        assertTrue(isAdult());

        call("lock");
        assertFalse(isAdult());
        call("unlock");
        EditText input = type("000000");
        waitFor(() -> input.getError() != null);
        // After one miss the message counts 4 tries left, matching the five-miss lockout in
        // PinVaultTest.
        assertEquals("PIN incorreto. Restam 4 tentativas.", input.getError().toString());
        assertFalse(isAdult());
        type(PIN);
        waitFor(this::isAdult);

        call("lock");
        call("unlock");
        // The entry dialog's neutral button switches to the recovery-code prompt.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("C\u00f3digo de recupera\u00e7\u00e3o", title());
        // Typed without dashes and in lower case, the code must still be accepted.
        type(code.replace("-", "").toLowerCase(Locale.ROOT));
        // Recovery leads to a new PIN, typed twice, and then to a fresh recovery code.
        waitFor(() -> title().equals("Novo PIN de 6 n\u00fameros"));
        type("654321");
        type("654321");
        waitFor(() -> title().startsWith("Anote"));
        call("lock");
        call("unlock");
        type("654321");
        waitFor(this::isAdult);
    }

    @Test
    public void storesChildDataAndKeepsParentKeysForParents() {
        assertTrue((Boolean) call("setData", "perfil.nome", "Ana"));
        assertEquals("Ana", call("getData", "perfil.nome"));
        // Keys under "adm." need a parent session; a key with capitals and a space is refused even
        // then, as the pattern rejects it.
        assertFalse((Boolean) call("setData", "adm.voz.velocidade", "1.2"));
        assertFalse((Boolean) call("setData", "Perfil Nome", "Ana"));
        becomeParent();
        assertTrue((Boolean) call("setData", "adm.voz.velocidade", "1.2"));
        assertEquals("1.2", call("getData", "adm.voz.velocidade"));
    }

    /**
     * Builds a launcher entry labelled with its package name and carrying the given
     * ApplicationInfo category.
     */
    private static ResolveInfo app(String id, int category) {
        ComponentName component = ComponentName.unflattenFromString(id);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = component.getPackageName();
        info.activityInfo.name = component.getClassName();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = component.getPackageName();
        info.activityInfo.applicationInfo.category = category;
        info.nonLocalizedLabel = component.getPackageName();
        return info;
    }

    private void install(String id, int category) {
        // Registered for MAIN with LAUNCHER, the query that lists launchable apps.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app(id, category));
    }

    /** Calls a bridge method that answers a JSON list and keys its entries by id. */
    private Map<String, JSONObject> byId(String method) throws Exception {
        // Entries are keyed by their id field, so the assertions ignore list order.
        JSONArray list = new JSONArray((String) call(method));
        Map<String, JSONObject> entries = new HashMap<>();
        for (int i = 0; i < list.length(); i++) entries.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        return entries;
    }

    @Test
    public void parentApprovesAppsAndChildLaunchesThem() throws Exception {
        install(GAME, ApplicationInfo.CATEGORY_GAME);
        install(SUMS, ApplicationInfo.CATEGORY_UNDEFINED);
        install(YOUTUBE, ApplicationInfo.CATEGORY_VIDEO);
        install("com.android.settings/com.android.settings.Settings", ApplicationInfo.CATEGORY_UNDEFINED);
        String browser = "com.example.navegador/com.example.navegador.Main";
        install(browser, ApplicationInfo.CATEGORY_UNDEFINED);
        // The browser also answers a browsable web VIEW intent; with the settings app it must be
        // missing from allApps, leaving three entries of five.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE), app(browser, -1));
        // Before a parent session allApps answers an empty list.
        assertEquals("[]", call("allApps"));
        becomeParent();
        assertEquals(new HashSet<>(Arrays.asList(GAME, SUMS, YOUTUBE)), byId("allApps").keySet());
        call("approve", GAME, "game");
        call("approve", SUMS, "app");
        call("approve", YOUTUBE, "app");
        Map<String, JSONObject> approved = byId("approvedApps");
        assertEquals("game", approved.get(GAME).getString("kind"));
        assertEquals("app", approved.get(SUMS).getString("kind"));
        assertEquals("youtube", approved.get(YOUTUBE).getString("kind"));
        // Kind "off" withdraws an approval.
        call("approve", SUMS, "off");
        assertFalse(byId("approvedApps").containsKey(SUMS));

        call("launch", GAME);
        assertEquals(ComponentName.unflattenFromString(GAME), shadowOf(activity).getNextStartedActivity().getComponent());
        assertEmitted("\"launched\"");
        // A package-added broadcast makes the activity emit an "apps" event so the page can
        // refresh.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.novo")));
        assertEmitted("\"apps\"");
        call("launch", GAME);
        assertEmitted("\"launched\"");
        // Drops earlier started intents so the null check below sees only what launching SUMS did.
        shadowOf(activity).clearNextStartedActivities();
        // Launching an app that is no longer approved starts nothing and emits "apps" instead.
        call("launch", SUMS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEmitted("\"apps\"");
        // Child lock blocks launches and shows the rest message as a toast.
        call("setChildLock", true);
        call("launch", GAME);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Agora \u00e9 hora de descansar.", ShadowToast.getTextOfLatestToast());
    }

    /** A document provider for picked videos: files in the cache folder, typed by extension. */
    public static final class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers only a display name, the last path segment; the video test expects it back
            // without its extension as the video's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) {
            // Only a .mp4 suffix gives a video type, so notas.txt comes back as text/plain.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "text/plain";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache file of that name, so a deleted file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are not used by these tests and do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Uri pickVideo(String name) throws IOException {
        // An empty file is enough for the provider to open.
        new FileOutputStream(new File(activity.getCacheDir(), name)).close();
        Uri uri = Uri.parse("content://" + FILES + "/" + name);
        call("importVideo");
        answer(Intent.ACTION_OPEN_DOCUMENT, uri);
        return uri;
    }

    @Test
    public void parentAddsVideosAndChildWatchesThem() throws Exception {
        // Registers Files under FILES so the URIs built by pickVideo resolve.
        Robolectric.setupContentProvider(Files.class, FILES);
        // Without a parent session importVideo starts no picker.
        call("importVideo");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        becomeParent();
        String walk = pickVideo("passeio.mp4").toString();
        String song = pickVideo("musica.mp4").toString();
        // A text file is refused with a toast and is not listed.
        pickVideo("notas.txt");
        assertEquals("Escolha um arquivo de v\u00eddeo.", ShadowToast.getTextOfLatestToast());
        // Deleting the file after import keeps its entry but makes ok false.
        assertTrue(new File(activity.getCacheDir(), "musica.mp4").delete());
        Map<String, JSONObject> videos = byId("videos");
        assertEquals(2, videos.size());
        assertEquals("passeio", videos.get(walk).getString("name"));
        // New videos start in category "geral".
        assertEquals("geral", videos.get(walk).getString("cat"));
        assertTrue(videos.get(walk).getBoolean("ok"));
        assertFalse(videos.get(song).getBoolean("ok"));

        call("setVideoCategory", walk, "musica");
        assertEquals("musica", byId("videos").get(walk).getString("cat"));
        Dialog before = ShadowDialog.getLatestDialog();
        // Under child lock playVideo opens no dialog, shown by the latest dialog staying the same.
        call("setChildLock", true);
        call("playVideo", walk);
        assertSame(before, ShadowDialog.getLatestDialog());
        call("setChildLock", false);
        call("playVideo", walk);
        Dialog player = ShadowDialog.getLatestDialog();
        assertNotSame(before, player);
        assertTrue(player.isShowing());
        player.dismiss();
        // Closing the player emits videoClosed with the id and a seconds field.
        assertEmitted("\"videoClosed\",{\"id\":" + JSONObject.quote(walk) + ",\"seconds\":");
        call("removeVideo", walk);
        assertEquals(Collections.singleton(song), byId("videos").keySet());
    }

    @Test
    public void drawingsAreSavedListedLoadedDeletedAndExported() throws Exception {
        // Saving needs no parent session and returns the new drawing's id.
        String first = (String) call("saveDrawing", PNG_URL);
        // Letting the clock move between saves makes the order checkable: the newer drawing must
        // come first.
        Thread.sleep(5);
        String second = (String) call("saveDrawing", PNG_URL);
        JSONArray list = new JSONArray((String) call("listDrawings"));
        assertEquals(second, list.getJSONObject(0).getString("id"));
        assertEquals(first, list.getJSONObject(1).getString("id"));
        assertEquals(PNG_URL, call("loadDrawing", first));
        // Bytes not accepted as an image make saveDrawing answer an empty string instead of
        // failing the call.
        assertEquals("", call("saveDrawing", "data:image/png;base64,"
                + Base64.encodeToString("GIF89a-not-png".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        // Deleting is refused until a parent opens a session.
        assertFalse((Boolean) call("deleteDrawing", first));
        becomeParent();
        assertTrue((Boolean) call("deleteDrawing", first));
        assertEquals(1, new JSONArray((String) call("listDrawings")).length());

        assertArrayEquals(PNG, export("exportDrawing", second));
    }

    @Test
    public void parentExportsAndClearsTheData() throws Exception {
        call("setData", "perfil.nome", "Ana");
        call("saveDrawing", PNG_URL);
        becomeParent();
        String data = new String(export("exportData"), StandardCharsets.UTF_8);
        // Exported data is JSON with each stored key as a field.
        assertEquals("Ana", new JSONObject(data).getString("perfil.nome"));

        // clearData only asks for confirmation; erasing waits for the positive button.
        call("clearData");
        assertEquals("Apagar dados das crian\u00e7as?", title());
        // Leaving the screen ends the session, so the open dialog no longer erases.
        controller.pause().resume();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ana", call("getData", "perfil.nome"));
        becomeParent();
        call("clearData");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // assertEmitted drains the looper itself, so no idle is needed first.
        assertEmitted("\"dataCleared\"");
        assertNull(call("getData", "perfil.nome"));
        // Both stored values and drawings are gone.
        assertEquals("[]", call("listDrawings"));
    }

    @Test
    public void speaksWithTheBestLocalPortugueseVoice() throws Exception {
        // Before the engine has initialised, speak answers false.
        assertFalse((Boolean) call("speak", "Oi", 1f, "u0"));
        Locale brazil = new Locale("pt", "BR");
        // Among the local pt-BR voices this has the best quality; the very-high-quality network
        // voice and the pt-PT voice must both be passed over.
        Voice best = new Voice("alta", brazil, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addLanguageAvailability(brazil);
        ShadowTextToSpeech.addVoice(new Voice("baixa", brazil, Voice.QUALITY_LOW, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(best);
        ShadowTextToSpeech.addVoice(new Voice("rede", brazil, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("portugal", new Locale("pt", "PT"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = shadowOf(tts);
        // The test fires the init callback itself, as a bound engine would.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(best, engine.getCurrentVoice());
        assertEquals("ready", new JSONObject((String) call("info")).getString("tts"));

        assertTrue((Boolean) call("speak", "Era uma vez", 2f, "u1"));
        assertEquals("Era uma vez", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        // The engine keeps the rate in its private params times 100, so the requested 2 arriving
        // as 160 means the activity set a rate of 1.6.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(160, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // speakQueued appends with QUEUE_ADD, while speak flushes with QUEUE_FLUSH.
        assertTrue((Boolean) call("speakQueued", "Fim", 1f, "u2"));
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        // A word range reported for u1 reaches the page as a tts word event with its start and
        // end.
        engine.getUtteranceProgressListener().onRangeStart("u1", 4, 7, 0);
        assertEmitted("\"tts\",{\"id\":\"u1\",\"event\":\"word\",\"start\":4,\"end\":7})");
        call("stopSpeech");
        assertTrue(engine.isStopped());
    }

    @Test
    public void kioskLocksTheTaskOnlyAsDeviceOwner() {
        install(GAME, ApplicationInfo.CATEGORY_GAME);
        becomeParent();
        call("approve", GAME, "app");
        ActivityManager tasks = activity.getSystemService(ActivityManager.class);
        call("kiosk", true);
        // Without device owner status kiosk(true) leaves the task unlocked.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, tasks.getLockTaskModeState());

        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, KioskAdmin.class);
        shadowOf(policy).setDeviceOwner(admin);
        call("kiosk", true);
        // As device owner, kiosk locks the task and allowlists the app itself plus the approved
        // game's package.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, tasks.getLockTaskModeState());
        assertEquals(new HashSet<>(Arrays.asList(activity.getPackageName(), "com.example.jogo")),
                new HashSet<>(Arrays.asList(policy.getLockTaskPackages(admin))));
        // Entering kiosk also ends the parent session, as the emit and isAdult show.
        assertEmitted("\"kiosk\",{\"state\":\"active\",\"adult\":false}");
        assertFalse(isAdult());

        shadowOf(tasks).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        controller.pause().resume();
        // After the lock is dropped, resuming locks the task again.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, tasks.getLockTaskModeState());
        becomeParent();
        call("kiosk", false);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, tasks.getLockTaskModeState());
        assertEmitted("\"kiosk\",{\"state\":\"inactive\",\"adult\":true}");
        call("releaseOwner");
        // releaseOwner asks for confirmation first, then reports the release in a toast.
        assertEquals("Desvincular o Garronix Kids?", title());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric's device policy keeps the owner; the release empties the allowlist.
        assertEquals("Garronix Kids desvinculado.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, policy.getLockTaskPackages(admin).length);
    }

    @Test
    public void homeRoleAndVoiceSettingsOpenForParents() {
        becomeParent();
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        // With the role available but not held, activateHome requests it with request code 1.
        call("activateHome");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        // Once the role is held it opens the home settings screen instead.
        call("activateHome");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("openTtsSettings");
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private boolean barsShown() {
        // True when the window last asked for the system bars to be visible.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsets.Type.systemBars()) != 0;
    }

    @Test
    public void backPauseAndResumeReachThePage() {
        // Child mode hides the system bars; back does not finish the activity and is passed to the
        // page.
        assertFalse(barsShown());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEmitted("\"back\"");
        becomeParent();
        // A parent session shows the bars.
        assertTrue(barsShown());
        // Pausing ends the session and tells the page it is hidden; resuming tells it it is
        // visible and hides the bars again.
        controller.pause();
        assertFalse(isAdult());
        assertEmitted("\"visibility\",{\"visible\":false}");
        controller.resume();
        assertEmitted("\"visibility\",{\"visible\":true}");
        assertFalse(barsShown());
    }
}
