package D1;

/**
 * Stand-in for the push service's task source (Play services tasks): completes its task.
 */
public final class i {
    /** The task that this source completes. */
    public final s_2 a = new s_2();

    public void setResult(Object result) {
        a.complete(result, null);
    }

    public void setException(Exception error) {
        a.complete(null, error);
    }
}
