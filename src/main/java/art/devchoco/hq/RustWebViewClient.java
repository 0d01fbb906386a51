package art.devchoco.hq;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;

/**
 * Answers the page's requests through the native core. A single byte range is answered 206 with
 * just that part.
 */
public final class RustWebViewClient extends WebViewClient {
    public final Context context;

    public RustWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = Rust.handleRequest(context, ((RustWebView) view).label, request);
        if (response == null) {
            return null;
        }
        // A page of the app that the core does not hold gets the app's start page, loaded on the
        // UI thread since requests arrive on another one.
        if (response.getStatusCode() == 404 && request.isForMainFrame() && !WryActivity.START_URL.equals(request.getUrl().toString())) {
            view.post(new ActionRunnable(1, view, WryActivity.START_URL));
            return response;
        }
        String range = request.getRequestHeaders() == null ? null : request.getRequestHeaders().get("Range");
        if (range == null || response.getStatusCode() != 200 || !RustWebViewClientKt.rangePattern.matches(range)) {
            return response;
        }
        byte[] body;
        try (InputStream data = response.getData()) {
            body = data.readAllBytes();
        }
        catch (IOException ex) {
            return null;
        }
        int dash = range.indexOf('-');
        Long first = StringsKt.toLongOrNull(range.substring(6, dash));
        Long last = dash + 1 < range.length() ? StringsKt.toLongOrNull(range.substring(dash + 1)) : Long.valueOf(body.length - 1L);
        Map<String, String> headers = new HashMap<>();
        if (response.getResponseHeaders() != null) {
            headers.putAll(response.getResponseHeaders());
        }
        if (first == null || last == null || first >= body.length || first > last) {
            headers.put("Content-Range", "bytes */" + body.length);
            headers.remove("Content-Length");
            return new WebResourceResponse(response.getMimeType(), response.getEncoding(), 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
        }
        int start = first.intValue();
        int end = (int) Math.min(last, body.length - 1L);
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        headers.put("Content-Length", String.valueOf(end - start + 1));
        headers.put("Accept-Ranges", "bytes");
        // The WebView skips the first start bytes of a 206 body itself; the body holds only the
        // part, so that skip must not reach it.
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), 206, "Partial Content", headers, new SkippedPrefixInputStream(start, new ByteArrayInputStream(body, start, end - start + 1)));
    }
}
