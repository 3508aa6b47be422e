/*
 * Drives the AzamatFiles plug-in through the Capacitor bridge of a MainActivity launched under
 * Robolectric, the same way page JavaScript calls it. Each test posts a JSON message to the
 * "androidBridge" JavaScript interface and waits until the bridge's executor has run the call. It
 * then idles the main looper and parses the last fromNative script to read the reply. Intents
 * recorded by the shadow activity show what the plug-in launched: a chooser around a view intent,
 * a document picker, the package installer, or the install-sources settings screen. Intent filters
 * registered on the shadow package manager decide which of those paths the plug-in takes.
 */
package ru.torteria.azamat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The plug-in's jobs, posted to the bridge of the running MainActivity as the portal page posts them. */
@RunWith(RobolectricTestRunner.class)
public class AzamatFilesPluginTest {
    /**
     * Mask that checks both read and write URI grants are set, ignoring any other flags on the
     * intent.
     */
    private static final int URI_PERMS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Content URI prefix for the app's FileProvider authority; tests append a provider root name
     * and then the relative path.
     */
    private static final String PROVIDER = "content://ru.torteria.azamat.fileprovider/";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps its roots in a static cache, which would point at an earlier test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField throws NoSuchFieldException if the private field is absent, which fails
        // setup for every test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Goes through MainActivityTest.launch so the WebView package version is in place before
        // the activity builds its bridge.
        activity = MainActivityTest.launch();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Every message uses callback id 7, and the options text is spliced in raw, so callers must
     * pass valid JSON. The latch task is queued on the bridge executor behind the plug-in call, so
     * it counts down only after that call has been dispatched.
     */
    private void post(String method, String options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"AzamatFiles\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        // await returns false on timeout, so a stuck plug-in fails the test after ten seconds
        // instead of hanging it.
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
    }

