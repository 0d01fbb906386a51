/*
 * Command-line entry that runs a single JUnit test under Robolectric and passes it the command
 * script through a system property. main checks that each ;-separated entry has at least two words
 * and stores the joined line in launch.args. It then runs Run, prints failure traces, and exits
 * with 0 on success, 1 on a failure, or 2 on a bad script. Run sets up the host, starts the update
 * server over a folder if one is given, launches MainActivity, prints its view and loaded URL,
 * then runs the commands in order.
 */
package art.devchoco.hq;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import updatehost.UpdateServer;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, then sends commands
 * (plugin, command, JSON arguments; separated by ";") through the runtime in order, as the page
 * would. "wait SECONDS" between two commands lets that time pass. With -Dupdates=DIR, the update
 * host's stand-in serves that folder.
 */
public final class Launch {
    public static void main(String[] args) {
        String line = String.join(" ", args).trim();
        for (String command : line.split(";")) {
            // Entries are split on single spaces after trimming, so a lone word such as "wait" or
            // "shell" is rejected.
            if (command.trim().split(" ").length < 2) {
                System.err.println("usage: Launch 'PLUGIN COMMAND [JSON]; ...; wait SECONDS; ...'");
                System.exit(2);
            }
        }
        // JUnitCore gives the test no arguments, so the script travels in a system property.
        System.setProperty("launch.args", line);
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static final class Run {
        @Test
        public void start() throws Exception {
            Host.setUp();
            String updates = System.getProperty("updates", "");
            if (!updates.isEmpty()) {
                new UpdateServer(new File(updates));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RustWebView webView = activity.webView;
            System.out.println("content view: " + activity.findViewById(android.R.id.content).getClass().getSimpleName()
                    + " > " + webView.getClass().getSimpleName() + " (label " + webView.label + ")");
            System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
            for (String command : System.getProperty("launch.args").split(";")) {
                // At most three parts keeps spaces inside the JSON: shell systemBars {"dark":
                // false} gives plugin, command and the whole JSON.
                String[] args = command.trim().split(" ", 3);
                if (args[0].equals("wait")) {
                    // Waiting only sleeps the test thread; the main looper runs only while
                    // Host.call waits for an answer.
                    Thread.sleep(Long.parseLong(args[1]) * 1000);
                    System.out.println("waited " + args[1] + " s");
                    continue;
                }
                System.out.println("command: " + String.join(" ", args));
                // A command without JSON sends {}.
                System.out.println("answer: " + Host.call(args[0], args[1], args.length > 2 ? args[2] : "{}"));
            }
        }
    }
}
