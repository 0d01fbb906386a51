/*
 * Creates daemon threads for update work, named "hq-update" for kind 0 and "hq-update-part" for
 * any other kind. Being daemons, they do not keep the process's JVM running.
 */
package art.devchoco.hq;

import java.util.concurrent.ThreadFactory;

public final class UpdateThreadFactory implements ThreadFactory {
    public final int kind;
    public UpdateThreadFactory(int n) { kind = n; }
    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                final AppUpdater updater = AppUpdater.INSTANCE;
                Thread thread = new Thread(runnable, "hq-update");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                final AppUpdater updater = AppUpdater.INSTANCE;
                Thread thread = new Thread(runnable, "hq-update-part");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
