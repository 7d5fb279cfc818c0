/*
 * RecyclerView adapter that shows the play queue held by the CastManager singleton, one row per
 * song, with no data of its own. The item count and each row's title, artist and state are read
 * from the manager at bind time, so rows change only when the list is rebound. Rows before the
 * current song are dimmed, the current song's number is replaced by a visualizer for its playback
 * state, and tapping a row's handle toggles or switches playback through the manager.
 */
package com.torrilia.www.mcast.cast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.ItemTouchHelperAdapter;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CastAdapter
        extends RecyclerView.Adapter<CastAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {


    Context mContext;
    public CastAdapter(Context context)
    {
        mContext = context;
    }


    private Context getContext() {
        return mContext;
    }


    @Override
    public CastAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_cast, parent, false);

        // Return a new holder instance
        return new CastAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(CastAdapter.ViewHolder holder, final int position) {
        // When the manager returns no song for this position, the row is left unchanged; a song
        // lacking szName or szArtist skips the rest of the binding.
        JSONObject song = CastManager.getSingleton().getQueueSongAt(position);
        if(Define.isset(song)) {
            try {
                holder.mSongTitle.setText(song.getString("szName"));
                holder.mSongArtist.setText(song.getString("szArtist"));
                // Shown numbers start at 1: position 0 shows 1.
                holder.mSongId.setText(String.format("%d", position + 1));


                // Songs before the current index are drawn at half opacity; with index 3, rows 0
                // to 2 are dimmed.
                if (position < CastManager.getSingleton().getSongIndex()) {
                    holder.mSongTitle.setAlpha(0.5f);
                    holder.mSongArtist.setAlpha(0.5f);
                    holder.mSongId.setAlpha(0.5f);
                } else {
                    holder.mSongTitle.setAlpha(1.0f);
                    holder.mSongArtist.setAlpha(1.0f);
                    holder.mSongId.setAlpha(1.0f);
                }


                // Reset first because rows are recycled, then shown again only for the current
                // song.
                holder.mSongVisualiserContainer.setVisibility(View.GONE);
                holder.mSongId.setVisibility(View.VISIBLE);
                // The three checks run in order and each true one overwrites the type, so paused
                // wins over playing and playing over started.
                if (position == CastManager.getSingleton().getSongIndex()) {
                    if (CastManager.getSingleton().isStarted()) {
                        holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                        holder.mSongId.setVisibility(View.GONE);
                        holder.mSongVisualiser.setType(MusicVisualizer.TYPE_STARTED);
                    }
                    if (CastManager.getSingleton().isPlaying()) {
                        holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                        holder.mSongId.setVisibility(View.GONE);
                        holder.mSongVisualiser.setType(MusicVisualizer.TYPE_PLAYING);
                    }

                    if (CastManager.getSingleton().isPaused()) {
                        holder.mSongVisualiserContainer.setVisibility(View.VISIBLE);
                        holder.mSongId.setVisibility(View.GONE);
                        holder.mSongVisualiser.setType(MusicVisualizer.TYPE_PAUSE);
                    }
                } else {
                    holder.mSongVisualiser.setType(MusicVisualizer.TYPE_NONE);
                }
                holder.mSongHandle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action goes through DoTimeoutManager.timeOut with 400; it then
                        // toggles the song if this row is the current one, or otherwise starts the
                        // queue from this position.
                        DoTimeoutManager.getInstance().timeOut(400, new Runnable() {
                            @Override
                            public void run() {
                                CastManager.getSingleton().getQueueSongAt(position);
                                if (CastManager.getSingleton().getSongIndex() == position)
                                    CastManager.getSingleton().toogle();
                                else
                                    CastManager.getSingleton().playQueue(position);
                            }
                        });

                    }
                });
            } catch (JSONException e) {

            }
        }

    }

    @Override
    public int getItemCount() {
        // The count follows the manager's queue size at every call.
        return CastManager.getSingleton().getQueueSize();
    }
    public int size() {
        return CastManager.getSingleton().getQueueSize();
    }

    public class ViewHolder extends RecyclerView.ViewHolder  {

        @BindView(R.id.song_title)
        public TextView mSongTitle;

        @BindView(R.id.song_artist)
        public TextView mSongArtist;

        @BindView(R.id.song_id)
        public TextView mSongId;

        @BindView(R.id.song_handle)
        public View mSongHandle;

        @BindView(R.id.visualizer)
        public MusicVisualizer mSongVisualiser;

        @BindView(R.id.visualizer_container)
        public View mSongVisualiserContainer;

        public ViewHolder(final View itemView) {
            super(itemView);

            // Fills the annotated fields through the generated binding class, so they are set
            // before the visualizer is styled below.
            ButterKnife.bind(this, itemView);

            // The visualizer takes the theme's accent color at half opacity.
            mSongVisualiser.setColor(SystemUtil.getThemeColor(R.attr.accentColor));
            mSongVisualiser.setAlpha(0.5f);

        }
    }


    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {

    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder viewHolder, int iFromPosition, int iToPosition) {

    }


}
