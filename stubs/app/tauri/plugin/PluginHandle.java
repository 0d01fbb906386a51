package app.tauri.plugin;

/**
 * Stand-in for the web-app runtime's handle of a loaded plugin.
 */
public final class PluginHandle {
    public final String name;
    /** The plugin. */
    public final Plugin b;

    public PluginHandle(String name, Plugin plugin) {
        this.name = name;
        this.b = plugin;
    }
}
