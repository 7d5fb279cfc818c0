/*
 * Opens SettingsView from the drawer and from a page's "settings" call. It checks the defaults,
 * that edits are saved to shared preferences on back and shown again at the next opening, and that
 * settings views leave the EventBus when the activity is destroyed. It also checks that the folder
 * switch asks for a document tree and that Restart relaunches MainActivity. Each test starts the
 * app through AppHarness. open reads the settings view from the pager's current layer once the
 * opening has had time to run.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.testing.AppHarness;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The settings page: from the drawer and from a page (JS settings), saved, restored, back, folder, restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Call it right after the drawer item or the page call. The cast throws ClassCastException if
     * another view is on top.
     */
    SettingsView open() {
        app.advance(400);
        return (SettingsView) Pager.getSingleton().getCurrentLayer().mLayerView;
    }

    @Test
    public void switchesAreSavedOnBackAndRestoredWhenAPageOpensSettingsAgain() {
        app = AppHarness.start();
        app.drawer(R.id.nav_settings);
        SettingsView settings = open();
        Switch search = settings.findViewById(R.id.bBroadcastSearch);
        // Defaults on a first opening: broadcast search on, storing on SD off, version "2.1.2" and
        // broadcast port 1900.
        assertTrue(search.isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.bStoreSD)).isChecked());
        assertEquals("2.1.2", ((TextView) settings.findViewById(R.id.szVersion)).getText().toString());
        assertEquals("1900", ((TextView) settings.findViewById(R.id.iBroadcastPort)).getText().toString());
        search.setChecked(false);
        ((EditText) settings.findViewById(R.id.szOutsideServer)).setText("http://far.example/");

        // Saving happens on back: the preference is read only after btn_back, and the settings
        // layer is gone by then.
        settings.findViewById(R.id.btn_back).performClick();
        app.advance(1000);
        assertFalse(PreferenceUtil.getSharedPreferenceBoolean(R.string.bBroadcastSearch, true));
        assertFalse(Pager.getSingleton().getCurrentLayer().mLayerView instanceof SettingsView);

        // The page call builds another settings view, which must show the saved values instead of
        // the defaults.
        app.call("settings");
        SettingsView again = open();
        assertFalse(((Switch) again.findViewById(R.id.bBroadcastSearch)).isChecked());
        assertEquals("http://far.example/", ((EditText) again.findViewById(R.id.szOutsideServer)).getText().toString());

        // The activity goes, as on a rotation: its settings pages, closed or shown, leave the bus.
        app.mController.pause().stop().destroy();
        // Both views, the closed one and the shown one, must be unregistered. Otherwise the
        // default bus would still hold views of the destroyed activity.
        assertFalse(EventBus.getDefault().isRegistered(settings));
        assertFalse(EventBus.getDefault().isRegistered(again));
    }

    @Test
    public void theFolderPickerKeepsTheChosenFolderAndRestartRestartsTheApp() {
        app = AppHarness.start();
        app.drawer(R.id.nav_settings);
        SettingsView settings = open();
        // "Not set" is the label before any folder has been picked.
        assertEquals("Not set", ((TextView) settings.findViewById(R.id.szSAFPath)).getText().toString());
        ((Switch) settings.findViewById(R.id.bInDirectory)).setChecked(true);
        // Turning bInDirectory on starts the system folder picker for a result, with request code
        // 4.
        ShadowActivity.IntentForResult pick = shadowOf(app.mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(4, pick.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        // The result carries read and write grant flags along with the tree URI.
        shadowOf(app.mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        app.idle();
        // The picked URI is stored under key_internal_uri_extsdcard_input, and the path label ends
        // with the tree's folder, "/Music".
        assertEquals(tree, PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input));
        assertTrue(((TextView) settings.findViewById(R.id.szSAFPath)).getText().toString().endsWith("/Music"));

        // Restart saves the switch as bInDir, finishes the activity and starts MainActivity again.
        settings.findViewById(R.id.btRestart).performClick();
        app.idle();
        assertTrue(PreferenceUtil.getSharedPreferenceBoolean(R.string.bInDir, false));
        assertTrue(app.mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app.mActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
