package art.devchoco.hq;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Handles the permission answer for a file chooser. On TRUE it launches the chooser. Otherwise it
 * answers the WebView callback with null, so the page's request is still completed.
 */
public final class FileChooserCallback implements O2.l_2 {
    public final RustWebChromeClient client;
    public final ValueCallback callback;
    public final WebChromeClient.FileChooserParams params;
    public final boolean multiple;
    public FileChooserCallback(RustWebChromeClient rustWebChromeClient, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams, boolean allowMultiple) { client = rustWebChromeClient; callback = valueCallback; params = fileChooserParams; multiple = allowMultiple; }
    @Override
    public final Object d(Object o) {
        Boolean b = (Boolean) o;
        final int n = RustWebChromeClient.instanceCount;
        ValueCallback valueCallback = callback;
        if (P2.e.a(b, Boolean.TRUE)) {
            client.launchFileChooser(valueCallback, params, multiple);
        }
        else {
            final Logger.Companion companion = Logger.Companion;
            String tag = companion.tag("FileChooser");
            P2.e.e("tag", tag);
            valueCallback.onReceiveValue(null);
        }
        return E2.f_2.a;
    }
}
