package art.devchoco.hq;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

/**
 * Push set-up, and the route that the notification which opened the app carried.
 */
public final class Push {
    public static volatile String pendingRoute = "";

    public static void ensureInitialized(Context context) {
        FirebaseApp.initializeApp(context);
    }

    /** Keeps the "route" extra of a notification's intent until the page takes it. */
    public static void keepRoute(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("route");
        if (route != null && !route.isEmpty()) {
            pendingRoute = route;
        }
    }
}
