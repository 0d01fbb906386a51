package art.devchoco.hq;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import java.util.concurrent.ExecutionException;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;

/**
 * The Android host's part that Robolectric leaves out: the device's key store and the app's
 * manifest providers. Also sends a command through the runtime as the page does.
 */
final class Host {
    static void setUp() {
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(InitializationProvider.class, "art.devchoco.hq.androidx-startup");
    }

    /** Dispatches the command and waits for its answer, running the main looper meanwhile. */
    static String call(String plugin, String command, String args) throws InterruptedException {
        Invoke invoke = PluginManager.a.dispatch(plugin, command, args);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!invoke.answer.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return "resolved " + invoke.answer.getNow(null);
        } catch (Exception e) {
            return "rejected " + (e.getCause() == null ? e : e.getCause().getMessage());
        }
    }
}
