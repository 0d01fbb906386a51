package art.devchoco.hq;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Runs a deferred action chosen by kind. The four-argument constructor takes intArg first and kind
 * second.
 */
public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object arg1;
    public final int intArg;
    public final Object arg2;
    public DeferredRunnable(int n, int n2, Object o, Object o2) { kind = n2; arg1 = o; intArg = n; arg2 = o2; }
    @Override
    public final void run() {
        int kind = this.kind;
        Object arg2 = this.arg2;
        int intArg = this.intArg;
        final Object arg1 = this.arg1;
        switch (kind) {
            case 0: {
                final RustWebView rustWebView = (RustWebView)arg1;
                String s = (String)arg2;
                int n = RustWebView.instanceId;
                // The result returns through EvalCallback tagged with intArg, so the caller can
                // match it to its request.
                rustWebView.evaluateJavascript(s, new EvalCallback(rustWebView, intArg));
                break;
            }
            case 1: {
                final b.j_2 registry = (b.j_2)arg1;
                final Object value = ((a1.c_2)arg2).i;
                // intArg maps to a key; a number with no entry does nothing.
                Object entry = registry.a.get(intArg);
                if (entry != null) {
                    String s2 = (String)entry;
                    entry = registry.e_2.get(s2);
                    d.b_2 callback;
                    if (entry == null) {
                        callback = null;
                    }
                    else {
                        callback = ((d.d_2)entry).a;
                    }
                    // Without a registered callback, keep the result until one is registered.
                    if (callback == null) {
                        registry.g.remove(s2);
                        registry.f.put(s2, value);
                    }
                    else if (registry.d.remove(s2)) {
                        callback.a(value);
                    }
                }
                break;
            }
            case 2: {
                b.j_2 registry = (b.j_2)arg1;
                final IntentSender.SendIntentException ex = (IntentSender.SendIntentException)arg2;
                // Reports a failed IntentSender launch as result code 0, carrying the exception in
                // the extra.
                registry.a(intArg, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", ex));
                break;
            }
            default: {
                ((f0.a_2)arg1).b.o(intArg, arg2);
            }
        }
    }

    /**
     * Shortcut for kind 0: evaluate script in the view and report the result with index n.
     */
    public DeferredRunnable(RustWebView rustWebView, String script, int n) { kind = 0; arg1 = rustWebView; arg2 = script; intArg = n; }
}
