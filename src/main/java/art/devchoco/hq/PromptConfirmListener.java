/*
 * Confirms a JavaScript prompt with the text typed into the dialog's EditText, after dismissing
 * the dialog and trimming the text at both ends.
 */
package art.devchoco.hq;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import kotlin.jvm.internal.Intrinsics;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;
    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) { input = editText; result = jsPromptResult; }
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        final int n2 = RustWebChromeClient.instanceCount;
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        dialogInterface.dismiss();
        final String string = this.input.getText().toString();
        // Trim leading and trailing whitespace and control characters.
        int i = 0;
        // i scans from the front and n3 from the back; n4 switches from front scanning to back
        // scanning once a non-blank character is found.
        int n3 = string.length() - 1;
        int n4 = 0;
        while (i <= n3) {
            int n5;
            if (n4 == 0) {
                n5 = i;
            }
            else {
                n5 = n3;
            }
            int n6;
            // Any char at or below U+0020 counts as blank, which covers spaces, tabs, newlines and
            // other control characters.
            if (string.charAt(n5) <= ' ') {
                n6 = 1;
            }
            else {
                n6 = 0;
            }
            if (n4 == 0) {
                if (n6 == 0) {
                    n4 = 1;
                }
                else {
                    ++i;
                }
            }
            else {
                if (n6 == 0) {
                    break;
                }
                --n3;
            }
        }
        // For "  hi " the scan ends with i=2 and n3=3, giving "hi"; empty or all-blank input ends
        // with i past n3 and gives "".
        final String string2 = string.subSequence(i, n3 + 1).toString();
        result.confirm(string2);
    }
}
