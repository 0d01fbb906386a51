package s1;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the push service's named thread factory (Play services).
 */
public final class a_2 implements ThreadFactory {
    private final String name;

    public a_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
