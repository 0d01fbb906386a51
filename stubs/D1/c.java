package D1;

/**
 * Stand-in for the push service's task completion listener (Play services tasks).
 */
public interface c {
    void a(s_2 task);
}
