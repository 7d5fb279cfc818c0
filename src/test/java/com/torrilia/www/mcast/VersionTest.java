/*
 * Covers two version checks. The first is checkVersion, which a page calls with its application
 * name and version, and which warns in a dialog when the page does not fit this app. The second is
 * UpdateManager, which asks the update server stub for the package's available version and may
 * show an update page at start. The page check compares only major and minor and warns at most
 * once a session. The start check runs on one start in five, counted in check_update_count, and
 * treats only another patch of the same major.minor as an update. Tests set the server's version
 * before or after start.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.UpdateManager;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.testing.AppHarness;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The version check from a page, the update check at start, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    /**
     * Key on the stub server and the id in the store URL.
     */
    static final String PACKAGE = "com.torrilia.www.mcast";
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aPageOfAnotherApplicationSendsToSettingsOnceASession() {
        app = AppHarness.start();
        app.call("checkVersion", "Photo", "2.1.2");
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This site is not made for HomeCast. Please check the settings.", shadowOf(dialog).getMessage().toString());
        // A page of another application gets a dialog that cannot be cancelled, and its positive
        // button opens settings.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> Pager.getSingleton().getCurrentLayer().mLayerView instanceof SettingsView);

        Pager.getSingleton().getCurrentLayer().mLayerView.findViewById(R.id.btn_back).performClick();
        app.advance(1000);
        app.call("checkVersion", "HomeCast", "3.0.0");
        app.idle();
        // A second mismatch in the same session, here of the major version, shows no new dialog:
        // the latest dialog is still the same object.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    /** Only major and minor count, and a version of other than three parts is new. */
    @Test
    public void versionComparisonOfThePage() throws Exception {
        app = AppHarness.start();
        // Against app version 2.1.2, any patch of 2.1 gives no dialog. 2.2.0 and 3.1.2 name app
        // 2.1 against site 2.2 or 3.1. "2.1" has two parts and always counts as new, even with the
        // same major.minor.
        String[][] aCases = {{"2.1.7", null}, {"2.1.2", null}, {"2.2.0", "2.1 / 2.2"}, {"3.1.2", "2.1 / 3.1"}, {"2.1", "2.1 / 2.1"}};
        // The private mbUpdateChecked is reset by reflection before each case. Otherwise the
        // once-a-session rule would let only the first mismatch show a dialog.
        Field checked = ApplicationSingleton.class.getDeclaredField("mbUpdateChecked");
        checked.setAccessible(true);
        for (String[] c : aCases) {
            Dialog before = ShadowDialog.getLatestDialog();
            checked.set(ApplicationSingleton.getSingleton(), false);
            // The name is given in lower case, and the first two cases still get no dialog, so
            // case does not trip the application check.
            app.mActivity.checkVersion("homecast", c[0]);
            app.idle();
            Dialog after = ShadowDialog.getLatestDialog();
            if (c[1] == null) {
                // When no dialog is expected, the latest dialog must be the same object as before
                // the call.
                assertTrue(c[0], after == before);
            } else {
                String[] asz = c[1].split(" / ");
                assertEquals(c[0], "This application is version " + asz[0] + " but the site expects version " + asz[1]
                        + ". Please update the application.", shadowOf((AlertDialog) after).getMessage().toString());
            }
        }
    }

    @Test
    public void aNewPatchOnTheUpdateSiteShowsTheUpdatePageAtStart() {
        // The server has 2.1.5 before start, so the start-up check finds an update.
        app = AppHarness.start(server -> server.setAvailableVersion(PACKAGE, "2.1.5"));
        app.waitFor(() -> AppHarness.findText(app.mActivity.getWindow().getDecorView(), "New version") != null);
        // Built before the window's first layout, the page still has the window's size: Later is on screen.
        assertTrue(AppHarness.findText(app.mActivity.getWindow().getDecorView(), "Later").getGlobalVisibleRect(new Rect()));
        // With no count stored, the first start runs the check and stores 1.
        assertEquals(1, PreferenceUtil.getSharedPreferenceInt("check_update_count", -1));
        AppHarness.findText(app.mActivity.getWindow().getDecorView(), "Later").performClick();
        app.advance(1000);
        // Later closes the update page.
        assertNull(AppHarness.findText(app.mActivity.getWindow().getDecorView(), "New version"));

        // show brings the update page back on demand, and its Update button opens the store
        // details for PACKAGE.
        UpdateManager.getSingleton().show();
        app.advance(1000);
        AppHarness.findText(app.mActivity.getWindow().getDecorView(), "Update").performClick();
        assertEquals("market://details?id=" + PACKAGE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** The check runs on one start in five: the stored count goes 0, 1, 2, 3, 4, 0. */
    @Test
    public void updateCountCycle() {
        // Preset at 4: this start wraps the count to 0 and skips the check, so no update is
        // flagged although 2.1.5 is on the server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("check_update_count", 4).commit();
        app = AppHarness.start(server -> server.setAvailableVersion(PACKAGE, "2.1.5"));
        app.advance(1000);
        assertEquals(0, PreferenceUtil.getSharedPreferenceInt("check_update_count", -1));
        assertFalse(UpdateManager.getSingleton().isNeedUpdate());
        assertNull(AppHarness.findText(app.mActivity.getWindow().getDecorView(), "New version"));
    }

    /** The update site: an update is a new patch of the same major.minor, never another major.minor. */
    @Test
    public void versionComparisonOfTheUpdateSite() {
        app = AppHarness.start();
        // Against the installed 2.1.2, another patch of 2.1 counts, older or newer. The same
        // version does not, and another major.minor never does.
        String[][] aCases = {{"2.1.3", "true"}, {"2.1.0", "true"}, {"2.1.2", "false"}, {"2.2.0", "false"}, {"3.1.2", "false"}};
        for (String[] c : aCases) {
            app.mServer.setAvailableVersion(PACKAGE, c[0]);
            AtomicReference<Object> result = new AtomicReference<>();
            // The promise resolves with a Boolean. done stores it in an AtomicReference so waitFor
            // can poll it from the test thread.
            Promise p = UpdateManager.getSingleton().checkAvailableUpdate();
            p.done(r -> result.set(r));
            app.waitFor(() -> result.get() != null);
            assertEquals(c[0], Boolean.valueOf(c[1]), result.get());
        }
        // A version with a part missing fails the check.
        app.mServer.setAvailableVersion(PACKAGE, "2.1");
        AtomicReference<Object> failed = new AtomicReference<>();
        // A two-part version rejects the promise instead of resolving it with false.
        UpdateManager.getSingleton().checkAvailableUpdate().fail(r -> failed.set(r));
        app.waitFor(() -> failed.get() != null);
    }
}
