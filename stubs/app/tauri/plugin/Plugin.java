package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the web-app runtime's plugin base class.
 */
public abstract class Plugin {
    public Plugin(Activity activity) {
    }

    /** Called with each new intent that the activity receives. */
    public void c(Intent intent) {
    }
}
