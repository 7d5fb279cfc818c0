/*
 * Checks CastChromeCast on its own against a HomeCastReceiver, without the full app. setUp builds
 * a bare activity, an ApplicationSingleton and a Pager, then starts a receiver and a new backend.
 * Time moves only through idle, which runs the paused main looper. cast() sends a song array and
 * answers the receiver picker, and sent() reads back what the receiver was sent, so most tests
 * cast first and then compare the backend's view with the receiver's log and status.
 */
package com.torrilia.www.mcast.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.stubs.HomeCastReceiver;
import com.torrilia.testing.AppHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred2.Promise;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Rules of the Chromecast backend against the receiver stand-in: acks by query uuid, paging of the
 * receiver's queue, the status lock, the query timeout, next/previous bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRulesTest {
    CastChromeCast mCast;
    HomeCastReceiver mReceiver;

    @Before
    public void setUp() {
        // Clears the harness's shared state first, since this test builds its own activity and
        // singletons instead of starting the app.
        AppHarness.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationSingleton.mInstance = new ApplicationSingleton();
        ApplicationSingleton.mInstance.initialize(activity);
        // Points a new Pager at the local test server's salon app on port 18080.
        new Pager(activity).setRootUrl("http://127.0.0.1:18080/app/salon/");
        mReceiver = HomeCastReceiver.start("Living room");
        mCast = new CastChromeCast();
        // Runs what the construction posted, so the receiver can be found before a test casts.
        idle(0);
    }

    @After
    public void tearDown() {
        // CAST_TIMEOUT is static, so a test that lowers it would change every later test. This
        // resets it to 60000.
        CastChromeCast.CAST_TIMEOUT = 60000;
        mReceiver.stop();
    }

    void idle(long iMs) {
        // idleFor moves the main looper's clock forward by iMs and runs the tasks that come due; 0
        // runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMs));
    }

    static JSONArray songs(int iCount) throws Exception {
        JSONArray songs = new JSONArray();
        for (int i = 0; i < iCount; i++) {
            // Each song has id i, name "Song i" and iDuration 60.
            songs.put(new JSONObject().put("id", i).put("szName", "Song " + i).put("iDuration", 60));
        }
        return songs;
    }

    /** Casts the songs from iPos; the user picks the receiver. */
    Promise cast(JSONArray songs, int iPos) {
        // castArray opens the picker. The first idle shows it, the click picks the first receiver,
        // and the second idle lets the join run. The returned promise can still be pending.
        Promise promise = mCast.castArray(songs, iPos);
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        return promise;
    }

    List<Integer> sent(String szCommand, String szField) {
        List<Integer> values = new ArrayList<>();
        for (JSONObject message : mReceiver.mReceived) {
            // Collects one int from each matching message's data, in the order the receiver got
            // them.
            if (message.optString("szCommand").equals(szCommand)) {
                values.add(message.optJSONObject("data").optInt(szField));
            }
        }
        return values;
    }

    @Test
    public void acks_settleOnlyTheQueryOfTheirUuid_newerQueryReplacesOlder() throws Exception {
        cast(songs(3), 0);
        List<Object> results = new ArrayList<>();
        // A second volume query replaces the first. The older one is rejected at once with false,
        // before any ack arrives, which the results list shows.
        Promise older = mCast.sendMessageQuery(60000, "volume", new JSONObject().put("volume", 10)).fail(results::add);
        Promise newer = mCast.sendMessageQuery(60000, "volume", new JSONObject().put("volume", 20)).done(results::add);
        assertEquals(List.of(false), results);

        // An ack whose uuid matches no query settles nothing. The receiver's own ack arrives on
        // the next idle and resolves the newer query with a JSON string carrying szQueryUuid.
        mCast.onReceiveMessage("{\"szCommand\":\"ack-query\",\"data\":{\"szQueryUuid\":\"unknown\"}}");
        assertTrue(newer.isPending());
        idle(0);
        assertTrue(newer.isResolved());
        assertTrue(new JSONObject((String) results.get(1)).has("szQueryUuid"));
        assertEquals(20, mReceiver.getStatus().getInt("volume"));
    }

    @Test
    public void joining_pagesThroughTheReceiverQueue() throws Exception {
        // 250 songs are fetched from the receiver in pages of 100, starting at 0, 100 and 200, and
        // the whole queue plus the start index 7 end up on the backend.
        cast(songs(250), 7);

        assertEquals(List.of(0, 100, 200), sent("query-queue", "iStart"));
        assertEquals(250, mCast.getQueueSize());
        assertEquals("Song 249", mCast.getQueueSongAt(249).getString("szName"));
        assertEquals(7, mCast.getSongIndex());
    }

    @Test
    public void status_ignoredWhileALocalChangeAwaitsItsAck() throws Exception {
        cast(songs(3), 0);
        idle(1000);
        assertTrue(mCast.isPlaying());

        // While the pause waits for its ack, status and timeupdate-player messages are ignored:
        // the backend stays paused at index 0. After the ack lands on the next idle, a status with
        // state 4 counts as playing again.
        mCast.pause();
        mCast.onReceiveMessage("{\"szCommand\":\"status\",\"data\":{\"pos\":0,\"state\":4}}");
        mCast.onReceiveMessage("{\"szCommand\":\"timeupdate-player\",\"data\":{\"pos\":1,\"state\":4}}");
        assertTrue(mCast.isPaused());
        assertEquals(0, mCast.getSongIndex());

        idle(0);
        assertTrue(mCast.isPaused());
        mCast.onReceiveMessage("{\"szCommand\":\"status\",\"data\":{\"pos\":0,\"state\":4}}");
        assertTrue(mCast.isPlaying());
    }

    @Test
    public void queryWithoutAck_timesOut_rejects_releasesTheLock() throws Exception {
        cast(songs(3), 0);
        // A 200 ms timeout and a disconnected receiver mean no ack ever comes.
        CastChromeCast.CAST_TIMEOUT = 200;
        mReceiver.disconnect(false);
        List<Object> failed = new ArrayList<>();

        mCast.pause();
        mCast.castArray(songs(2), 0).fail(failed::add);
        mCast.playQueue(1).fail(failed::add);
        idle(0);
        // The rejections arrive without any looper idle, so the test waits on real time, for up to
        // 5 s. The extra 300 ms gives the lock time to clear after the second rejection.
        long iEnd = System.currentTimeMillis() + 5000;
        while (failed.size() < 2 && System.currentTimeMillis() < iEnd) {
            Thread.sleep(20);
        }
        Thread.sleep(300);

        assertEquals(2, failed.size());
        assertFalse(mCast.mbLockStatus);
    }

    @Test
    public void seekBeforeAnyStatus_leavesStatusOpen() throws Exception {
        // A seek before anything is cast returns false and must not hold the status lock; the
        // later status with pos 2 is still applied.
        assertFalse(mCast.seek(1000));
        cast(songs(3), 0);
        mCast.onReceiveMessage("{\"szCommand\":\"status\",\"data\":{\"pos\":2,\"state\":4}}");
        assertEquals(2, mCast.getSongIndex());
    }

    @Test
    public void nextWrapsToTheFirstSong_previousStopsAtTheFirst() throws Exception {
        // Starting at the last of 3 songs, next wraps to 0 and previous at 0 stays at 0. Previous
        // still sends play-queue with pos 0, which is why the log reads 0, 0, 1.
        cast(songs(3), 2);

        mCast.next();
        idle(0);
        assertEquals(0, mCast.getSongIndex());
        mCast.prev();
        idle(0);
        assertEquals(0, mCast.getSongIndex());
        mCast.next();
        idle(0);

        assertEquals(List.of(0, 0, 1), sent("play-queue", "pos"));
        assertEquals(1, mReceiver.getStatus().getInt("pos"));
    }
}
