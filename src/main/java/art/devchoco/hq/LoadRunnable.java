/*
 * Loads content into a RustWebView when run: kind 0 loads it as UTF-8 HTML with no base or history
 * URL, and any other kind loads it as a URL.
 */
package art.devchoco.hq;

public final class LoadRunnable implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String content;
    /**
     * Parameters come as (view, content, kind).
     */
    public LoadRunnable(RustWebView rustWebView, String str, int n) { kind = n; view = rustWebView; content = str; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                view.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                break;
            }
            default: {
                view.loadUrl(content);
            }
        }
    }
}
