/*
 * Makes every put return this object and rethrow JSONException as IllegalArgumentException.
 */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web-app runtime's JSON object: an org.json object whose put returns it.
 */
public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
