/*
 * Delivers one of two deferred answers chosen by kind. Kind 0 handles a capture activity result by
 * passing the Uri held in arg1 to the file chooser callback in arg2 as a one-element array on
 * RESULT_OK, and null otherwise. Any other kind answers a WebView PermissionRequest: TRUE grants
 * the resources stored in arg2, and anything else, including null, denies the whole request.
 */
package art.devchoco.hq;

import android.app.Activity;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import androidx.activity.result.ActivityResult;
import kotlin.jvm.functions.Function1;

public final class MediaPermissionCallback implements Function1 {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    /**
     * arg1 and arg2 are cast according to kind in invoke, so their types must match the kind given
     * here.
     */
    public MediaPermissionCallback(int n, Object o, Object o2) { kind = n; arg1 = o; arg2 = o2; }
    @Override
    public final Object invoke(Object o) {
        final int kind = this.kind;
        final Unit unit = Unit.INSTANCE;
        final Object arg2 = this.arg2;
        final Object arg3 = this.arg1;
        switch (kind) {
            case 0: {
                final Uri uri = (Uri)arg3;
                ValueCallback valueCallback = (ValueCallback) arg2;
                final ActivityResult activityResult = (ActivityResult)o;
                final int n = RustWebChromeClient.instanceCount;
                // The result's intent is not read; success depends on the result code alone, and
                // the Uri comes from construction.
                final Uri[] value = (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) ? new Uri[] { uri } : null;
                valueCallback.onReceiveValue(value);
                return unit;
            }
            default: {
                final PermissionRequest permissionRequest = (PermissionRequest)arg3;
                final String[] array = (String[])arg2;
                final Boolean b = (Boolean)o;
                final int instanceCount = RustWebChromeClient.instanceCount;
                if (Intrinsics.areEqual(b, Boolean.TRUE)) {
                    // The request is granted exactly the resources stored at construction.
                    permissionRequest.grant(array);
                }
                else {
                    permissionRequest.deny();
                }
                return unit;
            }
        }
    }
}
