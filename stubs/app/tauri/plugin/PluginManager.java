package app.tauri.plugin;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for the web-app runtime's plugin manager, the host's part of it: it keeps the loaded
 * plugins and the live activities, and dispatches a command from the page to the plugin's
 * {@link Command} method.
 */
public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    /** Live activities, in the order they were created. */
    public static final Map<Activity, Boolean> b = new LinkedHashMap<>();
    /** The current activity. */
    public static ComponentActivity c;
    /** Loaded plugins by name. */
    public static final Map<String, PluginHandle> d = new LinkedHashMap<>();

    public static void d(ComponentActivity activity) {
        b.put(activity, Boolean.TRUE);
        c = activity;
    }

    public void load(String name, Plugin plugin) {
        d.put(name, new PluginHandle(name, plugin));
    }

    /** Sends a command with its JSON arguments as the page does; the answer arrives on the Invoke. */
    public Invoke dispatch(String plugin, String command, String args) {
        Invoke invoke;
        try {
            invoke = new Invoke(command, new JSObject(args == null || args.isEmpty() ? "{}" : args));
        } catch (JSONException e) {
            invoke = new Invoke(command, new JSObject());
            invoke.b("Invalid arguments: " + e.getMessage());
            return invoke;
        }
        PluginHandle handle = d.get(plugin);
        if (handle == null) {
            invoke.b("Plugin " + plugin + " not found");
            return invoke;
        }
        try {
            Method method = handle.b.getClass().getMethod(command, Invoke.class);
            if (!method.isAnnotationPresent(Command.class)) {
                throw new NoSuchMethodException(command);
            }
            method.invoke(handle.b, invoke);
        } catch (NoSuchMethodException e) {
            invoke.b("Command " + command + " not found");
        } catch (InvocationTargetException e) {
            invoke.b(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            invoke.b(e.toString());
        }
        return invoke;
    }
}
