/*
 * Receives the outcome of a JavaScript evaluation and passes it to Rust.onEval with the view's
 * label and the index given at creation.
 */
package art.devchoco.hq;

import android.webkit.ValueCallback;
import kotlin.jvm.internal.Intrinsics;

public final class EvalCallback implements ValueCallback {
    public final RustWebView view;
    public final int index;
    public EvalCallback(RustWebView rustWebView, int n) { view = rustWebView; index = n; }
    @Override
    public final void onReceiveValue(Object o) {
        String result = (String)o;
        String label = view.label;
        // A null result throws NullPointerException here and never reaches Rust.onEval.
        Intrinsics.checkNotNull(result);
        Rust.onEval(label, index, result);
    }
}
