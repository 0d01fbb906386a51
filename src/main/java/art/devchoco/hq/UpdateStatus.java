/*
 * Immutable progress snapshot holding a phase label, done and total counters and an error string,
 * compared and hashed by value. phase may be null, but the constructor throws on a null error.
 */
package art.devchoco.hq;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateStatus {
    public final long done;
    public final String error;
    public final String phase;
    public final long total;

    public UpdateStatus(String str, long j, long j2, String str2) {
        Intrinsics.checkNotNullParameter(str2, "error");
        this.phase = str;
        this.done = j;
        this.total = j2;
        this.error = str2;
    }

    @Override
    public final boolean equals(Object obj) {
        UpdateStatus updateStatus;
        if (this != obj) {
            if (!(obj instanceof UpdateStatus)) {
                return false;
            }
            updateStatus = (UpdateStatus) obj;
            if (!Intrinsics.areEqual(this.phase, updateStatus.phase)) {
                return false;
            }
            if (this.done != updateStatus.done) {
                return false;
            }
            if (this.total != updateStatus.total) {
                return false;
            }
            if (!Intrinsics.areEqual(this.error, updateStatus.error)) {
                return false;
            }
        }
        // Reached for the same reference, or when all four fields match.
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds phase, done, total and error in that order with the 31 multiplier; a null phase
        // adds 0.
        return this.error.hashCode() + ((Long.hashCode(this.total) + ((Long.hashCode(this.done) + ((this.phase == null ? 0 : this.phase.hashCode()) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UpdateStatus(phase=" + this.phase + ", done=" + this.done + ", total=" + this.total + ", error=" + this.error + ")";
    }
}
