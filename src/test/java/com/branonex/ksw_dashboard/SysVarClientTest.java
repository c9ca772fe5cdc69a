/*
 * Exercises SysVarClient against the SysVarProvider that Robolectric registers under its
 * authority. Strings round-trip unchanged. getInt and getBoolean fall back to the given default
 * for missing, empty or non-numeric values, and getString gives "" for a missing key.
 */
package com.branonex.ksw_dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonex.eventcenter.SysVarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysVarClientTest {
    @Test
    public void readsValuesAndFallsBackToDefaults() {
        Robolectric.setupContentProvider(SysVarProvider.class, SysVarProvider.AUTHORITY);
        SysVarClient client = new SysVarClient(RuntimeEnvironment.getApplication());
        client.putString("seven", "7");
        client.putString("one", "1");
        client.putString("empty", "");
        client.putString("word", "x");
        assertEquals(7, client.getInt("seven", 3));
        assertEquals("7", client.getString("seven"));
        assertTrue(client.getBoolean("one", false));
        // A number other than 1 reads as false, not as the default.
        assertFalse(client.getBoolean("seven", true));
        for (String key : new String[]{"missing", "empty", "word"}) {
            assertEquals(key, 3, client.getInt(key, 3));
            assertTrue(key, client.getBoolean(key, true));
        }
        assertEquals("", client.getString("missing"));

        // putValue with false updates a key that exists but does not create a new one, so "new"
        // still reads as the default.
        client.putValue("seven", "8", false);
        client.putValue("new", "9", false);
        assertEquals(8, client.getInt("seven", 3));
        assertEquals(3, client.getInt("new", 3));
    }
}
