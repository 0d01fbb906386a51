package z2;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Stand-in for the push service's token work (Firebase): kind 0 gets the token, kind 1 deletes
 * it; either completes the source's task.
 */
public final class n_2 implements Runnable {
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource source;
    private final int kind;

    public n_2(FirebaseMessaging messaging, TaskCompletionSource source, int kind) {
        this.messaging = messaging;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                source.setResult(messaging.requestToken());
            } else {
                messaging.deleteToken();
                source.setResult(null);
            }
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
