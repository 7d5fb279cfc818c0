/*
 * Shows the Player singleton's play queue in a RecyclerView, one row per queued song, with the row
 * count taken from the player's queue size. Each bind reads the song JSON at that position and
 * fills in title, artist and a 1-based number. It dims rows before the current index and, on the
 * current row, swaps the number for a visualiser whose type follows the player state. Tapping a
 * row's handle goes through DoTimeoutManager and then either toggles playback (current row) or
 * plays that queue position. The enqueue button hands the song's JSON text to the Playlist
 * singleton.
 */
package com.torrilia.www.mcast.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.ItemTouchHelperAdapter;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.playlist.Playlist;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.ViewHolder>
        implements ItemTouchHelperAdapter
{
    /**
     * Kept only for getContext; row inflation uses the parent's context instead.
     */
    Context mContext;

    //直接以context 构造
    public PlayerAdapter(Context context){
        mContext=context;
    }

    private Context getContext(){
        return mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_noimage, parent, false);
        return new PlayerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        //获取队列序号为 position 的 歌曲
        final JSONObject song = Player.getSingleton().getQueueSongAt(position);
        // When Define.isset rejects the song at this position, the row is left as it was, so a
        // recycled holder keeps its previous content.
        if (!Define.isset(song)){
            return;
        }

        //处理数据装配
        try {
            // getString throws when a key is absent; the empty catch below then skips every
            // remaining step for this row, including alpha, visualiser and click listeners.
            holder.mSongTitle.setText(song.getString("szName"));
            holder.mSongArtist.setText(song.getString("szArtist"));
            // Position is 0-based, so the first queued song (position 0) shows "1".
            holder.mSongId.setText(String.format("%d", position+1));

            //已播放过的歌曲 半透明显示
            if (position < Player.getSingleton().getCurrentIndex()){
                holder.mSongTitle.setAlpha(0.5f);
                holder.mSongArtist.setAlpha(0.5f);
                holder.mSongId.setAlpha(0.5f);
            }
            else{
                holder.mSongTitle.setAlpha(1.0f);
                holder.mSongArtist.setAlpha(1.0f);
                holder.mSongId.setAlpha(1.0f);
            }

            //复位 音乐可视化
            holder.mSongVisualiserContainer.setVisibility(View.GONE);
            holder.mSongId.setVisibility(View.VISIBLE);
            //是当前歌曲时，播放器根据播放状态决定是否显示
            if (position == Player.getSingleton().getCurrentIndex()){
                //在播放状态
                if (Player.getSingleton().isStarted()) {
                    holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    holder.mSongId.setVisibility(View.GONE);
                    holder.mSongVisualiser.setType(2);
                }

                if (Player.getSingleton().isPlaying()) {
                    holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    holder.mSongId.setVisibility(View.GONE);
                    holder.mSongVisualiser.setType(4);
                }

                //暂停状态时
                if (Player.getSingleton().isPaused()) {
                    holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                    holder.mSongId.setVisibility(View.GONE);
                    holder.mSongVisualiser.setType(8);
                }
            }
            else{
                // Every non-current row gets type 0.
                holder.mSongVisualiser.setType(0);
            }

            //绑定事件 当前歌曲时， 可视化控制 或非当前歌曲 跳到该歌曲开始播放
            holder.mSongHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action is deferred through DoTimeoutManager with 400 rather than run
                    // directly in the click.
                    DoTimeoutManager.getInstance().timeOut(400, new Runnable() {
                        @Override
                        public void run() {
                            //试图跳转 传进来的序号
                            int curr_pos = position;
                            JSONObject lastsong = Player.getSingleton().getQueueSongAt(curr_pos);
                            //是当前歌曲则切换播放/暂停，否则跳到该歌曲播放
                            if (Player.getSingleton().getCurrentIndex() == curr_pos) {
                                Player.getSingleton().toogle();

                            } else {
                                Player.getSingleton().playQueue(curr_pos);
                            }
                        }
                    });
                }
            });
            // btn_enqueue is not a bound field of ViewHolder, so it is looked up on every bind.
            holder.itemView.findViewById(R.id.btn_enqueue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Playlist.getSingleton().enqueueSong(song.toString(), true);
                }
            });
        } catch (JSONException e) {
        }

    }

    @Override
    public int getItemCount() {
        // Counting from the same queue that getQueueSongAt reads keeps every bound position inside
        // the queue.
        return Player.getSingleton().getQueueSize();
    }


    /**
     * Drag and swipe callbacks are empty, so moving or dismissing a row does not change the queue.
     */
    @Override
    public void onItemMove(RecyclerView.ViewHolder holder, int from, int to) {
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder holder, int i) {
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int size() {
        return Player.getSingleton().getQueueSize();
    }

    /**
     * Non-static inner class, so each holder also holds a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {

        @BindView(R.id.song_title) public TextView mSongTitle;
        @BindView(R.id.song_artist) public TextView mSongArtist;
        @BindView(R.id.song_id) public TextView mSongId;
        @BindView(R.id.song_handle) public View mSongHandle;
        @BindView(R.id.visualizer) public MusicVisualizer mSongVisualiser;
        @BindView(R.id.visualizer_container) public View mSongVisualiserContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields; it must run before the next line touches
            // mSongVisualiser.
            ButterKnife.bind(this, itemView);
            // Colour and alpha are set once per holder here, not on each bind.
            mSongVisualiser.setColor(SystemUtil.getThemeColor(R.attr.accentColor));
            mSongVisualiser.setAlpha(0.5f);
        }

    }
}
