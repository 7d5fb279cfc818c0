package com.torrilia.www.mcast.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.testing.AppHarness;
import com.torrilia.testing.Browser;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.Player;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playlist page through the running app, signed in to the HomeCast "Salon". */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    static final String USER = "7d3c1f2e-5a4b-4c6d-9e8f-0a1b2c3d4e5f";
    static final String SALON = "3f2a9c4e-1b7d-4e8a-9c61-5d0e2f4a7b10";
    AppHarness app;
    Playlist pl;

    /** Signs in as Claire from the site's page, then opens the Salon HomeCast from a page. */
    static AppHarness openSalon() {
        AppHarness app = AppHarness.start();
        app.call("logIn", USER, "a9e1c2d3-0b4f-4e6a-8d7c-5f1e2a3b4c6d");
        app.waitFor(() -> ApplicationSingleton.getSingleton().mHomeCastList.size() > 0);
        app.call("openHomeCast", SALON);
        app.waitFor(() -> Playlist.getSingleton().isLoaded() && app.url().contains("/app/" + SALON));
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
            return new String(new URL(szUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The queue of an album, single or playlist, as the HomeCast's pages hand it over. */
    String queue(String szType, int iId) throws Exception {
        return new JSONObject(get(app.mServer.getBaseUrl() + "/app/" + SALON + "/ajax_query?command=load-album-playlist&sztype=" + szType + "&id=" + iId)).getJSONArray("queue").toString();
    }

    View view(int iId) {
        return pl.getView().findViewById(iId);
    }

    String title() {
        return ((Toolbar) view(R.id.toolbar)).getTitle().toString();
    }

    /** The row of the list at that position, laid out. */
    PlaylistAdapter.ViewHolder row(int iPos) {
        RecyclerView list = (RecyclerView) view(R.id.queue_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return (PlaylistAdapter.ViewHolder) list.findViewHolderForAdapterPosition(iPos);
    }

    String names() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pl.mPlaylistAdapter.size(); i++) {
            JSONObject song = pl.mPlaylistAdapter.get(i);
            assertEquals(i, song.getInt("pos"));
            b.append(i > 0 ? "," : "").append(song.getString("szName"));
        }
        return b.toString();
    }

    /** The texts of the notices (snackbars) on screen. */
    static String notices(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(notices(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    boolean notice(String szText) {
        return notices(app.mActivity.getWindow().getDecorView()).contains(szText + "\n");
    }

    @Test
    public void opensFromTheToolbarAndThePlayerAndCloses() {
        assertTrue(app.toolbarMenu().findItem(R.id.nav_playlist).isEnabled());
        app.toolbar(R.id.nav_playlist);
        app.advance(1000);
        assertEquals(View.VISIBLE, pl.mPage.getVisibility());
        assertTrue(pl.getView().isShown());

        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        app.advance(1000);
        assertFalse(pl.getView().isShown());

        Player.getSingleton().getView().findViewById(R.id.btn_playlist).performClick();
        app.advance(1000);
        assertTrue(pl.getView().isShown());
    }

    @Test
    public void enqueuesFromPagesAndFromThePlayer() throws Exception {
        assertEquals(true, app.call("playlistEnqueueList", queue("album", 1)));
        assertEquals(true, app.call("playlistEnqueueSong", new JSONArray(queue("single", 201)).getString(0)));
        app.idle();
        assertEquals("Early Light,Coffee Steam,Bus Stop Blues,Gravel", names());
        assertEquals(String.format(app.mActivity.getString(R.string.playlist), 4), title());
        assertNotEquals(pl.mPlaylistAdapter.get(0).getString("uuid"), pl.mPlaylistAdapter.get(3).getString("uuid"));
        assertEquals(32, pl.mPlaylistAdapter.get(0).getString("uuid").length());

        // A shared playlist replaces the queue and brings its name and genre.
        JSONArray shared = new JSONArray(queue("playlist", 1));
        for (int i = 0; i < shared.length(); i++) {
            shared.getJSONObject(i).put("szPlaylistName", "Evening").put("szGroupGenreName", "Jazz");
        }
        app.call("setAsPlaylistQueue", new JSONObject().put("infos", new JSONObject()).put("queue", shared).toString());
        app.idle();
        assertEquals("Early Light,Gravel,Allegro", names());
        assertEquals("Evening", pl.getQueueName());
        assertEquals("Evening", ((TextView) view(R.id.playlist_name)).getText().toString());
        assertEquals("Jazz", ((TextView) view(R.id.playlist_genre)).getText().toString());

        // The player's queue rows add their song.
        app.call("mediaPlayQueue", new JSONObject().put("name", "Stone Roads").put("queue", new JSONArray(queue("album", 2))).toString(), 0);
        app.waitFor(() -> Player.getSingleton().getQueueSize() == 2);
        RecyclerView list = Player.getSingleton().getView().findViewById(R.id.queue_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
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
        web.getScripts().clear();

        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());
        assertEquals("Gravel", Player.getSingleton().getCurrentSong().getString("szName"));
        assertEquals(3, Player.getSingleton().getCurrentIndex());
        // The page hears that a song of its HomeCast plays.
        app.waitFor(() -> String.join("", web.getScripts()).contains("\"playing-song\""));
        assertFalse(String.join("", web.getScripts()).contains("\"end-song\""));

        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPaused());
        row(3).mSongHandle.performClick();
        app.waitFor(() -> Player.getSingleton().isPlaying());
        assertEquals(3, Player.getSingleton().getCurrentIndex());
    }
}
