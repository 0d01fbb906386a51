/*
 * Tauri plugin with three commands, store, read and clear, all working through a SessionVault that
 * is created lazily. On any exception, each command calls invoke.b with a fixed message of its
 * own, so the exception's text is not passed on.
 */
package art.devchoco.hq;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;

@TauriPlugin
public final class VaultPlugin extends Plugin {
    public final Activity activity;
    /**
     * The vault is built on the first getValue call from a command, not in the constructor; the
     * supplier receives this plugin.
     */
    public final Lazy vault = LazyKt.lazy(new StartupSupplier(1, this));

    public VaultPlugin(Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    @Command
    public final void clear(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        try {
            SessionVault sessionVault = (SessionVault) this.vault.getValue();
            // A false result from commit is turned into an exception so it ends in the same catch,
            // with the same message, as any other failure.
            if (!sessionVault.prefs.edit().clear().commit()) {
                throw new IllegalStateException("Check failed.");
            }
            invoke.c();
        } catch (Exception unused) {
            invoke.b("Cannot remove session");
        }
    }

    @Command
    public final void read(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        try {
            // The loaded value goes into a JSObject under the key "value", which is handed to
            // invoke.d.
            invoke.d(new JSObject().put("value", ((SessionVault) this.vault.getValue()).load()));
        } catch (Exception unused) {
            invoke.b("Cannot restore session");
        }
    }

    @Command
    public final void store(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        try {
            ((SessionVault) this.vault.getValue()).store(((VaultValue) invoke.d.j(VaultValue.class, invoke.c)).getValue());
            invoke.c();
        } catch (Exception unused) {
            invoke.b("Cannot store session securely");
        }
    }
}
