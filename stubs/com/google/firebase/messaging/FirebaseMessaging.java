package com.google.firebase.messaging;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push service's messaging client (Firebase), with the members that ShellPlugin
 * calls: it makes a token on the first request and keeps it until it is deleted. There is no
 * push server here.
 */
public final class FirebaseMessaging {
    /** Where the token is kept. */
    public static final m1.j_2 k = new m1.j_2();
    private static FirebaseMessaging instance;
    /** The instance's own executor. */
    public final Executor f = Executors.newSingleThreadExecutor(new s1.a_2("Firebase-Messaging-Task"));

    public static synchronized FirebaseMessaging getInstance(e2.g_2 app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The kept token, or null when there is none. */
    public String e() {
        return k.get();
    }

    /** Returns the kept token, making one on the first request. */
    public String requestToken() {
        synchronized (k) {
            if (k.get() == null) {
                k.set(UUID.randomUUID().toString());
            }
            return k.get();
        }
    }

    public void deleteToken() {
        k.set(null);
    }
}
