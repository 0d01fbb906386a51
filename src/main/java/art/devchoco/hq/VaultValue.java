/*
 * Argument holder for the store command: one non-null string, empty by default, whose setter
 * throws on null.
 */
package art.devchoco.hq;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class VaultValue {
    private String value = "";

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.value = str;
    }
}
