/*
 * Exposes shell commands to the web layer as a Tauri plugin: sending the app to the background,
 * fetching or deleting the Firebase Messaging push token, styling the system bars, handing over a
 * pending route, and driving app updates. Update commands queue their work on AppUpdater's shared
 * executor instead of running on the calling thread. Work that needs the UI is posted to the
 * activity's UI thread. Both push commands call Push.ensureInitialized first, then get the
 * FirebaseMessaging instance and report through PushTaskListener once the task completes.
 * updateStatus returns the snapshot built by statusJson.
 */
package art.devchoco.hq;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executors;

@TauriPlugin
public final class ShellPlugin extends Plugin {
    public final Activity activity;

    public ShellPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Reads AppUpdater's shared status at call time; canInstall is true below API 26, where
     * canRequestPackageInstalls does not exist, and otherwise reflects whether this app may
     * request package installs.
     */
    public static JSObject statusJson(Context context) {
        AppUpdater updater = AppUpdater.INSTANCE;
        UpdateStatus updateStatus = AppUpdater.status;
        return new JSObject().put("phase", updateStatus.phase).put("done", updateStatus.done).put("total", updateStatus.total).put("error", updateStatus.error).put("canInstall", Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls());
    }

    @Command
    public final void background(Invoke invoke) {
        // Passing true moves the whole task back even when this activity is not its root.
        this.activity.moveTaskToBack(true);
        invoke.c();
    }

    @Command
    public final void deletePushToken(Invoke invoke) {
        try {
            Context applicationContext = this.activity.getApplicationContext();
            Push.ensureInitialized(applicationContext);
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            Task task;
            if (messaging.e() == null) {
                // Nothing to delete: complete right away.
                task = Tasks.forResult(null);
            } else {
                TaskCompletionSource source = new TaskCompletionSource();
                // Each call creates a new single-thread executor; source goes to the runnable, and
                // its task is the one the listener waits on.
                Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io")).execute(new z2.n_2(messaging, source, 1));
                task = source.getTask();
            }
            task.addOnCompleteListener(new PushTaskListener(1, invoke));
        } catch (Exception e) {
            // This covers only exceptions thrown while setting up, such as FirebaseApp.getInstance
            // throwing when Firebase is not initialized; an outcome that arrives later goes to the
            // listener.
            invoke.b("Push token not deleted");
        }
    }

    @Command
    public final void pushToken(Invoke invoke) {
        try {
            Context applicationContext = this.activity.getApplicationContext();
            Push.ensureInitialized(applicationContext);
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            TaskCompletionSource source = new TaskCompletionSource();
            // Unlike deletePushToken, the work is submitted to an executor held by the messaging
            // instance instead of a new one.
            messaging.f.execute(new z2.n_2(messaging, source, 0));
            source.getTask().addOnCompleteListener(new PushTaskListener(0, invoke));
        } catch (Exception e) {
            invoke.b("Push token unavailable");
        }
    }

    @Command
    public final void systemBars(Invoke invoke) {
        // The call's arguments are parsed into SystemBarArgs before the runnable is posted to the
        // UI thread, since window appearance changes belong there.
        this.activity.runOnUiThread(new ActionRunnable(2, (SystemBarArgs) invoke.d.j(SystemBarArgs.class, invoke.c), invoke));
    }

    @Command
    public final void takeRoute(Invoke invoke) {
        // The route is read and then reset, so it is handed out once and a second call returns an
        // empty string.
        String route = Push.pendingRoute;
        Push.pendingRoute = "";
        invoke.d(new JSObject().put("route", route));
    }

    @Command
    public final void updateCheck(Invoke invoke) {
        // The check runs on AppUpdater's shared executor; it differs from updateDownload only in
        // the UpdateAction argument, 1 here and 0 there.
        AppUpdater.executor.execute(new CallbackRunnable(new UpdateTask(new UpdateAction(this, 1), invoke, 1)));
    }

    @Command
    public final void updateDownload(Invoke invoke) {
        AppUpdater.executor.execute(new CallbackRunnable(new UpdateTask(new UpdateAction(this, 0), invoke, 1)));
    }

    @Command
    public final void updateInstall(Invoke invoke) {
        AppUpdater updater = AppUpdater.INSTANCE;
        // Unlike check and download, the plugin itself is passed to UpdateTask, with 0 as its last
        // argument.
        AppUpdater.executor.execute(new CallbackRunnable(new UpdateTask(this, invoke, 0)));
    }

    @Command
    public final void updateOpenInstallSettings(Invoke invoke) {
        // Opening the install settings starts UI work, so it is posted to the UI thread.
        this.activity.runOnUiThread(new ActionRunnable(3, this, invoke));
    }

    @Command
    public final void updateStatus(Invoke invoke) {
        Context applicationContext = this.activity.getApplicationContext();
        // The application context is used only to ask the package manager whether installs may be
        // requested.
        invoke.d(statusJson(applicationContext));
    }
}
