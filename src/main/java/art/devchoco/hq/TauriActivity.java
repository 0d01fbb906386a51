/*
 * Abstract base activity that ties Android lifecycle callbacks to the static state of
 * PluginManager. onCreate passes the activity to PluginManager.d, and onNewIntent hands each new
 * intent to every value of PluginManager.d. onDestroy removes the activity from PluginManager.b
 * and reassigns PluginManager.c. Most overrides are final, so subclasses can only override
 * onCreate and onNewIntent.
 */
package art.devchoco.hq;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import androidx.activity.ComponentActivity;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public abstract class TauriActivity extends WryActivity {
    @Override
    public final boolean isFeatureEnabled() {
        // This is always false, and because the method is final no subclass can turn it on.
        return false;
    }

    public final PluginManager getPluginManager() {
        // Returns the static PluginManager.a, so every activity gets the same object.
        return PluginManager.a;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // The Kotlin null check throws at once if the configuration is null, before the superclass
        // sees it.
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            // Every registered entry must be a plugin handle.
            PluginHandle pluginHandle = (PluginHandle) it.next();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PluginManager pluginManager = PluginManager.a;
        // Runs only after super.onCreate, so the base activity is already set up when it is passed
        // on.
        PluginManager.d(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.getClass();
        }
        // The removal comes first, so the lookup below never sees this activity among the
        // remaining keys.
        PluginManager.b.remove(this);
        if (Intrinsics.areEqual(PluginManager.c, this)) {
            Iterable<?> keySet = PluginManager.b.keySet();
            Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
            // Takes element 0 when the key set is a List and otherwise the iterator's first
            // element; when no keys are left, PluginManager.c becomes null.
            PluginManager.c = (ComponentActivity) (keySet instanceof List ? ((List<?>) keySet).isEmpty() ? null : ((List<?>) keySet).get(0) : keySet.iterator().hasNext() ? keySet.iterator().next() : null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A null intent fails here, before the superclass or any plugin handle receives it.
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Each value is cast to PluginHandle and its b.c gets the intent; a value of another type
        // throws ClassCastException and stops the loop.
        for (Object pluginHandle : PluginManager.d.values()) {
            ((PluginHandle) pluginHandle).b.c(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.getClass();
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.getClass();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.getClass();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        Iterator<?> it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.getClass();
        }
    }
}
