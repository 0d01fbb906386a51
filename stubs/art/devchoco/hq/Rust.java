package art.devchoco.hq;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's native core (the Rust library that the runtime loads). It keeps script
 * results by view label and request number, counts its first-create hooks, and answers the page's
 * requests to the app's own host from the bundled web files in the assets.
 */
public final class Rust {
    public static final String APP_HOST = "tauri.localhost";
    /** Script results, keyed "label#number". */
    public static final Map<String, String> evalResults = new ConcurrentHashMap<>();
    public static final AtomicInteger firstActivityCreates = new AtomicInteger();
    public static final AtomicInteger firstActivityCreatesWry = new AtomicInteger();

    public static void onEval(String label, int id, String result) {
        evalResults.put(label + "#" + id, result);
    }

    public static void onFirstActivityCreate() {
        firstActivityCreates.incrementAndGet();
    }

    public static void onFirstActivityCreateWry() {
        firstActivityCreatesWry.incrementAndGet();
    }

    /** Answers a request to the app's host from the assets; other hosts get null (the network). */
    public static WebResourceResponse handleRequest(Context context, String label, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!APP_HOST.equals(url.getHost())) {
            return null;
        }
        String path = url.getPath() == null ? "" : url.getPath().replaceFirst("^/+", "");
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        Map<String, String> headers = new HashMap<>();
        try (InputStream asset = context.getAssets().open(path)) {
            byte[] body = asset.readAllBytes();
            headers.put("Content-Length", String.valueOf(body.length));
            String mime = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", 200, "OK", headers, new ByteArrayInputStream(body));
        } catch (FileNotFoundException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers, new ByteArrayInputStream(new byte[0]));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 500, "Internal Server Error", headers, new ByteArrayInputStream(new byte[0]));
        }
    }
}
