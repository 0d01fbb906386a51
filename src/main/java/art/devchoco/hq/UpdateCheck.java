/*
 * Fieldless value type: any two UpdateCheck objects are equal, all hash to 0, and toString returns
 * fixed text.
 */
package art.devchoco.hq;

public final class UpdateCheck {
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateCheck)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "UpdateCheck(offer=null, current=null, currentCode=0)";
    }
}
