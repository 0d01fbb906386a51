/*
 * Exercises the app's WebView glue under Robolectric: loading and script evaluation, answering
 * requests from bundled assets with single byte ranges, JavaScript dialogs, file choosing and
 * camera capture, permission prompts, and plugin lifecycle across activities. Tests call the view
 * and chrome clients' callbacks directly, then run the paused main looper with idle() so work they
 * post takes effect. Answers handed back to the page are collected in answers and checked in
 * order.
 */
package art.devchoco.hq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private MainActivity activity;
    private RustWebView webView;
    private RustWebChromeClient chrome;
    /**
     * Collects every value the clients hand back to the page, in the order they arrive.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        chrome = (RustWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    /**
     * Work posted to the main looper runs only when the test idles it, so assertions on loads,
     * dialogs or started activities come after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsAndEvaluatesOnTheViewsThread() {
        webView.loadHTMLMainThread("<p>hi</p>");
        webView.loadUrlMainThread("http://tauri.localhost/next");
        webView.evalScript(7, "document.title");
        idle();
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("http://tauri.localhost/next", shadowOf(webView).getLastLoadedUrl());
        assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"HQ\"");
        // The script result is kept in Rust.evalResults under "main#7", built from the id given to
        // evalScript.
        assertEquals("\"HQ\"", Rust.evalResults.get("main#7"));
    }

    /**
     * Calls the client's interceptor directly with a fake GET request; the Range header is sent
     * only when range is non-null.
     */
    private WebResourceResponse request(String url, String range, boolean mainFrame) {
        RustWebViewClient client = (RustWebViewClient) shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("Range", range); }
        });
    }

    @Test
    public void answersTheBundledFilesAndASingleRange() throws Exception {
        byte[] page = activity.getAssets().open("index.html").readAllBytes();
        WebResourceResponse whole = request("http://tauri.localhost/", null, true);
        assertEquals(200, whole.getStatusCode());
        assertEquals("text/html", whole.getMimeType());
        assertArrayEquals(page, whole.getData().readAllBytes());

        // A request for bytes from offset 10 to the end gets 206; for a 500-byte page the header
        // would read "bytes 10-499/500".
        WebResourceResponse part = request("http://tauri.localhost/index.html", "bytes=10-", false);
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 10-" + (page.length - 1) + "/" + page.length, part.getResponseHeaders().get("Content-Range"));
        InputStream body = part.getData();
        // The body stream starts at the file's first byte, so skipping 10 and reading yields
        // page[10].
        assertEquals(10, body.skip(10));
        assertEquals(page[10], (byte) body.read());

        // A suffix range like the last 5 bytes is not served as a range; it gets a plain 200.
        assertEquals(200, request("http://tauri.localhost/index.html", "bytes=-5", false).getStatusCode());
        // A start past the end of the file gets 416.
        assertEquals(416, request("http://tauri.localhost/index.html", "bytes=99999-", false).getStatusCode());
        // A URL outside the app's own host returns null, so the WebView loads it itself.
        assertNull(request("https://example.org/", null, true));
    }

    @Test
    public void aMissingPageLoadsTheStartPage() {
        webView.loadUrl("about:blank");
        // A main-frame request for a missing page gets 404 and loads START_URL, which only happens
        // once the looper is idled.
        assertEquals(404, request("http://tauri.localhost/settings", null, true).getStatusCode());
        idle();
        assertEquals(WryActivity.START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The receiver records the string result each time the result completes; answers is cleared so
     * a test sees only the newest dialog's answer.
     */
    private JsPromptResult result() {
        JsPromptResult result = new JsPromptResult(answered -> answers.add(((JsPromptResult) answered).getStringResult()));
        answers.clear();
        return result;
    }

    /**
     * Idles first so a dialog shown by posted work exists before the latest one is fetched.
     */
    private AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogsAnswerThePage() {
        JsPromptResult alert = result();
        assertTrue(chrome.onJsAlert(webView, "", "Saved", alert));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());
        JsPromptResult confirm = result();
        chrome.onJsConfirm(webView, "", "Delete?", confirm);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Pressing the negative button of a confirm cancels the result instead of confirming it.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = result();
        chrome.onJsPrompt(webView, "", "Name?", "", prompt);
        ((EditText) shadowOf(dialog()).getView()).setText("  Ada \n");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Ada"), answers);
        JsPromptResult back = result();
        chrome.onJsPrompt(webView, "", "Name?", "x", back);
        // Cancelling a prompt dialog cancels its result and closes the dialog.
        dialog().cancel();
        idle();
        assertTrue(shadowOf(back).wasCancelled());
        assertFalse(dialog().isShowing());
    }

    /**
     * Fake chooser parameters for images; the capture flag decides whether the camera path is
     * taken.
     */
    private WebChromeClient.FileChooserParams params(int mode, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Feeds the given result code and data back to the next activity started for a result, then
     * returns that intent so the caller can inspect it.
     */
    private Intent answerChooser(int code, Intent data) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, code, data);
        idle();
        return started.intent;
    }

    @Test
    public void fileChooserHandsBackOneSeveralOrNoFiles() {
        chrome.onShowFileChooser(webView, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN, false));
        // A single pick arrives as the intent's data URI.
        answerChooser(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        chrome.onShowFileChooser(webView, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/3")));
        Intent data = new Intent();
        data.setClipData(clip);
        // Several picks arrive as ClipData, and the started chooser must have asked for multiple
        // selection.
        assertTrue(answerChooser(Activity.RESULT_OK, data).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        chrome.onShowFileChooser(webView, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN, false));
        // A cancelled chooser hands back null instead of an empty array.
        answerChooser(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[] {Uri.parse("content://files/1")}, (Uri[]) answers.get(0));
        assertArrayEquals(new Uri[] {Uri.parse("content://files/2"), Uri.parse("content://files/3")}, (Uri[]) answers.get(1));
        assertNull(answers.get(2));
    }

    @Test
    public void captureAsksForTheCameraThenTakesAPictureIntoTheFileProvider() {
        // With capture enabled the camera permission is asked first, and the camera intent starts
        // only after the grant comes back.
        chrome.onShowFileChooser(webView, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN, true));
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.CAMERA"}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        // A successful capture returns no data, so the URI handed to the page is the EXTRA_OUTPUT
        // the app created under its file provider.
        Intent camera = answerChooser(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("art.devchoco.hq.fileprovider", output.getAuthority());
        assertArrayEquals(new Uri[] {output}, (Uri[]) answers.get(0));
    }

    @Test
    public void permissionsAreAnsweredAfterTheAppsOwnRequest() {
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both requested permissions are refused, so the geolocation callback gets false for the
        // origin.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
        idle();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        // With only CAMERA granted to the app, the page is granted video capture alone and the
        // other resource is left out.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://tauri.localhost"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}; }
            public void grant(String[] resources) { answers.add(List.of(resources)); }
            public void deny() { answers.add("denied"); }
        });
        idle();
        assertEquals(List.of("https://maps.example false", List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers);
    }

    /**
     * Records every intent handed to its c override, so the lifecycle test can see which intent
     * reached plugins.
     */
    public static final class IntentPlugin extends Plugin {
        final List<Intent> intents = new ArrayList<>();
        public IntentPlugin(Activity activity) { super(activity); }
        @Override
        public void c(Intent intent) { intents.add(intent); }
    }

    @Test
    public void lifecycleKeepsTheRuntimeInStep() {
        // Both counters stay at 1 from setUp's activity, and the end of the test checks that a
        // second activity does not raise the first.
        assertEquals(1, Rust.firstActivityCreates.get());
        assertEquals(1, Rust.firstActivityCreatesWry.get());
        assertFalse(activity.isFeatureEnabled());
        IntentPlugin plugin = new IntentPlugin(activity);
        PluginManager.a.load("intents", plugin);
        Intent intent = new Intent("open");
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup the second activity is expected as PluginManager.c.
        assertSame(second.get(), PluginManager.c);
        second.newIntent(intent);
        // A new intent delivered to the second activity must reach the loaded plugin unchanged.
        assertSame(intent, plugin.intents.get(0));
        second.pause().stop().destroy();
        // Destroying the second activity removes it from PluginManager.b, and PluginManager.c must
        // then name another activity still held there.
        assertFalse(PluginManager.b.containsKey(second.get()));
        assertTrue(PluginManager.c != second.get() && PluginManager.b.containsKey(PluginManager.c));
        assertEquals(1, Rust.firstActivityCreates.get());
    }
}
