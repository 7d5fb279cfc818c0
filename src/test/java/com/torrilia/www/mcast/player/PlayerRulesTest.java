/*
 * Plays the queue of playlist 1 from its first song before each test, then checks how the player
 * service moves through that three-song queue: in order, at both ends, with repeat, past a stream
 * that cannot be opened, on seek, pause and stop, and when the queue is edited while it plays.
 * setUp fakes every stream's media info, registers the test on the default EventBus and keeps the
 * bound service in a field for the tests to drive. State events collect in mEvents and subscriber
 * failures in mErrors, and tests clear mEvents just before the step whose events they check.
 * endSong moves the Robolectric clock past the end of whatever song is current.
 */
package com.torrilia.www.mcast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.MediaEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules the player service keeps: queue order, next and previous at the ends, repeat, seek,
 * and a queue edited while it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    AppHarness app;
    MediaPlayerService service;
    /**
     * Event codes in the order they were posted, minus the filtered ones; checked as whole lists,
     * so an extra or missing event fails the test.
     */
    final List<Integer> mEvents = new ArrayList<>();
    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber throws, so anything that fails
     * inside a subscriber during a test lands here.
     */
    final List<Throwable> mErrors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the app starts, so the first song can already be prepared: every stream is
        // PlayerJobsTest.DURATION long and ready 100 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(PlayerJobsTest.DURATION, 100));
        app = AppHarness.start();
        // Registered before the queue starts, so events of the first song are collected too.
        EventBus.getDefault().register(this);
        // Index 0 is where play starts; the tests below treat index 2 as the last song.
        app.call("mediaPlayQueue", PlayerJobsTest.queue("playlist", 1), 0);
        app.waitFor(() -> Player.mMusicService.isPlaying());
        service = Player.mMusicService;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        app.stop();
    }

    @Subscribe
    public void onEvent(MediaEvent event) {
        // The state events: not the posters (1), progress (5) or monitor (23) ones.
        if (event.miEvent != 1 && event.miEvent != 5 && event.miEvent != 23) mEvents.add(event.miEvent);
    }

    @Subscribe
    public void onEvent(SubscriberExceptionEvent event) {
        mErrors.add(event.throwable);
    }

    /** Plays the current song to its end. */
    void endSong() {
        // Adds 200 ms past the time left so completion surely fires; at position 5000 the clock
        // moves DURATION - 5000 + 200.
        app.advance(PlayerJobsTest.DURATION - service.getPosition() + 200);
    }

    String song() {
        return service.getSongName();
    }

    @Test
    public void songsPlayInQueueOrder_andStopAfterTheLast() throws Exception {
        // The same queue setUp played, read back to compare song names.
        JSONArray queue = new JSONObject(PlayerJobsTest.queue("playlist", 1)).getJSONArray("queue");
        assertEquals(queue.getJSONObject(0).getString("szName"), song());

        endSong();
        assertEquals(1, service.getCurrentIndex());
        assertEquals(queue.getJSONObject(1).getString("szName"), song());
        app.waitFor(service::isPlaying);
        endSong();
        assertEquals(2, service.getCurrentIndex());
        app.waitFor(service::isPlaying);

        mEvents.clear();
        // Without repeat, ending the last song stops the player but keeps its index, with event 6
        // as the only state event.
        endSong();
        assertFalse(service.isStarted());
        assertEquals(2, service.getCurrentIndex());
        assertEquals(List.of(6), mEvents);
    }

    @Test
    public void nextAndPreviousStopAtTheEnds_withoutRepeat() {
        // At the first song, prev keeps index 0 and playback goes on.
        service.prev(true);
        assertEquals(0, service.getCurrentIndex());
        app.waitFor(service::isPlaying);

        service.playQueue(2);
        app.waitFor(service::isPlaying);
        mEvents.clear();
        // At the last song, next neither moves, stops nor posts a state event.
        service.next(true);
        assertEquals(2, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(List.of(), mEvents);
    }

    @Test
    public void repeatWrapsBothWays_andAfterTheLastSong() {
        // In repeat mode 1, prev from index 0 wraps to 2 and next from 2 wraps to 0.
        service.setRepeat(1);
        service.prev(true);
        assertEquals(2, service.getCurrentIndex());
        service.next(true);
        assertEquals(0, service.getCurrentIndex());

        service.playQueue(2);
        app.waitFor(service::isPlaying);
        // Under repeat, the end of the last song starts index 0 again.
        endSong();
        assertEquals(0, service.getCurrentIndex());
        app.waitFor(service::isPlaying);
    }

    @Test
    public void unplayableStreamStopsWithAnError() {
        // The stream song/301.mp3 gets no media info, so the shadow player has nothing to play for
        // it; the asserts show it sits at index 2.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> ds.equals(DataSource.toDataSource(PlayerJobsTest.APP + "song/301.mp3")) ? null
                : new ShadowMediaPlayer.MediaInfo(PlayerJobsTest.DURATION, 100));
        mEvents.clear();
        service.next(true);
        service.next(true);
        app.idle();
        assertEquals(2, service.getCurrentIndex());
        assertFalse(service.isStarted());
        // Exactly two state events, 3 then 100, and the player is left not started.
        assertEquals(List.of(3, 100), mEvents);

        // From the failed song, prev still works and plays index 1.
        service.prev(true);
        app.waitFor(service::isPlaying);
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void seekStaysWithinTheSong() {
        // seek returns the position it applied, clamped to 0..DURATION.
        assertEquals(PlayerJobsTest.DURATION, service.seek(PlayerJobsTest.DURATION + 5000));
        assertEquals(0, service.seek(-300));
        assertEquals(120000, service.seek(120000));
        app.idle();
        assertEquals(120000, service.getPosition(), 100);

        // Seeking a new song before the clock moves, while it still waits out its 100 ms
        // preparation, gives 0.
        service.playQueue(1);
        assertEquals(0, service.seek(1000));
    }

    @Test
    public void pauseResumesWhereItStopped_stopKeepsTheSong() {
        app.advance(5000);
        service.pause();
        int iPosition = service.getPosition();
        app.advance(5000);
        assertEquals(iPosition, service.getPosition());
        // toogle returns true when it resumes from pause, and play restarts within a second of
        // where it paused.
        assertTrue(service.toogle());
        app.waitFor(service::isPlaying);
        assertEquals(iPosition, service.getPosition(), 1000);

        // stop ends playback but keeps index 0, so play resumes the same song.
        service.stop();
        assertFalse(service.isStarted());
        assertEquals(0, service.getCurrentIndex());
        service.play();
        app.waitFor(service::isPlaying);
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void editedQueueKeepsThePlayingSong() throws Exception {
        JSONArray queue = new JSONObject(PlayerJobsTest.queue("playlist", 1)).getJSONArray("queue");
        // Gives each song a uuid, u0 to u2, so a song can be followed after the order changes.
        for (int i = 0; i < queue.length(); ++i) queue.getJSONObject(i).put("uuid", "u" + i);
        // Hands the service a queue named "Evening" as JSON text through its handler, with what 2
        // and arg1 1; the asserts below show that u1, the song at index 1, is the one that plays.
        service.getHandler().obtainMessage(2, 1, 0, new JSONObject().put("name", "Evening").put("queue", queue).toString()).sendToTarget();
        app.waitFor(service::isPlaying);
        app.advance(3000);
        int iPosition = service.getPosition();

        JSONArray moved = new JSONArray().put(queue.get(1)).put(queue.get(0)).put(queue.get(2));
        // Same name, new order: the playing song u1 is found again at index 0 and is neither
        // restarted nor rewound.
        Player.getSingleton().updateQueue("Evening", List.of(moved.getJSONObject(0), moved.getJSONObject(1), moved.getJSONObject(2)));
        assertEquals(0, service.getCurrentIndex());
        assertEquals("u1", service.getCurrentSong().getString("uuid"));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= iPosition);

        mEvents.clear();
        // Malformed JSON through the same message keeps the current song and posts no state event.
        service.getHandler().obtainMessage(2, 0, 0, "{not json").sendToTarget();
        app.idle();
        assertEquals("u1", service.getCurrentSong().getString("uuid"));
        assertEquals(List.of(), mEvents);
    }

    @Test
    public void queueEditedWithNoSongLeftOrNoServiceBound() {
        // The queue is emptied while a song plays, then the page comes back: no song to tell of.
        Player.getSingleton().updateQueue("playlist", List.of());
        Player.getSingleton().reEnter();
        app.idle();
        // Nothing thrown by any subscriber while the empty queue is handled.
        assertEquals(List.of(), mErrors);

        // The service goes away: a queue edited afterwards is kept by the page alone.
        for (ServiceConnection c : shadowOf(app.mActivity.getApplication()).getBoundServiceConnections()) {
            // Disconnecting the player's own binder clears Player.mMusicService, as the next
            // assert checks.
            if (c instanceof Player.ServiceBinder) c.onServiceDisconnected(null);
        }
        assertNull(Player.mMusicService);
        // With no service, this call must return without throwing for the test to pass.
        Player.getSingleton().updateQueue("playlist", List.of());
    }
}
