/*
 * Tests the page bridge's methods one by one. Each call runs on the bridge thread through
 * AppHarness, and the test checks the effect on the activity, the system services, the preferences
 * and the scripts sent back to the page. scripted searches the scripts the WebView shadow
 * recorded. The share dialog test uses callAsync, because postDialog returns only after a button
 * is pressed on the dialog it shows.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.testing.AppHarness;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The JavaScript bridge's own calls, made by the page on its bridge thread. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * True when one recorded script holds both strings. Their order and the exact script text are
     * not checked.
     */
    boolean scripted(String szTrigger, String szData) {
        return app.browser().getScripts().stream().anyMatch(s -> s.contains(szTrigger) && s.contains(szData));
    }

    @Test
    public void notificationsVolumeOrientationTouchLockMessagesAndVersions() {
        app = AppHarness.start();
        View decor = app.mActivity.getWindow().getDecorView();
        app.call("notificOk", "Saved");
        // The message may appear after the call returns, so the test waits for the text anywhere
        // in the window rather than asserting at once.
        app.waitFor(() -> AppHarness.findText(decor, "Saved") != null);
        app.call("notificError", "Failed");
        app.waitFor(() -> AppHarness.findText(decor, "Failed") != null);

        AudioManager audio = (AudioManager) app.mActivity.getSystemService(Context.AUDIO_SERVICE);
        int iMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        app.call("mediaSetVolume", 40);
        // The percent maps to a truncated stream level. With a maximum of 15, (int) (0.4f * 15) is
        // 6, and mediaGetVolume then reports 100 * 6 / 15 = 40.
        assertEquals((int) (0.4f * iMax), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        int iPercent = (int) (100.0f * audio.getStreamVolume(AudioManager.STREAM_MUSIC) / iMax);
        assertEquals(iPercent, app.call("mediaGetVolume"));
        // A change to the system settings should make the app push the current percent to the page
        // as an android.volume.change script.
        app.mActivity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        app.waitFor(() -> scripted("android.volume.change", String.valueOf(iPercent)));

        app.call("lockScreenLandscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.mActivity.getRequestedOrientation());
        app.call("lockScreenPortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.mActivity.getRequestedOrientation());
        app.call("unLockScreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.mActivity.getRequestedOrientation());

        app.call("lockTouch");
        // The bridge returns a boxed Boolean, so it is compared with the boxed literal true.
        assertEquals(true, app.call("isLockTouch"));
        app.call("unLockTouch");
        assertEquals(false, app.call("isLockTouch"));

        app.call("javaPostMessage", "hello page");
        // The message reaches the page as a script carrying the application-postmessage trigger
        // and the text.
        app.waitFor(() -> scripted("application-postmessage", "hello page"));
        app.call("storeUserSid", "sid-42");
        assertEquals("sid-42", ApplicationSingleton.getSingleton().getUserSid());
        assertEquals("2.1.2", app.call("getVersion"));
        assertEquals("2.1.2", app.call("getApplicationVersion"));
        // The preferences start empty, so this first start is not counted as an update.
        assertEquals(false, app.call("isUpdated"));
        app.call("setRootUrl", "http://127.0.0.1:18080/app/x/index");
        assertEquals("http://127.0.0.1:18080/", Pager.getSingleton().getRootUrl());
    }

    @Test
    public void theFirstStartAfterAVersionChangeIsUpdated() {
        // commit writes synchronously, so the older version is stored before the app starts and
        // compares it with its own.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("szVersion", "2.0.4").commit();
        app = AppHarness.start();
        assertEquals(true, app.call("isUpdated"));
        // After the check, the stored version is the current one, so the next start would not
        // count as updated.
        assertEquals("2.1.2", PreferenceUtil.getSharedPreferenceString(R.string.szVersion, ""));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theShareDialogReturnsTheTextOrTheCancelMark() throws Exception {
        app = AppHarness.start();
        // callAsync returns at once, which leaves the test thread free to wait for the dialog and
        // click it while postDialog blocks on the bridge thread.
        FutureTask<Object> share = app.browser().callAsync("AndroidObject", "postDialog", "twitter");
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lays the dialog out first; TextView.getLayout is null until a layout pass has run.
        app.idle();
        // Both buttons show their word on one line.
        assertEquals(1, ((TextView) dialog.findViewById(R.id.share)).getLayout().getLineCount());
        assertEquals(1, ((TextView) dialog.findViewById(R.id.cancel)).getLayout().getLineCount());
        ((EditText) dialog.findViewById(R.id.shareText)).setText("Listen to this");
        dialog.findViewById(R.id.share).performClick();
        app.waitFor(share::isDone);
        // The share button answers the blocked call with the text typed into the field.
        assertEquals("Listen to this", share.get());

        FutureTask<Object> cancel = app.browser().callAsync("AndroidObject", "postDialog", "facebook");
        // Compared with the first dialog so that the wait ends only when the new one is showing.
        app.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        app.waitFor(cancel::isDone);
        assertEquals("#~#", cancel.get());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // A name with no dialog returns the cancel mark at once.
        FutureTask<Object> other = app.browser().callAsync("AndroidObject", "postDialog", "mail");
        // No dialog is shown for this name, so the call completes without any click.
        app.waitFor(other::isDone);
        assertEquals("#~#", other.get());
    }
}
