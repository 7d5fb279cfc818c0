/*
 * Robolectric tests of two playlist rules. The first test checks the 200-title limit: a list that
 * goes past it is cut, the call returns false, rows keep zero-based positions, the toolbar shows
 * the count and an error notice appears. The second test binds one ViewHolder to a row and then
 * rebinds it to another row while the first row's poster is still downloading. It checks that the
 * late download does not replace the poster the row now shows. Each test gets a new harness in
 * setUp and stops it in tearDown.
 */
package com.torrilia.www.mcast.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the playlist the jobs rest on (numbering and the store key are checked by the jobs). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Started again before each test and stopped after it, so no playlist state carries over
     * between tests.
     */
    AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Gives a JSON array string of iCount songs numbered from iFrom; songs(150, 60) holds "Song
     * 150" to "Song 209".
     */
    static String songs(int iFrom, int iCount) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = iFrom; i < iFrom + iCount; i++) {
            array.put(new JSONObject().put("szName", "Song " + i).put("szArtist", "A").put("szAlbum", "B"));
        }
        return array.toString();
    }

    @Test
    public void aPlaylistHoldsAtMost200Titles() throws Exception {
        Playlist pl = Playlist.getSingleton();
        String szError = String.format(app.mActivity.getString(R.string.szErrorPlayListLimit), 200);
        // 150 songs stay under the limit, so the whole list is taken.
        assertEquals(true, app.call("playlistEnqueueList", songs(0, 150)));
        // A list that passes the limit is cut there: what fits stays.
        assertEquals(false, app.call("playlistEnqueueList", songs(150, 60)));
        // 150 plus the first 50 of the 60 reach 200, so Song 200 to Song 209 are dropped.
        assertEquals(200, pl.mPlaylistAdapter.size());
        // Lets pending UI work run, so the toolbar title shows the new count before it is read.
        app.idle();
        assertEquals(String.format(app.mActivity.getString(R.string.playlist), 200),
                ((Toolbar) pl.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Song 199", pl.mPlaylistAdapter.get(199).getString("szName"));
        // pos counts from 0, so the last of 200 rows has 199.
        assertEquals(199, pl.mPlaylistAdapter.get(199).getInt("pos"));
        // A single song added to a full list is refused and the size stays 200.
        assertEquals(false, app.call("playlistEnqueueSong", new JSONArray(songs(300, 1)).getString(0)));
        assertEquals(200, pl.mPlaylistAdapter.size());
        app.idle();
        // The notice text is the limit message formatted with 200.
        assertTrue(PlaylistJobsTest.notices(app.mActivity.getWindow().getDecorView()).contains(szError));
    }

    /** Whether the image loader holds that song's poster. */
    static boolean cached(JSONObject song) {
        String szUrl = song.optString("szUrlPosterTitle");
        // Matches keys by prefix, since a cache key can hold more than the URL.
        return ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(szUrl));
    }

    static Bitmap poster(PlaylistAdapter.ViewHolder holder) {
        // Fails with ClassCastException if the holder's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) holder.mPoster.getDrawable()).getBitmap();
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewSongsPoster() throws Exception {
        // Songs of two albums, in rows no list has shown yet.
        String szQuery = app.mServer.getBaseUrl() + "/app/" + PlaylistJobsTest.SALON + "/ajax_query?command=load-album-playlist&sztype=";
        JSONObject first = new JSONObject(PlaylistJobsTest.get(szQuery + "album&id=1")).getJSONArray("queue").getJSONObject(0);
        JSONObject other = new JSONObject(PlaylistJobsTest.get(szQuery + "single&id=201")).getJSONArray("queue").getJSONObject(0);
        PlaylistAdapter adapter = new PlaylistAdapter(app.mActivity, List.of(first, other));
        RecyclerView list = Playlist.getSingleton().getView().findViewById(R.id.queue_recyclerview);
        // Created now but bound only later, so the first poster download starts on a fresh holder.
        PlaylistAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // The second row's poster is at hand, the first row's has to be downloaded.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(list, 0), 1);
        // The wait plus 500 ms lets the second poster's load and display finish.
        app.waitFor(() -> cached(other));
        app.advance(500);
        ImageLoader.getInstance().clearMemoryCache();

        // A row starts its poster's download, then is recycled for the second row before it ends.
        adapter.onBindViewHolder(holder, 0);
        // Rebinds the same holder to row 1 before row 0's download has ended.
        adapter.onBindViewHolder(holder, 1);
        Bitmap shown = poster(holder);
        app.waitFor(() -> cached(first));
        app.advance(500);
        // Same object: the finished download of row 0's poster must not overwrite row 1's bitmap.
        assertSame(shown, poster(holder));
    }
}
