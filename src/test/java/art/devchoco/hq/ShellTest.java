/*
 * Robolectric tests of the shell plugin's commands against a MainActivity launched with a route
 * extra of /inbox/7. Each test sends commands through Host.call as the page would. It checks both
 * the JSON answer and the Android side effect: the task moved back, the bar appearance and
 * injected insets, the route hand-off, and the push token's life cycle.
 */
package art.devchoco.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.view.WindowInsetsControllerCompat;

import app.tauri.plugin.PluginManager;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        // pendingRoute is static and lasts from one test to the next, so it is cleared before the
        // launch intent sets it again.
        Push.pendingRoute = "";
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("route", "/inbox/7")).setup();
        activity = controller.get();
    }

    @Test
    public void backgroundMovesTheTaskBack() throws Exception {
        assertEquals("resolved {}", Host.call("shell", "background", "{}"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void systemBarsSetsTheAppearanceAndGivesThePageTheInsets() throws Exception {
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        // Set directly so the injected script holds a known value: 24f appears as '24.0px'.
        SystemBars.safeTop = 24f;
        assertEquals("resolved {}", Host.call("shell", "systemBars", "{\"dark\":false}"));
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("'--safe-top','24.0px'"));
        // An empty argument object turns the light bar appearance off again.
        assertEquals("resolved {}", Host.call("shell", "systemBars", "{}"));
        assertFalse(bars.isAppearanceLightStatusBars());
    }

    @Test
    public void systemBarsBeforeAnyActivityStillAnswers() throws Exception {
        // An activity that is built but never created, with both SystemBars references emptied,
        // checks that the command still resolves when there is no window.
        MainActivity uncreated = Robolectric.buildActivity(MainActivity.class).get();
        SystemBars.activityRef = new WeakReference(null);
        SystemBars.webViewRef = new WeakReference(null);
        PluginManager.a.load("shell", new ShellPlugin(uncreated));
        assertEquals("resolved {}", Host.call("shell", "systemBars", "{\"dark\":false}"));
    }

    @Test
    public void takeRouteAnswersTheNotificationRouteOnce() throws Exception {
        // The slashes are escaped in the JSON answer, and a second take gets an empty route, so
        // each route is handed out once.
        assertEquals("resolved {\"route\":\"\\/inbox\\/7\"}", Host.call("shell", "takeRoute", "{}"));
        assertEquals("resolved {\"route\":\"\"}", Host.call("shell", "takeRoute", "{}"));
        // A new intent to the running activity goes through onNewIntent and sets the next route.
        controller.newIntent(new Intent().putExtra("route", "/chat"));
        assertEquals("resolved {\"route\":\"\\/chat\"}", Host.call("shell", "takeRoute", "{}"));
    }

    @Test
    public void pushTokenIsKeptUntilDeleted() throws Exception {
        // The token stays the same across calls until it is deleted. Deleting twice still
        // resolves, and the next token differs from the first.
        String first = Host.call("shell", "pushToken", "{}");
        assertTrue(first.startsWith("resolved {\"token\":"));
        assertEquals(first, Host.call("shell", "pushToken", "{}"));
        assertEquals("resolved {}", Host.call("shell", "deletePushToken", "{}"));
        assertEquals("resolved {}", Host.call("shell", "deletePushToken", "{}"));
        assertNotEquals(first, Host.call("shell", "pushToken", "{}"));
    }
}
