/*
 * Launches MainActivity under Robolectric and checks that the WebView is the content view's first
 * child, that it loaded the start URL, and that a shell command answers through the runtime.
 */
package art.devchoco.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void launchShowsTheWebViewAndAnswersACommand() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity.webView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("http://tauri.localhost/", shadowOf(activity.webView).getLastLoadedUrl());
        // Only the start of the answer is checked, because the phase value depends on the update
        // state.
        assertTrue(Host.call("shell", "updateStatus", "{}").startsWith("resolved {\"phase\":"));
    }
}
