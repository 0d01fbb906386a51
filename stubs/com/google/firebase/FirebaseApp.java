package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the push service's app object (Firebase app): initialized once per process.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    /** The default app; it must be initialized first. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default app is not initialized");
        }
        return instance;
    }
}
