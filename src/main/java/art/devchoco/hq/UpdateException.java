/*
 * Checked exception that also keeps its message in a public final field, with an optional cause.
 */
package art.devchoco.hq;

public final class UpdateException extends Exception {
    public final String message;

    public UpdateException(String str) {
        super(str, null);
        this.message = str;
    }

    public UpdateException(String str, Exception e) {
        super(str, e);
        this.message = str;
    }
}
