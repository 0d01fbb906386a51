package m1;

/**
 * Stand-in for the push service's token store (Firebase): keeps one token in memory.
 */
public final class j_2 {
    private String token;

    public synchronized String get() {
        return token;
    }

    public synchronized void set(String value) {
        token = value;
    }
}
