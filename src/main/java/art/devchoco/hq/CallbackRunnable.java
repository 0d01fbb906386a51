package art.devchoco.hq;

/**
 * Runs the wrapped callback on whichever thread executes this runnable, and discards its return
 * value.
 */
public final class CallbackRunnable implements Runnable {
    public final O2.a_2 callback;
    public CallbackRunnable(O2.a_2 function) { callback = function; }
    @Override
    public final void run() {
        final AppUpdater updater = AppUpdater.INSTANCE;
        callback.a();
    }
}
