/*
 * Adapts a Kotlin Function0 to Runnable: run calls the stored callback and discards whatever it
 * returns.
 */
package art.devchoco.hq;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final Function0 callback;
    public CallbackRunnable(Function0 function) { callback = function; }
    @Override
    public final void run() {
        final AppUpdater updater = AppUpdater.INSTANCE;
        callback.invoke();
    }
}
