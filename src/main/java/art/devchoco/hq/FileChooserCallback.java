/*
 * Continues a file chooser request once a permission answer arrives as a Boolean. TRUE launches
 * the chooser through the client with the saved params and multiple flag. Anything else, including
 * null, answers the page's callback with null, ending the request with no files.
 */
package art.devchoco.hq;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FileChooserCallback implements Function1 {
    public final RustWebChromeClient client;
    public final ValueCallback callback;
    public final WebChromeClient.FileChooserParams params;
    public final boolean multiple;
    /**
     * Holds everything launchFileChooser needs, so the request can be resumed once the answer
     * arrives.
     */
    public FileChooserCallback(RustWebChromeClient rustWebChromeClient, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams, boolean allowMultiple) { client = rustWebChromeClient; callback = valueCallback; params = fileChooserParams; multiple = allowMultiple; }
    @Override
    public final Object invoke(Object o) {
        Boolean b = (Boolean) o;
        final int n = RustWebChromeClient.instanceCount;
        ValueCallback valueCallback = callback;
        if (Intrinsics.areEqual(b, Boolean.TRUE)) {
            client.launchFileChooser(valueCallback, params, multiple);
        }
        else {
            final Logger.Companion companion = Logger.Companion;
            String tag = companion.tag("FileChooser");
            Intrinsics.checkNotNullParameter(tag, "tag");
            // A null value is how a WebView file chooser request is cancelled; without an answer
            // the request stays open.
            valueCallback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }
}
