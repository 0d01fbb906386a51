package art.devchoco.hq;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's WebView. The native core loads content and evaluates scripts through it; each runs on
 * the view's own thread, and a script's result goes back to the core with the view's label.
 */
public final class RustWebView extends WebView {
    public final String label;

    public RustWebView(Context context, String label) {
        super(context);
        this.label = label;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public final void loadUrlMainThread(String url) {
        post(new LoadRunnable(this, url, 1));
    }

    public final void loadHTMLMainThread(String html) {
        post(new LoadRunnable(this, html, 0));
    }

    public final void evalScript(int id, String script) {
        post(new DeferredRunnable(this, script, id));
    }
}
