/*
 * Performs one deferred action chosen by kind. Kind 0 evaluates a script in a RustWebView and
 * routes its result through EvalCallback, with intArg as the index. Kinds 1, 2 and any other
 * deliver a result to an ActivityResultRegistry under request code intArg. Kind 1 unwraps a
 * synchronous contract result, kind 2 turns an IntentSender failure into a cancelled result
 * carrying the exception, and the default passes arg2 unchanged.
 */
package art.devchoco.hq;

import android.content.Intent;
import android.content.IntentSender;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object arg1;
    public final int intArg;
    public final Object arg2;
    /**
     * The first int becomes intArg and the second becomes kind, the reverse of the fields'
     * declaration order.
     */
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
                rustWebView.evaluateJavascript(s, new EvalCallback(rustWebView, intArg));
                break;
            }
            case 1: {
                final ActivityResultRegistry registry = (ActivityResultRegistry)arg1;
                final Object value = ((ActivityResultContract.SynchronousResult)arg2).getValue();
                // The registry maps intArg to its key; without a registered callback it keeps the
                // result until one is registered.
                registry.dispatchResult(intArg, value);
                break;
            }
            case 2: {
                ActivityResultRegistry registry = (ActivityResultRegistry)arg1;
                final IntentSender.SendIntentException ex = (IntentSender.SendIntentException)arg2;
                // Result code 0 is Activity.RESULT_CANCELED; the action and extra names are those
                // of the androidx IntentSender request contract, so the exception travels inside
                // the result intent.
                registry.dispatchResult(intArg, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", ex));
                break;
            }
            default: {
                ((ActivityResultRegistry)arg1).dispatchResult(intArg, arg2);
            }
        }
    }

    /**
     * Shorthand for a kind 0 script evaluation; n becomes the index that EvalCallback reports
     * back.
     */
    public DeferredRunnable(RustWebView rustWebView, String script, int n) { kind = 0; arg1 = rustWebView; arg2 = script; intArg = n; }
}
