/*
 * Runs the app through AppHarness with a HomeCastReceiver on the network and checks what each cast
 * job leaves on the receiver, the CastManager panel and the cast notification. setUp fixes every
 * media source's length and readiness before the app starts, and tearDown stops all running
 * receivers before the app. Most tests take the same path: open a HomeCast page, bring a receiver
 * up with receiverUp, start a cast, answer the picker with pick, then tap panel views found
 * through CastManager.getSingleton() and read the receiver's status. The mReceiver field is shared
 * by these steps and is set only by receiverUp, so receiver() needs receiverUp to have run first.
 */
package com.torrilia.www.mcast.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.torrilia.stubs.HomeCastReceiver;
import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.Player;
import com.torrilia.www.mcast.playlist.Playlist;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The cast jobs, each through the running app with a Chromecast (the receiver stand-in) on the
 * network: casting becomes possible; a page, the player and the playlist cast; the cast panel;
 * the notification and media buttons; the errors.
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    AppHarness app;
    HomeCastReceiver mReceiver;

    @Before
    public void setUp() {
        // Each data source reports a 200000 ms length and is ready 100 ms after prepareAsync. It
        // is set before AppHarness.start so the app's players see it from the first song.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // Looping over getRunning also stops receivers when mReceiver was never set. Receivers go
        // down before the app does.
        for (HomeCastReceiver receiver : HomeCastReceiver.getRunning()) {
            receiver.stop();
        }
        app.stop();
    }

    /**
     * Reads the whole body from the harness server and parses it as one JSON object. A body that
     * is not an object throws, and the stream is closed either way.
     */
    JSONObject get(String szPath) throws Exception {
        try (InputStream in = new URL(app.mServer.getBaseUrl() + szPath).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A Chromecast comes up on the network. */
    void receiverUp() {
        // The idle lets the app notice the receiver, which is what enables the cast buttons in the
        // first test.
        mReceiver = HomeCastReceiver.start("Living room");
        app.idle();
    }

    /** The user picks the first receiver in the list the app shows. */
    void pick() {
        // Waits for the receiver picker to show, then clicks row 0, the first receiver. The idle
        // lets the work that follows the pick run.
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.idle();
    }

    /** The Salon page casts album 1 (3 songs of 3, 2 and 3 s) from its first song. */
    void castAlbum() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        receiverUp();
        // The third argument is the start index: 0 here, and in the next test 1 gives receiver pos
        // 1. The call must return true before the picker appears.
        assertTrue((Boolean) app.call("castQueue", "album", 1, 0, 3));
        pick();
        // Returns only once the panel reports playing, so each test that calls it starts from a
        // running cast.
        app.waitFor(() -> panel().isPlaying());
    }

    CastManager panel() {
        // The CastManager singleton owns the cast panel; its views are found under mGlobalView.
        return CastManager.getSingleton();
    }

    View view(int id) {
        return panel().mGlobalView.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(View view) {
        // performClick returns true only when a click listener ran, so both asserts fail on a dead
        // or disabled view. The idle lets the click's posted work settle.
        assertTrue(view.isEnabled());
        assertTrue(view.performClick());
        app.idle();
    }

    int receiver(String szField) throws Exception {
        // Reads one int field from the receiver's current status. getInt throws when the field is
        // absent.
        return mReceiver.getStatus().getInt(szField);
    }

    /** True when a view with that text is on screen (the app's error message). */
    boolean shows(String szText) {
        return AppHarness.findText(app.mActivity.getWindow().getDecorView(), szText) != null;
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast notification uses id 2; PlayerJobsTest reads id 1 for local playback. This
        // returns null when nothing is posted under that id.
        return shadowOf(nm).getNotification(2);
    }

    @Test
    public void receiverFound_castButtonsLight_pageIsTold() throws Exception {
        // Before any receiver exists, the page is told it cannot cast and the player's cast button
        // is disabled.
        assertFalse((Boolean) app.call("castCanCast"));
        View button = Player.getSingleton().getView().findViewById(R.id.btn_cast);
        assertFalse(button.isEnabled());

        receiverUp();

        assertTrue((Boolean) app.call("castCanCast"));
        assertTrue(button.isEnabled());
        // The page learns of the receiver through an injected script that names the
        // application-cast-can-cast event.
        assertTrue(app.browser().getScripts().toString().contains("\"application-cast-can-cast\""));

        // Losing the receiver turns castCanCast back to false once the app has idled.
        mReceiver.stop();
        app.idle();
        assertFalse((Boolean) app.call("castCanCast"));
    }

    @Test
    public void pageCastsAlbum_panelShowsReceiverQueue() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        receiverUp();

        // Start index 1 lands on the second song. The panel shows it one-based, as "Casting 2 /
        // 3", while the receiver reports pos 1.
        assertTrue((Boolean) app.call("castQueue", "album", 1, 1, 3));
        pick();
        app.waitFor(() -> panel().getQueueSize() == 3);

        // The first message the receiver gets is cast-array, carrying all three songs.
        assertEquals("cast-array", mReceiver.mReceived.get(0).getString("szCommand"));
        assertEquals(3, mReceiver.getQueue().length());
        assertEquals(1, receiver("pos"));
        assertTrue(panel().mCastSlide.getPanelHeight() > 0);
        assertEquals(3, panel().mCastRecyclerList.getAdapter().getItemCount());
        assertEquals("Coffee Steam", text(R.id.textSongName));
        assertEquals("Casting 2 / 3", text(R.id.textCastName));
        // After 2 s the second song's 2 s length shows as "00:02" in the duration field.
        app.advance(2000);
        assertTrue(panel().isPlaying());
        assertEquals("00:01", text(R.id.textSongPosition));
        assertEquals("00:02", text(R.id.textSongDuration));
    }

    @Test
    public void playerCastButton_castsPlayerQueue() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        receiverUp();
        // Fetches playlist 1 from the server as a page would, then plays it locally from index 2.
        JSONObject result = get("/app/" + AppHarness.SALON + "/ajax_query?command=load-album-playlist&sztype=playlist&id=1");
        app.call("mediaPlayQueue", new JSONObject().put("name", "Evening").put("queue", result.getJSONArray("queue")).toString(), 2);
        app.waitFor(() -> Player.mMusicService.isPlaying());

        // Casting from the player stops local playback (isStarted turns false). The receiver then
        // starts at the same index, 2.
        tap(Player.getSingleton().getView().findViewById(R.id.btn_cast));
        pick();
        app.waitFor(() -> panel().getQueueSize() == 3);

        assertFalse(Player.getSingleton().isStarted());
        assertEquals(2, receiver("pos"));
        assertEquals("Allegro", text(R.id.textSongName));
    }

    @Test
    public void playlistCastButton_castsWholePlaylist() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        receiverUp();
        // Album 2 is enqueued into the playlist, and the toolbar then opens the playlist view so
        // its cast button is on screen.
        JSONObject result = get("/app/" + AppHarness.SALON + "/ajax_query?command=load-album-playlist&sztype=album&id=2");
        app.call("playlistEnqueueList", result.getJSONArray("queue").toString());
        app.toolbar(R.id.nav_playlist);

        tap(Playlist.getSingleton().getView().findViewById(R.id.btn_cast));
        pick();
        // The whole playlist is cast from its first song: two songs, receiver pos 0.
        app.waitFor(() -> panel().getQueueSize() == 2);

        assertEquals(0, receiver("pos"));
        assertEquals("Gravel", mReceiver.getQueue().getJSONObject(0).getString("szName"));
        assertEquals("Gravel", text(R.id.textMiniSongName));
    }

    @Test
    public void castPanel_controlsDriveTheReceiver() throws Exception {
        castAlbum();

        // The receiver reports state 8 after a pause and 4 after a play, whichever of the two
        // play/pause buttons is tapped.
        tap(view(R.id.playpausefloating));
        assertEquals(8, receiver("state"));
        assertTrue(panel().isPaused());
        tap(view(R.id.btnMiniPlayPause));
        assertEquals(4, receiver("state"));

        // From pos 0, next moves to 1 and previous returns to 0.
        tap(view(R.id.next));
        assertEquals(1, receiver("pos"));
        assertEquals("Coffee Steam", text(R.id.textSongName));
        tap(view(R.id.previous));
        assertEquals(0, receiver("pos"));
        app.advance(1000);

        SeekBar slider = (SeekBar) view(R.id.sliderSong);
        // Replays a user drag: start, move to 50, stop. At 50 of 100 on the 3 s first song, the
        // seek lands at 1500 ms.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(50);
        listener.onProgressChanged(slider, 50, true);
        listener.onStopTrackingTouch(slider);
        app.idle();
        assertEquals(1500, receiver("position"));
        // A touch that drags nothing seeks to where the thumb now is, not to the last drag's value.
        app.advance(1000);
        listener.onStartTrackingTouch(slider);
        listener.onStopTrackingTouch(slider);
        app.idle();
        assertTrue(receiver("position") > 1500);

        SeekBar volume = (SeekBar) view(R.id.sliderVolume);
        // The volume slider's value goes to the receiver unchanged: 30 becomes volume 30.
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        app.idle();
        assertEquals(30, receiver("volume"));

        RecyclerView list = (RecyclerView) view(R.id.queue_recyclerview);
        // Laying the list out creates its row view holders. Without it,
        // findViewHolderForAdapterPosition returns null and the tap cannot happen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Tapping a row that is not playing plays it; row 2 gives pos 2.
        tap(list.findViewHolderForAdapterPosition(2).itemView);
        app.advance(500);
        assertEquals(2, receiver("pos"));
        // The playing row's tap pauses the cast.
        app.advance(1000);
        // Lays the list out again so row 2's holder reflects that it is now the playing row.
        list.layout(0, 0, 1000, 1000);
        tap(list.findViewHolderForAdapterPosition(2).itemView);
        app.advance(500);
        assertEquals(8, receiver("state"));

        // Back closes the panels from the inside out: the first back collapses only the inner
        // panel, the second collapses the outer one.
        panel().mCastSlide.setPanelState(PanelState.EXPANDED);
        panel().mSliderInner.setPanelState(PanelState.EXPANDED);
        app.advance(1000);
        app.back();
        app.advance(1000);
        assertEquals(PanelState.COLLAPSED, panel().mSliderInner.getPanelState());
        assertEquals(PanelState.EXPANDED, panel().mCastSlide.getPanelState());
        app.back();
        app.advance(1000);
        assertEquals(PanelState.COLLAPSED, panel().mCastSlide.getPanelState());
        panel().mCastSlide.setPanelState(PanelState.EXPANDED);
        app.advance(1000);
        // The close button collapses the cast panel without ending the cast.
        tap(view(R.id.btnClose));
        app.advance(1000);
        assertEquals(PanelState.COLLAPSED, panel().mCastSlide.getPanelState());
        // A size change while the panel is open keeps the mini player's height for the closed panel.
        int iMiniHeight = panel().mCastSlide.getPanelHeight();
        panel().mCastSlide.setPanelState(PanelState.EXPANDED);
        app.advance(1000);
        panel().computeSize();
        assertEquals(iMiniHeight, panel().mCastSlide.getPanelHeight());

        // Stop ends the cast completely: the panel height drops to 0, the receiver's queue empties
        // and the cast notification is removed.
        tap(view(R.id.btnStop));
        assertFalse(panel().isCasting());
        assertEquals(0, panel().mCastSlide.getPanelHeight());
        assertEquals(0, mReceiver.getQueue().length());
        assertNull(notification());
    }

    @Test
    public void notification_buttonsDriveTheCast_dismissStops_mediaButtons() throws Exception {
        castAlbum();
        app.advance(100);
        Notification n = notification();
        // The cast notification is posted on its own channel, mcast_notification_cast3.
        assertEquals("mcast_notification_cast3", n.getChannelId());
        // The big layout and its buttons: rewind, toggle pause, skip (they start CastService).
        View big = n.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Early Light", ((TextView) big.findViewById(R.id.title)).getText().toString());
        // Each button is followed by two idle passes before the receiver is read. The sequence
        // pauses (state 8), goes next to pos 1, then previous back to pos 0.
        big.findViewById(R.id.action_play_pause).performClick();
        app.idle();
        app.idle();
        assertEquals(8, receiver("state"));
        big.findViewById(R.id.action_next).performClick();
        app.idle();
        app.idle();
        assertEquals(1, receiver("pos"));
        big.findViewById(R.id.action_prev).performClick();
        app.idle();
        app.idle();
        assertEquals(0, receiver("pos"));

        // What the system hands the cast's media session: a media button, then transport controls.
        MediaSession.Callback session = sessionCallback();
        // A KEYCODE_MEDIA_NEXT button moves to pos 1. The transport calls then go back to 0 and
        // forward to 1 again.
        session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        app.idle();
        app.idle();
        assertEquals(1, receiver("pos"));
        session.onSkipToPrevious();
        app.idle();
        assertEquals(0, receiver("pos"));
        session.onSkipToNext();
        app.idle();
        assertEquals(1, receiver("pos"));
        // A seek reaches the receiver, and it also updates the position in the service's own
        // session playback state.
        session.onSeekTo(1000);
        app.idle();
        assertEquals(1000, receiver("position"));
        // Reads CastService's private mMediaSession from the running service through reflection.
        MediaSessionCompat pSession = (MediaSessionCompat) field(CastService.class, "mMediaSession", CastManager.mCastService);
        assertEquals(1000, pSession.getController().getPlaybackState().getPosition());

        // deleteIntent is what a swipe-away sends. It ends the cast and removes the notification.
        notification().deleteIntent.send();
        app.idle();
        assertFalse(panel().isCasting());
        assertNull(notification());
    }

    @Test
    public void serviceLost_slidersDoNothing_serviceCreatedAgainStartsAnew() throws Exception {
        castAlbum();
        // Only CastManager's own binder is told the service disconnected; other bound connections
        // are left alone.
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (c instanceof CastManager.ServiceBinder) {
                c.onServiceDisconnected(null);
            }
        }
        SeekBar slider = (SeekBar) view(R.id.sliderSong);
        // With the service lost, slider moves reach nothing and the receiver keeps volume 100.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        SeekBar volume = (SeekBar) view(R.id.sliderVolume);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        app.idle();
        assertEquals(100, receiver("volume"));

        // The system destroys the service and creates it again.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CastService.class);
        // Removes the service from the harness and destroys it, then has the harness create a
        // fresh one. The new service's onStartCommand must build a new media session.
        app.mServices.remove(CastService.class).onDestroy();
        Service service = app.service(intent);
        service.onStartCommand(intent, 0, 1);
        assertTrue(field(CastService.class, "mMediaSession", service) != null);
    }

    /** The callback the system calls on CastService's media session (Robolectric routes none). */
    static MediaSession.Callback sessionCallback() throws Exception {
        // Takes three reflection hops: the compat session's framework MediaSession, that session's
        // mCallback holder, and the holder's own mCallback, which is the app's callback. The field
        // names are platform internals.
        MediaSessionCompat session = (MediaSessionCompat) field(CastService.class, "mMediaSession", CastManager.mCastService);
        Object handler = field(MediaSession.class, "mCallback", session.getMediaSession());
        return (MediaSession.Callback) field(handler.getClass(), "mCallback", handler);
    }

    static Object field(Class<?> c, String szName, Object object) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        // setAccessible lifts private access, and a null object reads a static field.
        Field f = c.getDeclaredField(szName);
        f.setAccessible(true);
        return f.get(object);
    }

    @Test
    public void noReceiver_orPickCancelled_showsError() throws Exception {
        app.openHomeCast(AppHarness.SALON);
        // The message shows for 5 s of the app's time: it is looked for while the call runs.
        app.browser().callAsync("AndroidObject", "castQueue", "album", 1, 0, 3);
        app.waitFor(() -> shows("No cast device found on the network"));

        receiverUp();
        app.call("castQueue", "album", 1, 0, 3);
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelling the picker shows "Casting failed" and leaves nothing casting.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        app.waitFor(() -> shows("Casting failed"));
        assertFalse(panel().isCasting());

        // A later cast still works and follows the receiver.
        app.call("castQueue", "album", 1, 0, 3);
        pick();
        app.waitFor(() -> panel().isPlaying());
    }
}
