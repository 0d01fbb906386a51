/*
 * Answers a WebView geolocation request for one origin once a permission prompt reports its
 * Boolean outcome. TRUE allows the origin. Otherwise the origin is still allowed on API 31 and
 * later when coarse location is held, and denied in every other case. The last argument false
 * means the WebView does not remember the decision.
 */
package art.devchoco.hq;

import android.os.Build;
import android.webkit.GeolocationPermissions;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class GeolocationCallback implements Function1 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;
    public final RustWebChromeClient client;
    public GeolocationCallback(GeolocationPermissions.Callback callback2, String str, RustWebChromeClient rustWebChromeClient) { callback = callback2; origin = str; client = rustWebChromeClient; }
    @Override
    public final Object invoke(Object o) {
        Boolean b = (Boolean) o;
        int instanceCount = RustWebChromeClient.instanceCount;
        boolean granted = Intrinsics.areEqual(b, Boolean.TRUE);
        GeolocationPermissions.Callback callback2 = this.callback;
        String str = this.origin;
        if (granted) {
            callback2.invoke(str, true, false);
        }
        else {
            // On Android 12+ coarse location alone is still enough to allow geolocation.
            String[] array = {"android.permission.ACCESS_COARSE_LOCATION"};
            // The API level is checked first, so devices below 31 deny without looking up the
            // permission.
            if (Build.VERSION.SDK_INT >= 31 && PermissionHelper.hasPermissions(client.context, array)) {
                callback2.invoke(str, true, false);
            }
            else {
                callback2.invoke(str, false, false);
            }
        }
        return Unit.INSTANCE;
    }
}
