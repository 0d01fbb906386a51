package art.devchoco.hq;

import android.app.Application;

/**
 * The application. At start it prunes the cached update files in the background.
 */
public final class HqApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUpdater.executor.execute(new CallbackRunnable(new StartupSupplier(0, this)));
    }
}
