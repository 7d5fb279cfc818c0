/*
 * Drives the app's music download jobs end to end: each test has the open HomeCast page ask for a
 * single, album or playlist download, confirms the dialog, then follows the transfer through its
 * notifications, the storage permission request and the files written to storage. setUp first
 * reports the write permission as refused, so the first download in a test raises a fresh request,
 * which answerPermission later grants or denies. The notification helpers turn the Robolectric
 * NotificationManager shadow into one line of text per notification, so waits and assertions
 * compare plain strings. holdTasks and queueLastTask bracket the shared AsyncTask queue, so a
 * transfer can be stopped while it still waits behind other work.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrilia.testing.AppHarness;
import com.torrilia.testing.FolderProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Music downloads asked for by a HomeCast page, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * A new harness for each test, started in setUp and stopped in tearDown.
     */
    AppHarness app;
    /**
     * The public Music folder, where downloads land unless the settings name another folder.
     */
    File mMusic;

    @Before
    public void setUp() {
        app = AppHarness.start();
        app.openHomeCast("3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10");
        // The user has refused the storage permission so far.
        app.mActivity.onRequestPermissionsResult(MainActivity.RC_PERMISSION_WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Resolved once per test; every file check that does not use the picked folder builds its
        // path under this folder.
        mMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the harness is stopped after every test.
        app.stop();
    }

    /** The page asks for a download and the user confirms it in the dialog. */
    void download(String szMethod, int iId, int iTitle) {
        // The page call must open a confirmation dialog. Comparing its title with iTitle proves
        // which kind of download (single, album or playlist) was offered before the positive
        // button is clicked.
        app.call(szMethod, iId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.mActivity.getString(iTitle), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper, so the transfer is queued before
        // the caller starts waiting.
        app.idle();
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Copies the shadow's list, so each caller works on the notifications as they stood at
        // that moment.
        return new ArrayList<>(shadowOf(nm).getAllNotifications());
    }

    /** Title and text of the notifications shown, the transfers' own (ongoing) marked with "*". */
    static String shown() {
        // Waits and assertions compare against this text, so an exact equals also checks how many
        // notifications are shown.
        StringBuilder b = new StringBuilder();
        for (Notification n : notifications()) {
            // A non-null bigContentView is taken as the mark of a transfer still in progress; for
            // example, a queued single reads "*Early Light: <queued text>". A line without "*" is
            // a finished result.
            b.append(n.bigContentView != null ? "*" : "").append(n.extras.getString(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\n");
        }
        return b.toString();
    }

    /** Volley's network threads alive now: each request queue started and never stopped keeps four. */
    static long dispatchers() {
        // Filters every live thread in the JVM by class, so dispatchers from any request queue are
        // counted, not only the app's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Holds the app's AsyncTask queue until the returned gate opens: tasks queued meanwhile wait. */
    static CountDownLatch holdTasks() {
        // A one-count latch: a single countDown releases the blocking task.
        CountDownLatch gate = new CountDownLatch(1);
        // execute() uses AsyncTask's serial executor, so this task holds the queue until the gate
        // opens, and tasks queued after it wait their turn.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // An interrupt also ends the wait, which frees the queue as if the gate had
                    // opened.
                    gate.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        return gate;
    }

    /** An empty task queued behind the others: once it has finished, every task before it has run. */
    static AsyncTask<Void, Void, Void> queueLastTask() {
        // Tasks on the serial executor run one at a time in the order they were queued, so when
        // this task reaches FINISHED, every task queued before it has finished too.
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();
    }

    /** The user answers the write permission request that the first download made. */
    void answerPermission(boolean bGrant) {
        // The permission request is made asynchronously after the download is confirmed, so the
        // test polls for it before reading it.
        app.waitFor(() -> shadowOf(app.mActivity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.mActivity).getLastRequestedPermission().requestedPermissions[0]);
        if (bGrant) {
            // The shadow grants the permission before the result arrives, so a later permission
            // check by the app agrees with the answer it receives.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Reuses the request code from the app's own request, so the activity matches this answer
        // to the request it made.
        app.mActivity.onRequestPermissionsResult(shadowOf(app.mActivity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{bGrant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        app.idle();
    }

    @Test
    public void downloadsASingleAnAlbumAndAPlaylistAfterTheWritePermission() {
        // setUp left the permission refused, so this first download asks for it again and stays
        // queued until it is answered.
        download("downloadSingle", 101, R.string.szDownloadTitle);
        // Queued until the user answers the permission request.
        app.waitFor(() -> shown().contains("*Early Light: " + app.mActivity.getString(R.string.szTransfertQueued)));
        // The queued transfer's notification cannot be cleared by the user while it waits.
        assertTrue((notifications().get(0).flags & Notification.FLAG_NO_CLEAR) != 0);
        answerPermission(true);
        // An exact match: only one notification remains, and it is no longer marked as ongoing.
        app.waitFor(() -> shown().equals("Early Light: " + app.mActivity.getString(R.string.szDownloadOk) + "\n"));
        assertTrue(new File(mMusic, "Single/Early Light.mp3").length() > 44);

        // The permission is already granted, so the album and the playlist start without a second
        // request.
        download("downloadAlbum", 2, R.string.szDownloadAlbum);
        download("downloadPlaylist", 1, R.string.szDownloadPlaylist);
        // Three lines (single, album, playlist) and no "*" means both new transfers have ended.
        app.waitFor(() -> shown().split("\n").length == 3 && !shown().contains("*"));
        assertTrue(shown().contains("Stone Roads: " + app.mActivity.getString(R.string.szDownloadOk)));
        assertTrue(shown().contains("Evening: " + app.mActivity.getString(R.string.szDownloadOk)));
        // Album tracks are stored under Album/<album name>/ with a three-digit track number
        // prefix; playlist tracks follow the same pattern under Playlist/<playlist name>/.
        assertTrue(new File(mMusic, "Album/Stone Roads/002 - Long Haul.mp3").length() > 44);
        assertTrue(new File(mMusic, "Playlist/Evening/003 - Allegro.mp3").length() > 44);
    }

    @Test
    public void refusesASecondRequestAndCancelsFromTheNotification() throws Exception {
        download("downloadAlbum", 1, R.string.szDownloadAlbum);
        // The same album is asked for again while the first request is still queued; it is refused
        // with a toast and leaves a single notification.
        download("downloadAlbum", 1, R.string.szDownloadAlbum);
        app.waitFor(() -> app.mActivity.getString(R.string.szErrorMusicAlreadyTransfering).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("*Blue Morning: " + app.mActivity.getString(R.string.szTransfertQueued) + "\n", shown());

        // Swiping the notification away (or its Stop button) ends the transfer.
        notifications().get(0).deleteIntent.send();
        app.waitFor(() -> shown().isEmpty());
        // The permission request made before the cancel is still pending; it is denied here.
        // Advancing the clock lets any delayed work run before checking that nothing came back and
        // no album folder was made.
        answerPermission(false);
        app.advance(2000);
        assertTrue(shown().isEmpty());
        assertFalse(new File(mMusic, "Album/Blue Morning").exists());

        // Stop while the transfer still waits behind another task (as behind a slow cover): no file.
        CountDownLatch gate = holdTasks();
        download("downloadAlbum", 1, R.string.szDownloadAlbum);
        answerPermission(true);
        // The transfer has started and shows its progress, but it is still stuck behind the
        // blocked task.
        app.waitFor(() -> shown().contains("*Blue Morning: " + app.mActivity.getString(R.string.szTransfertTransfert) + " 1/3 - 0%"));
        notifications().get(0).deleteIntent.send();
        app.waitFor(() -> shown().isEmpty());
        // Releases the queue only after the stop. The stopped transfer's task then runs, and the
        // last task below marks when it has done so.
        gate.countDown();
        AsyncTask<Void, Void, Void> last = queueLastTask();
        app.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        // list() returns null for a missing folder, so this passes only if the album folder exists
        // and holds no file.
        assertArrayEquals(new String[0], new File(mMusic, "Album/Blue Morning").list());
    }

    @Test
    public void downloadsIntoTheFolderPickedInTheSettings() {
        // The device's storage, where the user picks the folder Songs.
        FolderProvider.install(Environment.getExternalStorageDirectory());
        // The folder that the picked tree will point to must already exist on the device's
        // storage.
        new File(Environment.getExternalStorageDirectory(), "Songs").mkdirs();
        // First the picker is cancelled: the switch stays on with no folder, the public Music folder is used.
        app.drawer(R.id.nav_settings);
        // Advancing the clock lets the settings page finish opening before its switch is looked
        // up.
        app.advance(1000);
        ((Switch) app.mActivity.findViewById(R.id.bInDirectory)).setChecked(true);
        // Answers the folder picker that turning the switch on started, with RESULT_CANCELED and
        // no data.
        shadowOf(app.mActivity).receiveResult(shadowOf(app.mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Leaving the settings page returns to the HomeCast page, which the next download call
        // reaches.
        app.back();
        app.advance(1000);
        download("downloadAlbum", 1, R.string.szDownloadAlbum);
        answerPermission(true);
        // With no folder picked, the download goes to the public Music folder.
        app.waitFor(() -> shown().equals("Blue Morning: " + app.mActivity.getString(R.string.szDownloadOk) + "\n"));
        assertTrue(new File(mMusic, "Album/Blue Morning/003 - Bus Stop Blues.mp3").length() > 44);

        app.drawer(R.id.nav_settings);
        app.advance(1000);
        // The cancelled pick left the switch on.
        assertTrue(((Switch) app.mActivity.findViewById(R.id.bInDirectory)).isChecked());
        ((Switch) app.mActivity.findViewById(R.id.bInDirectory)).setChecked(false);
        ((Switch) app.mActivity.findViewById(R.id.bInDirectory)).setChecked(true);
        // Switching off and on again starts a fresh picker, which this test reads.
        ShadowActivity.IntentForResult pick = shadowOf(app.mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Returns a tree URI for Songs on the primary storage, with read and write grants, as a
        // real picker would. FolderProvider, installed on the storage root, serves it.
        shadowOf(app.mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ASongs"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        app.back();
        app.advance(1000);

        // The permission was granted earlier in this test, so no new request follows.
        download("downloadAlbum", 2, R.string.szDownloadAlbum);
        app.waitFor(() -> shown().contains("Stone Roads: " + app.mActivity.getString(R.string.szDownloadOk) + "\n"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Songs/Album/Stone Roads/002 - Long Haul.mp3").length() > 44);
        // Nothing is written to the public Music folder once a folder has been picked.
        assertFalse(new File(mMusic, "Album/Stone Roads").exists());
    }
}
