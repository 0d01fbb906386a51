/*
 * Runs one update command body and answers the invoke with a JSObject, both on success and on any
 * Exception thrown along the way.
 */
package art.devchoco.hq;

import android.content.Intent;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs an UpdateAction (kind 1) or the install (kind 0, target is the ShellPlugin) and answers the
 * invoke; a failure answers {"error": reason}.
 */
public final class UpdateTask implements Function0 {
    public final Object target;
    public final Invoke invoke;
    public final int kind;
    public UpdateTask(Object o, Invoke invoke2, int n) { target = o; invoke = invoke2; kind = n; }
    @Override
    public final Object invoke() {
        JSObject answer;
        try {
            if (kind == 0) {
                final ShellPlugin plugin = (ShellPlugin) target;
                Intent intent = AppUpdater.INSTANCE.installIntent(plugin.activity.getApplicationContext());
                if (intent == null) {
                    // Installs from this app must first be allowed (updateOpenInstallSettings).
                    answer = new JSObject().put("error", "install_not_allowed");
                }
                else {
                    plugin.activity.startActivity(intent);
                    answer = new JSObject().put("opened", true);
                }
            }
            else {
                answer = (JSObject) ((UpdateAction) target).invoke();
            }
        }
        catch (Exception ex) {
            // An UpdateException answers its own message, an IOException answers network, and
            // anything else answers unknown. For example, the IllegalStateException from
            // UpdateAction's version lookup answers unknown.
            String reason = ex instanceof UpdateException ? ((UpdateException) ex).message : ex instanceof IOException ? "network" : "unknown";
            answer = new JSObject().put("error", reason);
        }
        // Failures resolve rather than reject, so the page reads the error key from an ordinary
        // answer.
        invoke.d(answer);
        return Unit.INSTANCE;
    }
}
