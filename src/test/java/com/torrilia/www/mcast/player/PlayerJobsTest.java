/*
 * Runs the app through AppHarness and checks local playback jobs: a page's queue, the bottom
 * sheet's buttons and queue list, the notification and media buttons, and the back key. play()
 * fetches the "Evening" playlist from the harness server, hands it to mediaPlayQueue and waits
 * until MediaPlayerService plays, and the tests then act on the Player singleton's views. Helpers
 * read the bottom sheet state and the notification posted under id 1. send() first checks that a
 * notification intent targets MediaPlayerService. Because each test starts a fresh app, setUp
 * fixes the media length before the app starts and tearDown stops it.
 */
package com.torrilia.www.mcast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout;
import com.torrilia.testing.AppHarness;
import com.torrilia.testing.Browser;
import com.torrilia.www.mcast.AliveService;
import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.playlist.Playlist;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's jobs, each through the running app: a page plays a queue, the sheet's buttons,
 * the queue list, the notification and media buttons, the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Base URL of the salon app on the harness server's port, used both for queries and to reload
     * the page.
     */
    static final String APP = "http://127.0.0.1:" + AppHarness.PORT + "/app/" + AppHarness.SALON + "/";
    /** Every stream lasts 200 s and is ready 100 ms after prepareAsync: the host's part. */
    static final int DURATION = 200000;

    AppHarness app;

    @Before
    public void setUp() {
        // Set before start so the app's players see it. The 200000 ms length is why the total time
        // reads "03:20".
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The queue a HomeCast page hands to mediaPlayQueue: {"name", "queue"} from its server. */
    static String queue(String szType, int id) throws Exception {
        // Queries the server for one album or playlist. The queue is kept as returned and paired
        // with the name from infos.szName, and the result is returned as the JSON string
        // mediaPlayQueue takes.
        try (InputStream in = new URL(APP + "ajax_query?command=load-album-playlist&sztype=" + szType + "&id=" + id).openStream()) {
            JSONObject result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new JSONObject().put("name", result.getJSONObject("infos").getString("szName"))
                    .put("queue", result.getJSONArray("queue")).toString();
        }
    }

    /** The page plays the "Evening" playlist (3 songs) from song iStart; waits until it plays. */
    MediaPlayerService play(int iStart) throws Exception {
        // The second argument is the start index within the queue.
        app.call("mediaPlayQueue", queue("playlist", 1), iStart);
        app.waitFor(() -> Player.mMusicService.isPlaying());
        return Player.mMusicService;
    }

    View view(int id) {
        return Player.getSingleton().getView().findViewById(id);
    }

    void tap(int id) {
        // performClick returns true only when a listener ran; together with the enabled check, a
        // silent no-op fails the test.
        View v = view(id);
        assertTrue(v.isEnabled());
        assertTrue(v.performClick());
        app.idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int sheetState() {
        // mBehaviour is the sheet's BottomSheetBehavior, so the result is one of its STATE_
        // constants.
        return Player.getSingleton().mPlayerView.mBehaviour.getState();
    }

    /** A tap on a notification button: the system starts the service with its intent. */
    void send(PendingIntent intent) throws Exception {
        // Checks the intent targets MediaPlayerService before sending it. Two idles let the
        // started service handle it.
        assertEquals(MediaPlayerService.class.getName(), shadowOf(intent).getSavedIntent().getComponent().getClassName());
        intent.send();
        app.idle();
        app.idle();
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The player notification uses id 1; this returns null when none is posted.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void pagePlaysQueue_sheetShows_notificationShows() throws Exception {
        // The sheet stays hidden until something plays, then collapses to the mini player.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());

        MediaPlayerService service = play(1);

        assertEquals(1, service.getCurrentIndex());
        assertEquals("Evening", service.getCurrentQueueName());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals(service.getSongName(), text(R.id.textMainSongName));
        // The queue size shows one-based: index 1 of 3 reads "2/3".
        assertEquals("2/3", text(R.id.queue_size));

        Notification n = notification();
        assertEquals("mcast_notification_play3", n.getChannelId());
        // While playing, the notification is ongoing and is the one the service put in the
        // foreground.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(n, shadowOf(service).getLastForegroundNotification());

        // 3000 ms of play reads "00:03", and the 200 s length reads "03:20".
        app.advance(3000);
        assertEquals("00:03", text(R.id.player_song_current_progress));
        assertEquals("03:20", text(R.id.player_song_total_time));
    }

    /** The song events a page got (its *-song DOM events), from script iFrom on. */
    static List<String> songEvents(Browser page, int iFrom) {
        List<String> events = new ArrayList<>();
        for (String szScript : page.getScripts().subList(iFrom, page.getScripts().size())) {
            // Captures the event name in CustomEvent("...-song"; only the first match in each
            // script counts.
            Matcher m = Pattern.compile("CustomEvent\\(\"([a-z]+-song)\"").matcher(szScript);
            if (m.find()) events.add(m.group(1));
        }
        return events;
    }

    @Test
    public void songEventsReachThePage_areReplayedToANewPage_drawerShowsCover() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        Browser page = app.browser();
        int iFrom = page.getScripts().size();

        MediaPlayerService service = play(0);
        tap(R.id.btnPlayPause);
        tap(R.id.btnPlayPause);
        app.waitFor(service::isPlaying);
        // A pause and resume, added to the start, give the page four events in this order.
        assertEquals(List.of("start-song", "playing-song", "pause-song", "playing-song"), songEvents(page, iFrom));

        // Reloading the app URL replaces the browser. The wait holds until the new page has also
        // been sent playing-song, so the state is replayed to it.
        app.call("load", APP, true);
        app.waitFor(() -> app.browser() != page && songEvents(app.browser(), 0).contains("playing-song"));

        ImageView cover = ((NavigationView) app.mActivity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.poster);
        // The drawer header's cover must be the very bitmap the service holds, not a copy.
        app.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() == service.getSongPoster());

        iFrom = app.browser().getScripts().size();
        // Closing the mini player tells the page end-song.
        tap(R.id.btn_close_mini);
        assertEquals(List.of("end-song"), songEvents(app.browser(), iFrom));
    }

    @Test
    public void miniAndFullButtons_playPauseNextPrevious() throws Exception {
        MediaPlayerService service = play(0);

        // Pausing is immediate, but resuming waits for the player, hence waitFor.
        tap(R.id.btnPlayPause);
        assertTrue(service.isPaused());
        tap(R.id.btnPlayPause);
        app.waitFor(service::isPlaying);

        tap(R.id.playpausefloating);
        assertTrue(service.isPaused());
        tap(R.id.playpausefloating);
        app.waitFor(service::isPlaying);

        // Both button sets move through the queue: mini next 0→1, full next 1→2, mini previous
        // 2→1, full previous 1→0.
        tap(R.id.btnNext);
        assertEquals(1, service.getCurrentIndex());
        tap(R.id.next);
        assertEquals(2, service.getCurrentIndex());
        tap(R.id.btnPrev);
        assertEquals(1, service.getCurrentIndex());
        tap(R.id.previous);
        assertEquals(0, service.getCurrentIndex());
        app.waitFor(service::isPlaying);
        assertEquals(service.getSongName(), text(R.id.textSongName));
    }

    @Test
    public void seekSlider_repeat() throws Exception {
        MediaPlayerService service = play(0);

        SeekBar slider = (SeekBar) view(R.id.player_progress_slider);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        // Dragging to 25 out of 100 on a 200 s song shows "00:50" while dragging. Releasing seeks
        // to 50000 ms, within 100 ms.
        slider.setProgress(25);
        listener.onProgressChanged(slider, 25, true);
        assertEquals("00:50", text(R.id.player_song_current_progress));
        listener.onStopTrackingTouch(slider);
        app.idle();
        assertEquals(50000, service.getPosition(), 100);

        // Each tap on repeat toggles it, 0→1→0.
        tap(R.id.btn_repeat);
        assertEquals(1, service.getRepeat());
        tap(R.id.btn_repeat);
        assertEquals(0, service.getRepeat());
    }

    @Test
    public void minimizeAndClose() throws Exception {
        MediaPlayerService service = play(0);

        // Closing the expanded sheet only collapses it; closing the mini player stops the service
        // and hides the sheet.
        Player.getSingleton().mPlayerView.expand();
        app.advance(500);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        tap(R.id.btn_close);
        app.advance(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());

        tap(R.id.btn_close_mini);
        app.advance(500);
        assertFalse(service.isStarted());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
    }

    /** Expands the sheet, then drags the inner queue panel up by its header, as a finger does. */
    SlidingUpPanelLayout openQueue() {
        Player.getSingleton().mPlayerView.expand();
        app.advance(500);
        SlidingUpPanelLayout inner = (SlidingUpPanelLayout) view(R.id.player_sliding_inner);
        // Touches 10 px into the header (child 1) at mid-width, then moves up 30 px every 20 ms
        // ten times. That is a 300 px drag ending at 220 ms, enough to expand the panel.
        int x = inner.getWidth() / 2, y = inner.getChildAt(1).getTop() + 10;
        long t = SystemClock.uptimeMillis();
        inner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            inner.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        inner.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 300, 0));
        app.advance(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, inner.getPanelState());
        return inner;
    }

    View row(int iPosition) {
        // findViewHolderForAdapterPosition returns null for a row that has no holder, so this
        // needs the queue panel open and laid out.
        return ((RecyclerView) view(R.id.queue_recyclerview)).findViewHolderForAdapterPosition(iPosition).itemView;
    }

    @Test
    public void playlistButtonOpensThePlaylist() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        // Waits for the playlist to load first, so btn_playlist has a playlist to show.
        app.waitFor(() -> Playlist.getSingleton().isLoaded());
        play(0);

        tap(R.id.btn_playlist);
        app.advance(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertTrue(Playlist.getSingleton().getView().isShown());
    }

    @Test
    public void queueList_tapRowPlaysIt_enqueueAddsToPlaylist() throws Exception {
        MediaPlayerService service = play(0);
        openQueue();
        assertEquals(service.getQueueSongAt(2).getString("szName"), ((TextView) row(2).findViewById(R.id.song_title)).getText().toString());

        // Clicking row 2's handle plays that song, and the playing row shows its visualizer
        // container.
        row(2).findViewById(R.id.song_handle).performClick();
        app.advance(500);
        assertEquals(2, service.getCurrentIndex());
        app.waitFor(service::isPlaying);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.visualizer_container).getVisibility());
        // Laid out lower than 30 px, the row's visualizer draws no bars.
        MusicVisualizer visualizer = row(2).findViewById(R.id.visualizer);
        visualizer.layout(0, 0, 100, 29);
        visualizer.draw(new Canvas(Bitmap.createBitmap(100, 29, Bitmap.Config.ARGB_8888)));

        RecyclerView playlist = Playlist.getSingleton().getView().findViewById(R.id.queue_recyclerview);
        int iBefore = playlist.getAdapter().getItemCount();
        // Enqueue from a queue row appends one song to the playlist's list.
        row(1).findViewById(R.id.btn_enqueue).performClick();
        app.idle();
        assertEquals(iBefore + 1, playlist.getAdapter().getItemCount());
    }

    @Test
    public void notificationButtons_swipeAway_mediaButton() throws Exception {
        MediaPlayerService service = play(0);
        Notification n = notification();

        // Action 1 pauses, which also drops the ongoing flag; action 2 goes next; action 0 goes
        // back to index 0.
        send(n.actions[1].actionIntent);
        assertTrue(service.isPaused());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        send(n.actions[2].actionIntent);
        assertEquals(1, service.getCurrentIndex());
        send(n.actions[0].actionIntent);
        assertEquals(0, service.getCurrentIndex());
        app.waitFor(service::isPlaying);

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // The media button receiver is called directly with a next key, moving the index from 0 to
        // 1.
        new MediaButtonIntentReceiver().onReceive(RuntimeEnvironment.getApplication(), button);
        app.idle();
        assertEquals(1, service.getCurrentIndex());

        // Swiping the paused notification away stops the service by itself and removes the
        // notification.
        service.pause();
        app.idle();
        send(notification().deleteIntent);
        assertFalse(service.isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, notification());
    }

    /** AliveService, going away, tells the player to quit: message 97. */
    @Test
    public void aliveServiceGoingAwayQuitsThePlayer() throws Exception {
        MediaPlayerService service = play(0);
        // Creating and then destroying AliveService is enough to make the playing service stop
        // itself.
        ServiceController<AliveService> alive = Robolectric.buildService(AliveService.class).create();
        app.idle();
        alive.destroy();
        app.idle();
        assertFalse(service.isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, notification());
    }

    /** Before Android N the notification is PlayingNotificationImpl's: its swipe-away quits too. */
    @Test
    public void oldNotification_swipeAwayQuits() throws Exception {
        MediaPlayerService service = play(0);
        service.pause();
        // The old notification is built against the running service and posted by update, and its
        // own deleteIntent is then sent.
        PlayingNotificationImpl old = new PlayingNotificationImpl();
        old.init(service);
        old.update();
        app.idle();

        send(notification().deleteIntent);
        assertFalse(service.isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backClosesExpandedInnerPanel() throws Exception {
        play(0);
        SlidingUpPanelLayout inner = openQueue();

        // Back collapses the inner queue panel and leaves the activity running.
        app.back();
        app.advance(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, inner.getPanelState());
        assertFalse(app.mActivity.isFinishing());
    }
}
