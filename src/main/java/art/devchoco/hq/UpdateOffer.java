/*
 * Immutable record of an offered update: version text, numeric version code, URL, SHA-256 text,
 * size and notes. equals, hashCode and toString are all based on its values. version and url must
 * be non-null, while sha256 and notes may be null, and the value methods handle that.
 */
package art.devchoco.hq;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateOffer {
    public final String notes;
    public final String sha256;
    public final long size;
    public final String url;
    public final String version;
    public final long versionCode;

    /**
     * Only version and url are null-checked here; range and format checks are done by
     * UpdateRules.createOffer before it calls this.
     */
    public UpdateOffer(String str, long j, String str2, String str3, long j2, String str4) {
        Intrinsics.checkNotNullParameter(str, "version");
        Intrinsics.checkNotNullParameter(str2, "url");
        this.version = str;
        this.versionCode = j;
        this.url = str2;
        this.sha256 = str3;
        this.size = j2;
        this.notes = str4;
    }

    @Override
    public final boolean equals(Object obj) {
        UpdateOffer updateOffer;
        // The same reference returns true at once; otherwise the fields are compared in
        // constructor order and the first mismatch returns false.
        if (this != obj) {
            if (!(obj instanceof UpdateOffer)) {
                return false;
            }
            updateOffer = (UpdateOffer) obj;
            if (!Intrinsics.areEqual(this.version, updateOffer.version)) {
                return false;
            }
            if (this.versionCode != updateOffer.versionCode) {
                return false;
            }
            if (!Intrinsics.areEqual(this.url, updateOffer.url)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.sha256, updateOffer.sha256)) {
                return false;
            }
            if (this.size != updateOffer.size) {
                return false;
            }
            if (!Intrinsics.areEqual(this.notes, updateOffer.notes)) {
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the six fields in constructor order with the usual 31 multiplier; a null sha256 or
        // notes adds 0.
        return ((((((Long.hashCode(this.versionCode) + (this.version.hashCode() * 31)) * 31) + this.url.hashCode()) * 31 + (this.sha256 == null ? 0 : this.sha256.hashCode())) * 31 + Long.hashCode(this.size)) * 31) + (this.notes == null ? 0 : this.notes.hashCode());
    }

    @Override
    public final String toString() {
        return "UpdateOffer(version=" + this.version + ", versionCode=" + this.versionCode + ", url=" + this.url + ", sha256=" + this.sha256 + ", size=" + this.size + ", notes=" + this.notes + ")";
    }
}
