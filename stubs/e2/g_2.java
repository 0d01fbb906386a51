package e2;

import android.content.Context;

/**
 * Stand-in for the push service's app object (Firebase app): initialized once per process.
 */
public final class g_2 {
    private static g_2 instance;

    public static synchronized g_2 initialize(Context context) {
        if (instance == null) {
            instance = new g_2();
        }
        return instance;
    }

    /** The default app; it must be initialized first. */
    public static synchronized g_2 b() {
        if (instance == null) {
            throw new IllegalStateException("Default app is not initialized");
        }
        return instance;
    }
}
