/*
 * Checks the session vault through the "vault" plugin commands and directly: a stored value reads
 * back, the saved preferences don't hold the plaintext, length limits are kept, and data that no
 * longer decrypts is dropped. Both routes use the "hq_session_vault" preferences of the activity
 * built in setUp.
 */
package art.devchoco.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void storeReadAndClear() throws Exception {
        assertEquals("resolved {}", Host.call("vault", "store", "{\"value\":\"refresh-token-1\"}"));
        SharedPreferences prefs = activity.getSharedPreferences("hq_session_vault", 0);
        // The stored ciphertext must not contain the plaintext, so the value is not kept in the
        // clear.
        assertFalse(prefs.getString("ciphertext", "").contains("refresh"));
        assertEquals("resolved {\"value\":\"refresh-token-1\"}", Host.call("vault", "read", "{}"));
        assertEquals("resolved {}", Host.call("vault", "clear", "{}"));
        assertEquals("resolved {\"value\":\"\"}", Host.call("vault", "read", "{}"));
    }

    @Test
    public void aValueSurvivesANewVaultOnTheSamePreferences() throws Exception {
        // A second SessionVault on the same preferences must decrypt what the first stored, so the
        // key outlives one instance.
        new SessionVault(activity).store("kept");
        assertEquals("kept", new SessionVault(activity).load());
    }

    @Test
    public void emptyAndTooLongValuesAreRefused() throws Exception {
        // 200 characters is the longest value accepted; an empty value and 201 characters are both
        // rejected.
        String longest = "x".repeat(200);
        assertEquals("resolved {}", Host.call("vault", "store", "{\"value\":\"" + longest + "\"}"));
        assertEquals("rejected Cannot store session securely", Host.call("vault", "store", "{\"value\":\"\"}"));
        assertEquals("rejected Cannot store session securely", Host.call("vault", "store", "{\"value\":\"" + longest + "y\"}"));
        // Rejected stores leave the earlier value in place.
        assertEquals("resolved {\"value\":\"" + longest + "\"}", Host.call("vault", "read", "{}"));
    }

    @Test
    public void dataThatNoLongerDecryptsIsDropped() throws Exception {
        Host.call("vault", "store", "{\"value\":\"abc\"}");
        SharedPreferences prefs = activity.getSharedPreferences("hq_session_vault", 0);
        // Replaces the ciphertext with data that can't decrypt under the stored key and IV.
        prefs.edit().putString("ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertEquals("rejected Cannot restore session", Host.call("vault", "read", "{}"));
        // A failed read clears the stored entries, so the next read returns an empty value rather
        // than failing again.
        assertFalse(prefs.contains("iv"));
        assertEquals("resolved {\"value\":\"\"}", Host.call("vault", "read", "{}"));
    }
}
