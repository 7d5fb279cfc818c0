/*
 * Shows a playlist queue in a RecyclerView, one row per song JSONObject wrapped in a Data entry
 * that also caches the row's poster bitmap. Binding fills the title and artist text and the
 * selection checkbox, loads the poster asynchronously, and swaps the poster for a visualizer on
 * the row the Player is at in this same queue. Taps toggle selection (reported to Playlist) or
 * control the Player. Swipe and drag gestures edit the list, renumber each row's "pos" and, when
 * the Player is on this playlist's queue, push a fresh copy of the list to it. The add, remove and
 * clear methods change the list at once but post notifyDataSetChanged to the main activity's UI
 * thread.
 */
package com.torrilia.www.mcast.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.ItemTouchHelperAdapter;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

import org.jdeferred2.DoneCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    final public static int TYPE_PLAYER = 1;
    final public static int TYPE_PLAYLIST = 2;

    private Context mContext;
    /**
     * Data holds the caller's JSONObjects themselves, so the "selected" and "pos" edits below
     * change those objects too.
     */
    private List<Data> mData = new ArrayList<>();

    /**
     * Constructor remplissage de la liste par un objet JSon
     */
    public PlaylistAdapter(Context pContext, List<JSONObject> pJSon) {
        // Rows are taken only when Define.isset accepts the list; otherwise the adapter starts
        // empty.
        if (Define.isset(pJSon)) {
            for (int i = 0; i < pJSon.size(); i++) {
                Data lData = new Data(pJSon.get(i));
                mData.add(lData);
            }
        }
        mContext = pContext;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_queue_list, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PlaylistAdapter.ViewHolder viewHolder, final int position) {
        final Data pData = mData.get(position);
        // Records which row this holder now shows, so the asynchronous poster callback can tell
        // whether the holder was reused for another row.
        viewHolder.mpData = pData;
        try {
            // Titre du morceaux
            viewHolder.mSongTitle.setText(pData.mSong.getString("szName"));

            // Artiste - Album
            String album = pData.mSong.getString("szAlbum");
            // For example, artist "A" and album "B" give "A", the separator string, then "B"; an
            // empty album leaves just "A". A missing key throws a JSONException and skips the rest
            // of the try block, but the listeners below are still set.
            String szListArtist = pData.mSong.getString("szArtist");
            if (!TextUtils.isEmpty(album)) {
                szListArtist += ApplicationSingleton.getString(R.string.szStringDotSep) + album;
            }
            viewHolder.mSongArtist.setText(szListArtist);

            // Visualiser
            viewHolder.mSongVisualiserContainer.setVisibility(View.GONE);

            // Reset for every bind, because a recycled holder may have hidden its poster while
            // showing the current row.
            viewHolder.mPoster.setVisibility(View.VISIBLE);

            // A missing or null "selected" counts as 0 (unchecked); only 1 shows the checked icon.
            int selected = 0;
            if (!pData.mSong.isNull("selected")) {
                selected = pData.mSong.getInt("selected");
            }
            if (selected == 1) {
                viewHolder.mSelected.setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_MARKED_OUTLINE);
            } else {
                viewHolder.mSelected.setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_BLANK_OUTLINE);
            }

            // The placeholder is shown first, so a recycled holder never keeps the previous row's
            // picture while loading.
            viewHolder.mPoster.setImageBitmap(SystemUtil.ressourceToBitmap(R.drawable.title_pic));
            if (pData.mPosterBitmap == null) {
                // Caching the placeholder right away makes later binds take the else branch, so
                // each row starts at most one download even while it is still pending. The
                // download's result replaces the placeholder when it arrives.
                pData.mPosterBitmap = SystemUtil.ressourceToBitmap(R.drawable.title_pic);
                if (!pData.mSong.isNull("szUrlPosterTitle") && Define.isset(pData.mSong.getString("szUrlPosterTitle"))) {
                    // loadPosterUrl returns a promise; the callback stores the bitmap on the row
                    // whether or not the row is still on screen.
                    Player.getSingleton().loadPosterUrl(pData.mSong.getString("szUrlPosterTitle")).done(new DoneCallback<Bitmap>() {
                        @Override
                        public void onDone(Bitmap result) {
                            pData.mPosterBitmap = result;
                            // A recycled holder may show another row by now.
                            if (viewHolder.mpData == pData) {
                                viewHolder.mPoster.setImageBitmap(result);
                            }
                        }
                    });
                }
            } else {
                viewHolder.mPoster.setImageBitmap(pData.mPosterBitmap);

            }

            // The visualizer is used only on the row at the Player's current index, and only when
            // the Player's queue name matches this playlist's. The three checks run in order and
            // each one that holds overrides the last: a player reported as both started and
            // playing ends with type 4.
            if (position == Player.getSingleton().getCurrentIndex() &&
                    Player.getSingleton().getCurrentQueueName().equals(Playlist.getSingleton().getQueueName())) {
                if (Player.getSingleton().isStarted()) {
                    viewHolder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    viewHolder.mPoster.setVisibility(View.GONE);
                    viewHolder.mSongVisualiser.setType(2);
                }
                if (Player.getSingleton().isPlaying()) {
                    viewHolder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    viewHolder.mPoster.setVisibility(View.GONE);
                    viewHolder.mSongVisualiser.setType(4);
                }
                if (Player.getSingleton().isPaused()) {
                    viewHolder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    viewHolder.mPoster.setVisibility(View.GONE);
                    viewHolder.mSongVisualiser.setType(8);
                }
            } else {
                // Other rows set type 0. The container stays GONE from the reset above.
                viewHolder.mSongVisualiser.setType(0);
            }
        } catch (JSONException e) {
        }

        // Listeners are set again on every bind, so they act on the pData of the latest bind.
        viewHolder.mSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                try {
                    int selected = 0;
                    if (!pData.mSong.isNull("selected")) {
                        selected = pData.mSong.getInt("selected");
                    }
                    // Flips 0 to 1 and 1 to 0, writes the value back into the shared JSON, and
                    // updates the icon at once without a rebind.
                    selected = 1 - selected;
                    pData.mSong.put("selected", selected);
                    if (selected == 1) {
                        viewHolder.mSelected.setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_MARKED_OUTLINE);
                    } else {
                        viewHolder.mSelected.setIcon(MaterialDrawableBuilder.IconValue.CHECKBOX_BLANK_OUTLINE);
                    }
                    Playlist.getSingleton().updateSelected();
                } catch (JSONException e) {
                }
            }
        });

        viewHolder.mSongHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                try {
                    // Tapping the current row of the active queue pauses it, resumes it, or does
                    // nothing if it is only started. Any other tap restarts the queue at this
                    // row's "pos". The row's position is read now: rows shift without a rebind.
                    int iPosition = viewHolder.getAdapterPosition();
                    if (Player.getSingleton().getCurrentQueueName().equals(Playlist.getSingleton().getQueueName())) {
                        if (Player.getSingleton().getCurrentIndex() == iPosition && Player.getSingleton().isPlaying()) {
                            Player.getSingleton().pause();
                            return;
                        } else if (Player.getSingleton().getCurrentIndex() == iPosition && Player.getSingleton().isPaused()) {
                            Player.getSingleton().play();
                            return;
                        } else if (Player.getSingleton().getCurrentIndex() == iPosition && Player.getSingleton().isStarted()) {
                            return;
                        }
                    }
                    // The playlist's current name: a save may have renamed it since the row was added.
                    Player.getSingleton().loadQueueStart(Playlist.getSingleton().getQueueName(), getJSonList(), pData.mSong.getInt("pos"));
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int size() {
        return mData.size();
    }

    public JSONObject get(int pPosition) {
        // Returns the stored JSONObject itself, so changes made by the caller show in the adapter.
        return mData.get(pPosition).mSong;
    }

    public void remove(int pPosition) {
        // The list shrinks immediately on the calling thread, while the view hears of it only when
        // the posted runnable runs.
        mData.remove(pPosition);
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaylistAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void add(JSONObject pData) {
        mData.add(new Data(pData));

        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaylistAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void clear() {
        mData.clear();
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaylistAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Retourne la liste des éléments au format JSon
     */
    public List<JSONObject> getJSonList() {
        // Each song is copied by reparsing its text, so removing "selected" leaves the adapter's
        // rows unchanged. A row that fails to reparse is left out of the result.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < mData.size(); i++) {
            try {
                JSONObject song = new JSONObject(mData.get(i).mSong.toString());
                song.remove("selected");
                list.add(song);
            } catch (JSONException e) {
            }
        }

        return list;
    }

    /**
     * Retourne la liste des éléments au format JSon string
     */
    public String getJSonString() {
        // Same copying as getJSonList, but returned as a single JSON array string.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < mData.size(); i++) {
            try {
                JSONObject song = new JSONObject(mData.get(i).mSong.toString());
                song.remove("selected");
                arr.put(song);
            } catch (JSONException e) {
            }
        }

        return arr.toString();
    }

    /**
     * Supprime un element
     */
    @Override
    public void onItemDismiss(RecyclerView.ViewHolder holder, int position) {
        // Kept so its uuid can be compared with the Player's current song after the row is gone.
        JSONObject lSong = mData.get(position).mSong;
        mData.remove(position);

        // On met à jour les positions
        try {
            // Only rows after the removed one shift. For example, removing index 1 from pos values
            // 0, 1, 2, 3 leaves rows that get pos 1 and 2 in place of 2 and 3.
            for (int i = position; i < mData.size(); i++) {
                mData.get(i).mSong.put("pos", i);
            }
        } catch (JSONException e) {
        }
        notifyItemRemoved(position);

        // Called only after the list and the "pos" values are updated.
        Playlist.getSingleton().updatePlaylist();

        // On traite que si c'est la même queue
        if (Player.getSingleton().getCurrentQueueName().equals(Playlist.getSingleton().getQueueName())) {
            // Si c'est le morceau en cours de lecture
            JSONObject curSong = Player.getSingleton().getCurrentSong();
            if (Define.isset(curSong)) {
                try {
                    // On compare les uuid
                    if (curSong.get("uuid").equals(lSong.get("uuid"))) {
                        // Arrêt de la lecture dans tous les cas
                        Player.getSingleton().stop();
                    }
                } catch (JSONException e) {
                }
            }

            // The Player gets a copy of the updated list, without "selected", under the playlist's
            // current name.
            Player.getSingleton().updateQueue(Playlist.getSingleton().getQueueName(), getJSonList());
            Player.getSingleton().refresh();
        }
    }

    /**
     * Permuttes deux element
     */
    @Override
    public void onItemMove(RecyclerView.ViewHolder holder, int fromPosition, int toPosition) {
        // Moves one row by adjacent swaps. For example, moving index 1 to 3 in a, b, c, d gives a,
        // c, d, b.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        try {
            // Every row of the shifted block takes its new index as "pos".
            for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); i++) {
                mData.get(i).mSong.put("pos", i);
            }
        } catch (JSONException e) {
        }
        // Called after the swaps and the renumbering, with the same from and to indexes the
        // gesture reported.
        notifyItemMoved(fromPosition, toPosition);

        // On traite que si c'est la même queue
        if (Player.getSingleton().getCurrentQueueName().equals(Playlist.getSingleton().getQueueName())) {
            // As in onItemDismiss, the Player's copy of the queue is replaced only when it is
            // playing this playlist.
            Player.getSingleton().updateQueue(Playlist.getSingleton().getQueueName(), getJSonList());
            Player.getSingleton().refresh();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.song_title)
        public TextView mSongTitle;
        @BindView(R.id.song_artist)
        public TextView mSongArtist;
        @BindView(R.id.song_poster)
        public ImageView mPoster;
        @BindView(R.id.song_handle)
        public View mSongHandle;
        @BindView(R.id.visualizer)
        public MusicVisualizer mSongVisualiser;
        @BindView(R.id.visualizer_container)
        public View mSongVisualiserContainer;
        @BindView(R.id.btn_selected)
        public MaterialIconView mSelected;
        // The row last bound to this holder
        public Data mpData = null;

        public ViewHolder(final View itemView) {
            super(itemView);

            // Fills the @BindView fields; the visualizer setup below needs them bound first.
            ButterKnife.bind(this, itemView);

            mSongVisualiser.setColor(SystemUtil.getThemeColor(R.attr.accentColor));
            mSongVisualiser.setAlpha(0.5f);
        }
    }

    public class Data {
        public JSONObject mSong;
        /**
         * Null until the row's first bind, which sets it to the placeholder and later to the
         * downloaded poster.
         */
        public Bitmap mPosterBitmap = null;

        public Data(JSONObject song) {
            mSong = song;
            mPosterBitmap = null;
        }
    }


}
