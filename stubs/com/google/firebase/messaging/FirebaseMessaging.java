package com.google.firebase.messaging;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push service's messaging client (Firebase), with the members that ShellPlugin
 * calls: it makes a token on the first request and keeps it until it is deleted. There is no
 * push server here.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;
    /** The instance's own executor. */
    public final Executor f = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Task"));

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The kept token, or null when there is none. */
    public synchronized String e() {
        return token;
    }

    /** Returns the kept token, making one on the first request. */
    public synchronized String requestToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteToken() {
        token = null;
    }
}
