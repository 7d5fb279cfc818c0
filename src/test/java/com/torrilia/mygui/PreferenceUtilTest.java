/*
 * Tests the static PreferenceUtil, which reads and writes through whatever context mpContext
 * holds. Resource-ID overloads key a setting by the resource's entry name, so R.string.bStoreSD
 * and the string "bStoreSD" name the same setting. setUp points mpContext at the application
 * before each test, since the static field would otherwise keep whatever the last test left. The
 * tests cover that keying, defaults for unset values, a Uri round trip, and that the user sid
 * falls back on the stored "Sid".
 */
package com.torrilia.mygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Static, so each test must set it again.
        PreferenceUtil.mpContext = mApp;
    }

    @Test
    public void resourceKeysAreEntryNamesSoSettingsWithEqualValuesStayApart() {
        // bStoreSD and bInDir both hold "false": keyed on their values they would be one setting.
        PreferenceUtil.setSharedPreferenceBoolean(R.string.bStoreSD, true);
        // The default passed is false, so a true result can only come from the stored value.
        assertTrue(PreferenceUtil.getSharedPreferenceBoolean(R.string.bStoreSD, false));
        // Still unset; with keys taken from values it would read the true just stored.
        assertFalse(PreferenceUtil.getSharedPreferenceBoolean(R.string.bInDir, false));
        // The plain string key reads the same value, showing the key is the entry name.
        assertTrue(PreferenceUtil.getSharedPreferenceBoolean("bStoreSD", false));

        PreferenceUtil.setSharedPreferenceString(R.string.szVersion, "2.0.9");
        assertEquals("2.0.9", PreferenceUtil.getSharedPreferenceString("szVersion", ""));
    }

    @Test
    public void unsetValuesGiveTheirDefaults() {
        // The one-argument string getter gives "" for an unset key.
        assertEquals("", PreferenceUtil.getSharedPreferenceString("update_url"));
        assertEquals("2.1.2", PreferenceUtil.getSharedPreferenceString(R.string.szVersion, "2.1.2"));
        assertEquals(4, PreferenceUtil.getSharedPreferenceInt("check_update_count", 4));
        assertTrue(PreferenceUtil.getSharedPreferenceBoolean(R.string.bBroadcastSearch, true));
        // An unset Uri reads as null; after setting, the same Uri reads back.
        assertNull(PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input));

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        PreferenceUtil.setSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input, tree);
        assertEquals(tree, PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input));
    }

    @Test
    public void everyContextSharesOneFileAndTheSidFallsBackOnIt() {
        // A service sets its own context; the page's "Sid" is read back through the activity's.
        PreferenceUtil.mpContext = new ContextWrapper(mApp);
        PreferenceUtil.setSharedPreferenceString("Sid", "sid-from-page");
        PreferenceUtil.mpContext = null;
        ApplicationSingleton.mInstance = new ApplicationSingleton();
        ApplicationSingleton.mInstance.initialize(mApp);

        // With no sid field set, getUserSid gives the stored "Sid"; once mszUserSid is set, the
        // field wins.
        assertEquals("sid-from-page", ApplicationSingleton.getSingleton().getUserSid());
        ApplicationSingleton.getSingleton().mszUserSid = "sid-from-cookie";
        assertEquals("sid-from-cookie", ApplicationSingleton.getSingleton().getUserSid());
    }
}
