package art.devchoco.hq;

import android.content.Intent;
import android.os.Bundle;

import app.tauri.plugin.PluginManager;

/**
 * The launcher activity. It hands the app's plugins to the runtime and keeps the route that a
 * tapped notification carries.
 */
public final class MainActivity extends TauriActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PluginManager pluginManager = getPluginManager();
        pluginManager.load("shell", new ShellPlugin(this));
        pluginManager.load("vault", new VaultPlugin(this));
        // A re-created activity keeps its launch intent, whose route was already taken.
        if (bundle == null) {
            Push.keepRoute(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Push.keepRoute(intent);
    }
}
