package art.devchoco.hq;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, then sends one
 * command (plugin, command, JSON arguments) through the runtime as the page would.
 */
public final class Launch {
    public static void main(String[] args) {
        String line = String.join(" ", args).trim();
        if (line.split(" ").length < 2) {
            System.err.println("usage: Launch 'PLUGIN COMMAND [JSON]'");
            System.exit(2);
        }
        System.setProperty("launch.args", line);
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void start() throws Exception {
            String[] args = System.getProperty("launch.args").split(" ", 3);
            Host.setUp();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String answer = Host.call(args[0], args[1], args.length > 2 ? args[2] : "{}");
            RustWebView webView = activity.webView;
            System.out.println("command: " + String.join(" ", args));
            System.out.println("answer: " + answer);
            System.out.println("content view: " + activity.findViewById(android.R.id.content).getClass().getSimpleName()
                    + " > " + webView.getClass().getSimpleName() + " (label " + webView.label + ")");
            System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
