/*
 * Handles cancellation of a JavaScript dialog by dismissing it and cancelling its pending
 * JsResult, so the page's waiting dialog call gets an answer. Kinds 0 and 1 behave the same; any
 * other kind requires the result to be a JsPromptResult.
 */
package art.devchoco.hq;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import kotlin.jvm.internal.Intrinsics;

public final class CancelDialogListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;
    /**
     * Parameters come as (result, kind); building this with a kind other than 0 or 1 and a plain
     * JsResult fails with ClassCastException only when the dialog is cancelled.
     */
    public CancelDialogListener(JsResult jsResult, int n) { kind = n; result = jsResult; }
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        int kind = this.kind;
        final JsResult result = this.result;
        switch (kind) {
            case 0: {
                int n = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // Cancelling the result is what releases the page's dialog call; dismissing alone
                // would leave it waiting.
                result.cancel();
                break;
            }
            case 1: {
                int n = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                result.cancel();
                break;
            }
            default: {
                final JsPromptResult jsPromptResult = (JsPromptResult)result;
                int n = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                jsPromptResult.cancel();
            }
        }
    }
}
