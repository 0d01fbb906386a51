package D1;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push service's task (Play services tasks): a result or an error, handed to
 * each listener once it is complete.
 */
public final class s_2 {
    private final List<c> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception error;

    /** Adds a completion listener; it runs at once when the task is already complete. */
    public s_2 a(c listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.a(this);
        return this;
    }

    void complete(Object value, Exception exception) {
        List<c> waiting;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            error = exception;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (c listener : waiting) {
            listener.a(this);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && error == null;
    }

    public synchronized Object getResult() {
        return result;
    }
}
