/*
 * Converts an activity result from a picker into the Uri array that a WebView file chooser
 * callback takes. Kind 0 takes the single data Uri of a successful result. Other kinds collect
 * every clip data item when present and otherwise use FileChooserParams.parseResult. The callback
 * is answered on each path, with an array or null.
 */
package art.devchoco.hq;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import androidx.activity.result.ActivityResult;
import kotlin.jvm.functions.Function1;

public final class FileChooserResultCallback implements Function1 {
    public final int kind;
    public final ValueCallback callback;
    /**
     * Parameters come as (callback, kind); only kind 0 differs, and any other value takes the
     * multi-select path.
     */
    public FileChooserResultCallback(ValueCallback valueCallback, int n) { kind = n; callback = valueCallback; }
    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Intent data = null;
        Object o2 = null;
        int n2 = 0;
        ValueCallback callback = this.callback;
        ActivityResult activityResult = (ActivityResult)o;
        switch (kind) {
            case 0: {
                final int n = RustWebChromeClient.instanceCount;
                // Only RESULT_OK gives a value; a cancelled result or a null ActivityResult passes
                // null to the callback.
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    o2 = new Uri[] { activityResult.getData().getData() };
                }
                callback.onReceiveValue(o2);
                return unit;
            }
            default: {
                final int instanceCount = RustWebChromeClient.instanceCount;
                if (activityResult != null) {
                    data = activityResult.getData();
                    o2 = data;
                }
                Object[] parseResult;
                // An OK result with ClipData yields each item's Uri in order, so three selected
                // files give a three-element array.
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    // A successful result without an intent throws NullPointerException here.
                    Intrinsics.checkNotNull(o2);
                    // Multiple selections arrive as clip data items.
                    if (data.getClipData() != null) {
                        final int itemCount = data.getClipData().getItemCount();
                        final Object o3 = new Uri[itemCount];
                        while (n2 < itemCount) {
                            ((Uri[])o3)[n2] = data.getClipData().getItemAt(n2).getUri();
                            ++n2;
                        }
                        parseResult = (Object[])o3;
                    }
                    else {
                        int n3;
                        if (activityResult != null) {
                            n3 = activityResult.getResultCode();
                        }
                        else {
                            n3 = 0;
                        }
                        // A single selection has no ClipData, so parseResult builds the array from
                        // the result code and the intent's data.
                        parseResult = WebChromeClient.FileChooserParams.parseResult(n3, data);
                    }
                }
                else {
                    int resultCode;
                    if (activityResult != null) {
                        resultCode = activityResult.getResultCode();
                    }
                    else {
                        resultCode = 0;
                    }
                    // Any non-OK code, or 0 when there is no result, goes to parseResult together
                    // with whatever intent was read, and parseResult decides the answer.
                    parseResult = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
                callback.onReceiveValue(parseResult);
                return unit;
            }
        }
    }
}
