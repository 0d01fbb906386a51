package art.devchoco.hq;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Answers a push token task: kind 0 with the token, kind 1 once the token is deleted. A failed
 * task answers ShellPlugin's fixed messages.
 */
public final class PushTaskListener implements OnCompleteListener {
    public final int kind;
    public final Invoke invoke;
    public PushTaskListener(int n, Invoke invoke2) { kind = n; invoke = invoke2; }
    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            invoke.b(kind == 0 ? "Push token unavailable" : "Push token not deleted");
        }
        else if (kind == 0) {
            invoke.d(new JSObject().put("token", task.getResult()));
        }
        else {
            invoke.c();
        }
    }
}
