/*
 * Runs the app under Robolectric, signed in and opened on the Salon HomeCast, and drives its
 * playlist page the way a user and the HomeCast's pages do. Songs come in through app.call with
 * queues fetched from the harness's server, and touches, clicks and dialogs act on the real views.
 * Results are read back from the Playlist singleton's adapter, the toolbar, the player, the server
 * and the stored preferences. setUp fakes every stream before the app opens, so any song can play.
 * names checks on every call that each song's "pos" matches its index. row, drag and swipe advance
 * the clock so layout and animations finish before the next assert.
 */
package com.torrilia.www.mcast.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.HomeCastEvent;
import com.torrilia.mygui.PreferenceUtil;
import com.torrilia.testing.AppHarness;
import com.torrilia.testing.Browser;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playlist page through the running app, signed in to the HomeCast "Salon". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaylistJobsTest {
    /**
     * Uuids of the two HomeCasts used: Salon is opened for every test, and Studio is added by its
     * uuid in one test.
     */
    static final String SALON = "3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10";
    static final String STUDIO = "c1d2e3f4-a5b6-4c7d-8e9f-0a1b2c3d4e33";
    AppHarness app;
    Playlist pl;

    /** Signs in as Claire from the site's page, then opens the Salon HomeCast from a page. */
    static AppHarness openSalon() {
        AppHarness app = AppHarness.start();
        app.openHomeCast(SALON);
        // Tests read the playlist's views and adapter right away, so they must exist first.
        app.waitFor(() -> Playlist.getSingleton().isLoaded());
        return app;
    }

    @Before
    public void setUp() {
        // The host plays each stream: 200 s long, ready 100 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        app = openSalon();
        pl = Playlist.getSingleton();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    static String get(String szUrl) {
        try {
            // Reads the whole body as UTF-8; any failure is rethrown unchecked so callers need not
            // declare it.
            return new String(new URL(szUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The queue of an album, single or playlist, as the HomeCast's pages hand it over. */
    String queue(String szType, int iId) throws Exception {
        // Keeps only the "queue" array, as text; for a single, its first element is what a page
        // passes to playlistEnqueueSong.
        return new JSONObject(get(app.mServer.getBaseUrl() + "/app/" + SALON + "/ajax_query?command=load-album-playlist&sztype=" + szType + "&id=" + iId)).getJSONArray("queue").toString();
    }

    View view(int iId) {
        return pl.getView().findViewById(iId);
    }

    String title() {
        return ((Toolbar) view(R.id.toolbar)).getTitle().toString();
    }

    /** The row of the list at that position, as laid out on screen. */
    PlaylistAdapter.ViewHolder row(int iPos) {
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, so pending
        // layout is let run first.
        app.advance(100);
        return (PlaylistAdapter.ViewHolder) ((RecyclerView) view(R.id.queue_recyclerview)).findViewHolderForAdapterPosition(iPos);
    }

    String names() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pl.mPlaylistAdapter.size(); i++) {
            JSONObject song = pl.mPlaylistAdapter.get(i);
            // Each song's "pos" must equal its index, so every names call also checks that
            // positions were renumbered after an edit.
            assertEquals(i, song.getInt("pos"));
            b.append(i > 0 ? "," : "").append(song.getString("szName"));
        }
        return b.toString();
    }

    /** The texts of the notices (snackbars) on screen. */
    static String notices(View view) {
        // Each snackbar text ends in a newline; the search goes down through every ViewGroup, and
        // any other leaf view adds nothing.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(notices(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /** Whether that notice shows within 3 s. */
    boolean notice(String szText) {
        // 300 steps of 10 ms give 3 s of clock time; contains means part of a text, such as
        // "Connect", is enough.
        for (int i = 0; i < 300; i++) {
            if (notices(app.mActivity.getWindow().getDecorView()).contains(szText)) {
                return true;
            }
            app.advance(10);
        }
        return false;
    }

    @Test
    public void opensFromTheToolbarAndThePlayerAndCloses() {
        assertTrue(app.toolbarMenu().findItem(R.id.nav_playlist).isEnabled());
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);
        assertEquals(View.VISIBLE, pl.mPage.getVisibility());
        assertTrue(pl.getView().isShown());

        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar; the page must be hidden afterwards.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        app.advance(1000);
        assertFalse(pl.getView().isShown());

        // The player's playlist button brings the page back.
        Player.getSingleton().getView().findViewById(R.id.btn_playlist).performClick();
        app.advance(1000);
        assertTrue(pl.getView().isShown());
    }

    @Test
    public void enqueuesFromPagesAndFromThePlayer() throws Exception {
        // Both calls return true when the song or list is taken.
        assertEquals(true, app.call("playlistEnqueueList", queue("album", 1)));
        assertEquals(true, app.call("playlistEnqueueSong", new JSONArray(queue("single", 201)).getString(0)));
        app.idle();
        // Album 1 gives three songs and the single adds Gravel, so the title counts 4.
        assertEquals("Early Light,Coffee Steam,Bus Stop Blues,Gravel", names());
        assertEquals(String.format(app.mActivity.getString(R.string.playlist), 4), title());
        // Each enqueued song gets its own 32-character uuid, even where the songs came from
        // different calls.
        assertNotEquals(pl.mPlaylistAdapter.get(0).getString("uuid"), pl.mPlaylistAdapter.get(3).getString("uuid"));
        assertEquals(32, pl.mPlaylistAdapter.get(0).getString("uuid").length());

        // A shared playlist replaces the queue and brings its name and genre.
        JSONArray shared = new JSONArray(queue("playlist", 1));
        for (int i = 0; i < shared.length(); i++) {
            shared.getJSONObject(i).put("szPlaylistName", "Evening").put("szGroupGenreName", "Jazz");
        }
        // The "infos" object is empty, so the name and genre shown can only come from the songs'
        // own fields.
        app.call("setAsPlaylistQueue", new JSONObject().put("infos", new JSONObject()).put("queue", shared).toString());
        app.idle();
        assertEquals("Early Light,Gravel,Allegro", names());
        assertEquals("Evening", pl.getQueueName());
        assertEquals("Evening", ((TextView) view(R.id.playlist_name)).getText().toString());
        assertEquals("Jazz", ((TextView) view(R.id.playlist_genre)).getText().toString());

        // The player's queue rows add their song.
        app.call("mediaPlayQueue", new JSONObject().put("name", "Stone Roads").put("queue", new JSONArray(queue("album", 2))).toString(), 0);
        // The wait lets the player take the two-song album before its rows are used.
        app.waitFor(() -> Player.getSingleton().getQueueSize() == 2);
        RecyclerView list = Player.getSingleton().getView().findViewById(R.id.queue_recyclerview);
        // The player's list is measured and laid out by hand at 480 by 2000 px so that row 1 has a
        // view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Enqueueing Long Haul from the player's row appends it to the page's queue and shows a
        // notice.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_enqueue).performClick();
        app.idle();
        assertEquals("Early Light,Gravel,Allegro,Long Haul", names());
        assertTrue(notice(String.format(app.mActivity.getString(R.string.playlist_enqueue), "Long Haul")));
    }

    @Test
    public void playsFromARowAndPausesAndResumesTheCurrentRow() throws Exception {
        app.call("playlistEnqueueList", queue("album", 1));
        app.call("playlistEnqueueSong", new JSONArray(queue("single", 201)).getString(0));
        Browser web = app.browser();
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);
        // A quick drag across two rows: each row keeps its place as "pos".
        int h = row(0).itemView.getHeight();
        drag(h / 2f, h * 2.2f, 1);
        assertEquals("Coffee Steam,Bus Stop Blues,Early Light,Gravel", names());
        // Cleared so only scripts sent from here on are checked.
        web.getScripts().clear();

        // Tapping a row's handle plays the page's queue from that row, so the player's index
        // matches the row.
        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());
        assertEquals("Gravel", Player.getSingleton().getCurrentSong().getString("szName"));
        assertEquals(3, Player.getSingleton().getCurrentIndex());
        // The page hears that a song of its HomeCast plays.
        app.waitFor(() -> String.join("", web.getScripts()).contains("\"playing-song\""));
        assertFalse(String.join("", web.getScripts()).contains("\"end-song\""));

        // A tap on the row already playing pauses it; a second tap resumes the same index.
        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPaused());
        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());
        assertEquals(3, Player.getSingleton().getCurrentIndex());
    }

    /** Sends a touch event to the list at (x, y) of it. */
    void touch(RecyclerView list, int iAction, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now; meta state 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, iAction, x, y, 0));
    }

    /** Long press on the row at y, then a drag down by dy in that many moves, as a finger does. */
    void drag(float y, float dy, int iMoves) {
        RecyclerView list = (RecyclerView) view(R.id.queue_recyclerview);
        touch(list, MotionEvent.ACTION_DOWN, 200, y);
        // Held 1 s so the press counts as a long press before any move.
        app.advance(1000);
        // The list takes over the touch at the first move after the long press.
        touch(list, MotionEvent.ACTION_MOVE, 200, y);
        for (int i = 1; i <= iMoves; i++) {
            // Moves are spaced evenly, 20 ms apart; with iMoves 10 and dy 150, each step is 15 px.
            touch(list, MotionEvent.ACTION_MOVE, 200, y + i * dy / iMoves);
            app.advance(20);
        }
        touch(list, MotionEvent.ACTION_UP, 200, y + dy);
        // Lets the drop animation and the reorder finish.
        app.advance(1000);
        // The row settles back when the list is drawn, as a screen does every frame.
        app.screenshot();
    }

    /** A quick swipe to the right on the row at y. */
    void swipe(float y) {
        RecyclerView list = (RecyclerView) view(R.id.queue_recyclerview);
        // Starts a quarter of the way in; 12 moves of x/5 each end at 3.4 x, where the finger
        // lifts; with no clock time between moves the swipe is fast.
        float x = list.getWidth() / 4f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 12; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + i * x / 5, y);
        }
        touch(list, MotionEvent.ACTION_UP, x * 3.4f, y);
        // Lets the swipe-away animation end and the row go.
        app.advance(2000);
    }

    @Test
    public void selectsOneAllNoneAndDeletesTheSelected() throws Exception {
        app.call("playlistEnqueueList", queue("album", 1));
        app.call("playlistEnqueueList", queue("album", 2));
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);
        // With nothing selected, delete is disabled and faded to 0.5.
        assertFalse(view(R.id.btn_delete).isEnabled());
        // Enabled icons are drawn whole (the view's alpha), disabled ones faded.
        assertEquals(1f, view(R.id.btn_select_all).getAlpha(), 0f);
        assertEquals(1f, view(R.id.btn_save).getAlpha(), 0f);
        assertEquals(0.5f, view(R.id.btn_delete).getAlpha(), 0f);

        // Rows 1 and 3 are selected; deleting them leaves three of the five songs.
        row(1).mSelected.performClick();
        row(3).mSelected.performClick();
        app.idle();
        assertTrue(view(R.id.btn_delete).isEnabled());
        assertEquals(1f, view(R.id.btn_delete).getAlpha(), 0f);
        view(R.id.btn_delete).performClick();
        app.idle();
        assertEquals("Early Light,Bus Stop Blues,Long Haul", names());
        assertEquals(String.format(app.mActivity.getString(R.string.playlist), 3), title());
        assertFalse(view(R.id.btn_delete).isEnabled());

        // Select all works as a toggle: the first tap selects every row, the second clears them
        // all.
        view(R.id.btn_select_all).performClick();
        app.idle();
        assertTrue(view(R.id.btn_delete).isEnabled());
        view(R.id.btn_select_all).performClick();
        app.idle();
        assertFalse(view(R.id.btn_delete).isEnabled());
        view(R.id.btn_select_all).performClick();
        view(R.id.btn_delete).performClick();
        app.idle();
        // An emptied list also disables select all and save.
        assertEquals("", names());
        assertFalse(view(R.id.btn_select_all).isEnabled());
        assertFalse(view(R.id.btn_save).isEnabled());
    }

    @Test
    public void reordersByDragRemovesBySwipeAndThePlayerFollows() throws Exception {
        app.call("playlistEnqueueList", queue("album", 1));
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);
        // Row 2, Bus Stop Blues, plays before the list is edited.
        row(2).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());

        int h = row(0).itemView.getHeight();
        // A slow drag of 1.5 rows in 10 steps moves Early Light to index 1; the player's queue
        // follows, and its current song stays Bus Stop Blues.
        drag(h / 2f, h * 1.5f, 10);
        assertEquals("Coffee Steam,Early Light,Bus Stop Blues", names());
        assertEquals("Coffee Steam", Player.getSingleton().getQueueSongAt(0).getString("szName"));
        assertEquals("Bus Stop Blues", Player.getSingleton().getCurrentSong().getString("szName"));

        // Swiping row 0 removes Coffee Steam from both queues while playback goes on.
        swipe(h / 2f);
        assertEquals("Early Light,Bus Stop Blues", names());
        assertEquals(2, Player.getSingleton().getQueueSize());
        assertTrue(Player.getSingleton().isPlaying());
        // The playing row, moved up by the removal, pauses and resumes.
        row(1).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPaused());
        row(1).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());

        // Removing the song that plays stops the player.
        swipe(h * 1.5f);
        assertEquals("Early Light", names());
        app.waitFor(() -> !Player.getSingleton().isPlaying());
        assertEquals(1, Player.getSingleton().getQueueSize());
    }

    /** Opens the save dialog from the page and fills it in. */
    MaterialDialog saveDialog(String szName, String szGenre, boolean bPublic) {
        view(R.id.btn_save).performClick();
        app.idle();
        // The save button's dialog is the most recent one shown.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(szName);
        ((EditText) dialog.findViewById(R.id.genre)).setText(szGenre);
        ((RadioGroup) dialog.findViewById(R.id.confidentiality)).check(bPublic ? R.id.confidentiality_public : R.id.confidentiality_private);
        return dialog;
    }

    @Test
    public void savesToTheServerAndTellsWhatWentWrong() throws Exception {
        app.call("playlistEnqueueList", queue("album", 2));
        Browser web = app.browser();
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);

        // The genre completes from the HomeCast's genres.
        MaterialDialog dialog = saveDialog("", "Ro", false);
        AutoCompleteTextView genre = (AutoCompleteTextView) dialog.findViewById(R.id.genre);
        // Typing "Ro" leaves one suggestion, filled in from the server.
        app.waitFor(() -> genre.getAdapter().getCount() == 1);
        assertEquals("Rock", genre.getAdapter().getItem(0));
        // Saving without a name shows an error notice.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        app.idle();
        assertTrue(notice(app.mActivity.getString(R.string.szErrorPlaylistNoName)));

        saveDialog("Road trip", "Rock", true).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(notice(String.format(app.mActivity.getString(R.string.playlist_saved), "Road trip")));
        // Read back from the server for the signed-in user: name, genre, confidentiality and both
        // songs.
        JSONObject stored = new JSONObject(get(app.mServer.getBaseUrl() + "/app/" + SALON + "/ajax_query?command=load-user-playlist&user_uuid=" + AppHarness.USER));
        assertEquals("Road trip", stored.getJSONObject("infos").getString("szName"));
        assertEquals("Rock", stored.getJSONObject("infos").getString("genre"));
        assertEquals("1", stored.getJSONObject("infos").getString("confidentiality"));
        assertEquals(2, stored.getJSONArray("queue").length());
        // The renamed playlist plays, and its playing row pauses.
        row(0).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());
        row(0).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPaused());

        // The server gone: the error shows and saving can be tried again.
        app.mServer.stop();
        saveDialog("Road trip", "Rock", true).getActionButton(DialogAction.POSITIVE).performClick();
        // When the failed save ends, the save button is enabled again and the progress bar hidden.
        app.waitFor(() -> view(R.id.btn_save).isEnabled() && view(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(notice("Connect"));

        // Logged off: saving is not offered.
        web.call("logOut");
        app.idle();
        assertFalse(view(R.id.btn_save).isEnabled());
    }

    @Test
    public void picksAPosterAndRemovesIt() throws Exception {
        app.call("playlistEnqueueList", queue("album", 1));
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);

        view(R.id.btn_picture).performClick();
        ShadowActivity.IntentForResult request = shadowOf(app.mActivity).getNextStartedActivityForResult();
        assertEquals(9002, request.requestCode);
        assertEquals("image/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A 40 by 30 red PNG in the cache stands as the picked file, returned by its file Uri.
        File picked = new File(app.mActivity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app.mActivity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.idle();
        // The poster is stored in the app's "poster" directory under the current store queue's
        // name, and row 2 points at it.
        File poster = new File(app.mActivity.getDir("poster", Context.MODE_PRIVATE), pl.mszCurrentStoreQueue + ".jpg");
        assertTrue(poster.exists());
        assertEquals(Uri.fromFile(poster).toString(), pl.mPlaylistAdapter.get(2).getString("szUrlPosterGroup"));
        // The page shows the picked picture at its own width of 40 px.
        assertEquals(40, ((BitmapDrawable) ((ImageView) view(R.id.playlist_poster)).getDrawable()).getBitmap().getWidth());

        // A long press deletes the file, clears the row's poster URL and shows a 96 px wide image.
        view(R.id.btn_picture).performLongClick();
        app.idle();
        assertFalse(poster.exists());
        assertEquals("", pl.mPlaylistAdapter.get(2).getString("szUrlPosterGroup"));
        assertEquals(96, ((BitmapDrawable) ((ImageView) view(R.id.playlist_poster)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void keptPerHomeCastAndUserAcrossSwitchesAndRestarts() throws Exception {
        app.call("playlistEnqueueList", queue("album", 1));
        // The user adds the Studio HomeCast by its uuid in the selector, then opens it.
        app.drawer(R.id.nav_homecast);
        app.advance(500);
        EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.ADD_HOMECAST_UUID, STUDIO));
        // Adding Studio makes three HomeCasts in the list; the wait on the URL below shows Studio
        // is entry 0.
        app.waitFor(() -> ApplicationSingleton.getSingleton().mHomeCastList.size() == 3);
        EventBus.getDefault().post(new HomeCastEvent(HomeCastEvent.LOAD_HOMECAST, ApplicationSingleton.getSingleton().mHomeCastList.get(0)));
        app.waitFor(() -> pl.isLoaded() && app.url().contains("/app/" + STUDIO));
        // Studio's playlist starts empty; Gravel is added to it alone.
        assertEquals("", names());
        app.call("playlistEnqueueSong", new JSONArray(queue("single", 201)).getString(0));

        app.call("openHomeCast", SALON);
        app.waitFor(() -> pl.isLoaded() && app.url().contains("/app/" + SALON));
        // Back in Salon, its own three songs return without Gravel.
        assertEquals("Early Light,Coffee Steam,Bus Stop Blues", names());

        app.stop();
        // After a restart the Salon list is read back from storage, and the playlist entry is
        // enabled again.
        app = AppHarness.start();
        pl = Playlist.getSingleton();
        assertEquals("Early Light,Coffee Steam,Bus Stop Blues", names());
        assertTrue(app.toolbarMenu().findItem(R.id.nav_playlist).isEnabled());
        // Each HomeCast app keeps its own under "<app uuid>_<user uuid>".
        PreferenceUtil.mpContext = app.mActivity;
        assertTrue(PreferenceUtil.getSharedPreferenceString("a6d3e9f4-1c5b-4d70-8e8f-4b3c2d1e0f92_" + AppHarness.USER, "").contains("\"Gravel\""));
    }
}
