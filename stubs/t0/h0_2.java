package t0;

/**
 * Stand-in for the push service's task helpers (Play services tasks).
 */
public final class h0_2 {
    /** A task already complete with the result. */
    public static D1.s_2 o(Object result) {
        D1.i source = new D1.i();
        source.setResult(result);
        return source.a;
    }
}
