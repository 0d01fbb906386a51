/*
 * Answers a JavaScript dialog when one of its buttons is clicked: the dialog is dismissed first,
 * then the pending result is confirmed for kinds 0 and 1 or cancelled for kind 2 and any other
 * kind. The default kind needs a JsPromptResult, so it answers prompts.
 */
package art.devchoco.hq;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;
    /**
     * Parameters come as (result, kind); kind alone decides between confirm and cancel, so the
     * caller picks the kind to match the button it attaches this listener to.
     */
    public DialogClickListener(JsResult jsResult, int n) { kind = n; result = jsResult; }
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        int kind = this.kind;
        final JsResult result = this.result;
        switch (kind) {
            case 0: {
                int n2 = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                result.confirm();
                break;
            }
            case 1: {
                int n2 = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                result.confirm();
                break;
            }
            case 2: {
                int n2 = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                result.cancel();
                break;
            }
            default: {
                // Same outcome as kind 2, but through JsPromptResult, so a prompt is answered with
                // cancel rather than with text.
                final JsPromptResult jsPromptResult = (JsPromptResult)result;
                int n2 = RustWebChromeClient.instanceCount;
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                jsPromptResult.cancel();
            }
        }
    }
}
