/*
 * Checks MusicDownloadManager against a local HomeCastServer stub: where each title is written
 * under the public Music folder and how it is named, that transfers run one at a time, that a
 * failing title does not stop the rest, that ending the service stops a transfer, and that a
 * restarted service takes new work. Downloads are requested the way the app asks for them: a
 * MSG_START_DOWNLOAD DownloadEvent is posted on the default EventBus with the transfer's infos and
 * its queue of titles. The tests then poll with waitFor until the lines reported by
 * DownloadJobsTest.shown() match. setUp resets the harness and starts the server and the service
 * before each test. tearDown stops only the server.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.stubs.HomeCastServer;
import com.torrilia.testing.AppHarness;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Rules of MusicDownloadManager: where files go and how they are named, one transfer at a time. */
@RunWith(RobolectricTestRunner.class)
public class MusicDownloadRulesTest {
    HomeCastServer mServer;
    String mszRoot;
    ServiceController<MusicDownloadManager> mService;

    @Before
    public void setUp() {
        AppHarness.reset();
        mServer = HomeCastServer.start(AppHarness.PORT);
        // Every title URL is built under this app root on the stub server, with a fixed HomeCast
        // UUID.
        mszRoot = mServer.getBaseUrl() + "/app/3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10/";
        // The service is created and started before each test, so it is running when downloads are
        // posted.
        mService = Robolectric.buildService(MusicDownloadManager.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Polls at most 500 times, 20 ms apart, about ten seconds, idling the main looper between
     * checks so work posted to the main thread runs. The final assert makes a timeout fail.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    JSONObject title(int iSong, String szName) throws Exception {
        // One queue entry: the displayed name and a download URL. For example, iSong 101 gives
        // <root>song/101.mp3?download=1.
        return new JSONObject().put("szName", szName).put("szUrlDownload", mszRoot + "song/" + iSong + ".mp3?download=1");
    }

    void download(String szType, int iId, String szName, JSONObject... titles) throws Exception {
        // The type picks the top folder (single, album and playlist give Single, Album and
        // Playlist), and szName names the album or playlist folder. Duration and an empty poster
        // URL fill out the infos.
        JSONObject infos = new JSONObject().put("type", szType).put("id", iId).put("iDuration", 10).put("szName", szName).put("szUrlPoster", "");
        EventBus.getDefault().post(new DownloadEvent(MusicDownloadManager.MSG_START_DOWNLOAD, new JSONObject().put("infos", infos).put("queue", new JSONArray(titles)).toString(), mszRoot));
    }

    @Test
    public void filesAreNamedByTypeNumberAndCleanedName() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A single goes straight into Music/Single with no number prefix, and the slash in its
        // name becomes a hyphen.
        download("single", 101, "Early Light", title(101, "Early/Light"));
        // The missing middle title (302) fails alone: the titles after it still come.
        download("album", 9, "AC/DC Live", title(101, "100% Pure"), title(302, "Lost"), title(102, "Back\\Home"));
        download("playlist", 1, "Evening", title(201, "Gravel"));
        // Waits until three lines are shown and none of them holds "*".
        waitFor(() -> DownloadJobsTest.shown().split("\n").length == 3 && !DownloadJobsTest.shown().contains("*"));

        assertTrue(new File(music, "Single/Early-Light.mp3").length() > 44);
        // Album titles are numbered by queue position from 1, padded to three digits. The slash in
        // the album name and the backslash in a title become hyphens, while "%" stays.
        assertTrue(new File(music, "Album/AC-DC Live/001 - 100% Pure.mp3").length() > 44);
        // The failed title leaves no file behind, and the number 002 is skipped rather than
        // reused.
        assertFalse(new File(music, "Album/AC-DC Live/002 - Lost.mp3").exists());
        assertTrue(new File(music, "Album/AC-DC Live/003 - Back-Home.mp3").length() > 44);
        // Playlist titles follow the album scheme inside a folder named after the playlist.
        assertTrue(new File(music, "Playlist/Evening/001 - Gravel.mp3").length() > 44);
    }

    @Test
    public void transfersRunOneAtATime() throws Exception {
        // Counts dispatcher threads before the transfers, so the end check shows the second
        // transfer added no thread.
        long lThreads = DownloadJobsTest.dispatchers();
        download("album", 1, "Blue Morning", title(101, "Early Light"), title(102, "Coffee Steam"));
        download("single", 201, "Gravel", title(201, "Gravel"));

        MusicDownloadManager mdm = MusicDownloadManager.getSingleton();
        // Right after posting, the first transfer has moved to state 1 while the second is still
        // in state 0, so only the head of mqTransfert has started.
        assertEquals(1, mdm.mqTransfert.get(0).miState);
        assertEquals(0, mdm.mqTransfert.get(1).miState);
        String szOk = mdm.getString(R.string.szDownloadOk);
        // Each finished transfer shows a line with its name, ": " and the szDownloadOk text.
        waitFor(() -> DownloadJobsTest.shown().contains("Blue Morning: " + szOk) && DownloadJobsTest.shown().contains("Gravel: " + szOk));
        // The progress queries of both transfers go through the service's one queue.
        assertTrue(DownloadJobsTest.dispatchers() <= lThreads);
    }

    @Test
    public void aTitleWithNoLinkFailsAloneAndTheQueueMovesOn() throws Exception {
        // The app's singleton, as MainActivity makes it: it hears the title's error.
        ApplicationSingleton.mInstance = new MyApplication();
        // The middle title has no szUrlDownload. It is expected to fail alone while the album
        // still reports success.
        download("album", 1, "Blue Morning", title(101, "Early Light"), new JSONObject().put("szName", "No Link"), title(102, "Coffee Steam"));
        download("single", 201, "Gravel", title(201, "Gravel"));
        String szOk = MusicDownloadManager.getSingleton().getString(R.string.szDownloadOk);
        waitFor(() -> DownloadJobsTest.shown().contains("Blue Morning: " + szOk) && DownloadJobsTest.shown().contains("Gravel: " + szOk));
        // Numbering keeps the queue position, so the third title is 003 even though the second
        // produced nothing.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Album/Blue Morning/003 - Coffee Steam.mp3").length() > 44);
    }

    @Test
    public void endingTheServiceStopsEveryTitleOfATransfer() throws Exception {
        // The album's first title waits behind another task while the service ends.
        CountDownLatch gate = DownloadJobsTest.holdTasks();
        download("album", 1, "Blue Morning", title(101, "Early Light"), title(102, "Coffee Steam"), title(103, "Bus Stop Blues"));
        // onEnd runs while the album's first title is still held, so none of the three titles may
        // write a file afterwards.
        MusicDownloadManager.getSingleton().onEnd();
        gate.countDown();
        // Waiting for the queue's last task to finish makes sure every queued title had its turn
        // before the folder is read.
        AsyncTask<Void, Void, Void> last = DownloadJobsTest.queueLastTask();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        // The folder must exist and be empty: File.list returns null for a missing folder, which
        // would fail the comparison.
        assertArrayEquals(new String[0], new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Album/Blue Morning").list());
    }

    @Test
    public void aServiceStartedAgainTakesTheDownloads() throws Exception {
        // Destroys the service from setUp before a second one is built, so getSingleton must now
        // return the new instance.
        mService.destroy();
        MusicDownloadManager again = Robolectric.buildService(MusicDownloadManager.class).create().startCommand(0, 1).get();
        assertSame(again, MusicDownloadManager.getSingleton());
        download("single", 201, "Gravel", title(201, "Gravel"));
        // Uses equals, not contains: the new service's output must be exactly this one line.
        waitFor(() -> DownloadJobsTest.shown().equals("Gravel: " + again.getString(R.string.szDownloadOk) + "\n"));
    }
}
