/*
 * Carries the single dark flag of the systemBars command, which starts as true.
 */
package art.devchoco.hq;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SystemBarArgs {
    private boolean dark = true;

    public final boolean getDark() {
        return this.dark;
    }

    public final void setDark(boolean dark) {
        this.dark = dark;
    }
}