    /**
     * Idling the main looper first runs any script evaluation posted there, so the last evaluated
     * script is this call's reply.
     */
    private JSONObject answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(js, js.startsWith(prefix));
        // Cuts off the prefix and the final character; for "window.Capacitor.fromNative({...})"
        // this leaves "{...}". Any trailing character other than the closing parenthesis would
        // break the parse.
        JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        // Matches the id that post always sends, so a reply meant for a different call fails here.
        assertEquals("7", answer.getString("callbackId"));
        return answer;
    }

    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return answer();
    }

    /**
     * Fails if the call resolved; otherwise returns the rejection's error message for comparison.
     */
    private String rejection(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * NO_WRAP keeps newlines out of the output, because a raw newline would make the JSON string
     * it is spliced into invalid.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * Adds one handler activity with a filter for the given action and MIME type, so intent
     * queries for that pair resolve to it. CATEGORY_DEFAULT is needed for implicit intents to
     * match. addActivityIfNotPresent lets a test register more than once.
     */
    private static void register(ShadowPackageManager pm, String action, String category, String type) throws Exception {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) {
            filter.addCategory(category);
        }
        pm.addIntentFilterForActivity(handler, filter);
    }

    /**
     * Consumes the next started activity. It must be a chooser whose EXTRA_INTENT is a view intent
     * carrying both URI grants.
     */
    private Intent startedViewIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URI_PERMS, view.getFlags() & URI_PERMS);
        return view;
    }

    @Test
    public void openOrSaveCopiesSharesAndOpensFile() throws Exception {
        // Only a PDF viewer is registered, so the plug-in opens the file rather than falling back
        // to the save picker.
        register(shadowOf(activity.getPackageManager()), Intent.ACTION_VIEW, null, "application/pdf");
        JSONObject data = call("openOrSave", "{\"fileName\":\"act.pdf\",\"base64\":\"" + base64("%PDF") + "\"}")
                .getJSONObject("data");

        // The decoded bytes are written to the azamat-open folder of the external files dir, under
        // the given fileName.
        File copy = new File(activity.getExternalFilesDir(null), "azamat-open/act.pdf");
        assertTrue(data.getBoolean("ok") && data.getBoolean("opened"));
        assertEquals(copy.getAbsolutePath(), data.getString("path"));
        assertEquals("%PDF", new String(Files.readAllBytes(copy.toPath()), UTF_8));
        Intent view = startedViewIntent();
        assertEquals("application/pdf", view.getType());
        // external_files is the provider root for that folder, so the URI is the prefix, then the
        // root, then the relative path.
        assertEquals(PROVIDER + "external_files/azamat-open/act.pdf", view.getData().toString());
    }

    @Test
    public void openOrSaveTakesPathsPicksMimeAnAppOpensAndRejectsMissingFiles() throws Exception {
        File doc = new File(activity.getFilesDir(), "report.docx");
        Files.write(doc.toPath(), "doc".getBytes(UTF_8));
        // Although the call sends application/octet-stream as contentType, the view intent ends up
        // with the type that has a handler.
        register(shadowOf(activity.getPackageManager()), Intent.ACTION_VIEW, null, "application/msword");

        for (String path : new String[] {doc.getAbsolutePath(), "file://" + doc.getAbsolutePath()}) {
            JSONObject data = call("openOrSave", "{\"fileName\":\"report.docx\",\"contentType\":\"application/octet-stream\","
                    + "\"path\":\"" + path + "\"}").getJSONObject("data");
            assertTrue(data.getBoolean("opened"));
            // the docx type has no handler; the next candidate, msword, has one
            assertEquals("application/msword", startedViewIntent().getType());
        }
        // A path to a missing file and a call with neither path nor base64 reject with different
        // messages.
        assertEquals("Файл не найден", rejection("openOrSave", "{\"path\":\"/nowhere/a.pdf\"}"));
        assertEquals("Нет файла для открытия", rejection("openOrSave", "{\"fileName\":\"a.pdf\"}"));
    }

    @Test
    public void openOrSaveSavesThroughPickerWhenNoAppOpensFile() throws Exception {
        // Only a CREATE_DOCUMENT handler for any type exists and there is no viewer, so the
        // plug-in goes to the save picker.
        register(shadowOf(activity.getPackageManager()), Intent.ACTION_CREATE_DOCUMENT, Intent.CATEGORY_OPENABLE, "*/*");
        ShadowActivity shadowActivity = shadowOf(activity);

        // Uses post rather than call because the reply arrives only after the picker result is
        // delivered.
        post("openOrSave", "{\"fileName\":\"notes.txt\",\"contentType\":\"text/plain\",\"base64\":\"" + base64("hello") + "\"}");
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("notes.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen target is a file URI in the cache dir, so the test can read the written bytes
        // straight back.
        Uri chosen = Uri.fromFile(new File(activity.getCacheDir(), "chosen.txt"));
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));

        JSONObject data = answer().getJSONObject("data");
        assertTrue(data.getBoolean("ok") && data.getBoolean("saved"));
        assertEquals(chosen.toString(), data.getString("uri"));
        assertEquals("notes.txt", data.getString("fileName"));
        assertEquals("hello", new String(Files.readAllBytes(new File(chosen.getPath()).toPath()), UTF_8));

        // In the second round no contentType is sent, and the picker is canceled with no data. The
        // call still resolves, with ok false and canceled true, rather than rejecting.
        post("openOrSave", "{\"fileName\":\"notes.txt\",\"base64\":\"" + base64("again") + "\"}");
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        data = answer().getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertTrue(data.getBoolean("canceled"));
    }

    @Test
    public void installApkWritesApkAndStartsInstaller() throws Exception {
        // With install permission granted, installApk goes straight to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        JSONObject data = call("installApk", "{\"base64\":\"" + base64("apk") + "\"}").getJSONObject("data");

        // The options carry no file name, yet the APK lands at this fixed name under
        // cache/azamat-downloads.
        File apk = new File(activity.getCacheDir(), "azamat-downloads/Azamat-update.apk");
        assertTrue(data.getBoolean("ok") && data.getBoolean("installing"));
        assertEquals(apk.getAbsolutePath(), data.getString("path"));
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), UTF_8));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Served through the provider's cache root, and the intent is granted read access only.
        assertEquals(PROVIDER + "cache/azamat-downloads/Azamat-update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkAsksForPermissionFirstAndRejectsNoInput() throws Exception {
        // Without install permission, the call resolves with needPermission and opens this
        // package's install-sources settings instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        JSONObject data = call("installApk", "{\"base64\":\"" + base64("apk") + "\"}").getJSONObject("data");

        assertFalse(data.getBoolean("ok"));
        assertTrue(data.getBoolean("needPermission"));
        assertTrue(data.getString("message").startsWith("Разрешите установку"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.torteria.azamat", settings.getDataString());
        // Even with permission still off, an empty options object is rejected instead of being
        // answered with needPermission.
        assertEquals("Нет APK для установки", rejection("installApk", "{}"));
    }
}
