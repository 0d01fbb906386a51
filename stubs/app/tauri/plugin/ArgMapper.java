package app.tauri.plugin;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the web-app runtime's argument mapper: builds an @InvokeArg class from a command's
 * JSON arguments with Jackson.
 */
public final class ArgMapper {
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public <T> T j(Class<T> type, JSObject args) {
        try {
            return mapper.readValue(args.toString(), type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid arguments: " + e.getMessage(), e);
        }
    }
}
