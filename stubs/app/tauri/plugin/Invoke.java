package app.tauri.plugin;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the web-app runtime's call from the page: the command's arguments, and the answer
 * (data on resolve, an exception with the message on reject) that goes back to the page.
 */
public final class Invoke {
    public final String command;
    /** The command's JSON arguments. */
    public final JSObject c;
    public final ArgMapper d = new ArgMapper();
    public final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    public Invoke(String command, JSObject args) {
        this.command = command;
        this.c = args;
    }

    /** Rejects with a message. */
    public void b(String message) {
        answer.completeExceptionally(new Exception(message));
    }

    /** Resolves with no data. */
    public void c() {
        d(new JSObject());
    }

    /** Resolves with data. */
    public void d(JSObject data) {
        answer.complete(data);
    }
}
