package com.torrilia.www.mcast.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.torrilia.testing.AppHarness;
import com.torrilia.www.mcast.R;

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
    AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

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
        assertEquals(true, app.call("playlistEnqueueList", songs(0, 150)));
        // A list that passes the limit is cut there: what fits stays.
        assertEquals(false, app.call("playlistEnqueueList", songs(150, 60)));
        assertEquals(200, pl.mPlaylistAdapter.size());
        app.idle();
        assertEquals(String.format(app.mActivity.getString(R.string.playlist), 200),
                ((Toolbar) pl.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Song 199", pl.mPlaylistAdapter.get(199).getString("szName"));
        assertEquals(199, pl.mPlaylistAdapter.get(199).getInt("pos"));
        assertEquals(false, app.call("playlistEnqueueSong", new JSONArray(songs(300, 1)).getString(0)));
        assertEquals(200, pl.mPlaylistAdapter.size());
        app.idle();
        assertTrue(PlaylistJobsTest.notices(app.mActivity.getWindow().getDecorView()).contains(szError));
    }
}
