/*
 * Binds each view field of a PlaylistAdapter.ViewHolder from the row layout by id, and nulls them
 * all again on unbind. The constructor must run once per holder before the fields are read; unbind
 * may run only once afterwards.
 */
package com.torrilia.www.mcast.playlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class PlaylistAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PlaylistAdapter.ViewHolder target;

  @UiThread
  public PlaylistAdapter$ViewHolder_ViewBinding(PlaylistAdapter.ViewHolder target, View source) {
    // Kept so that unbind can clear the fields of the same holder later.
    this.target = target;

    // Each lookup fails with an exception that names the field if the id is missing from the
    // source view or has the wrong type, so layout and holder must stay in step.
    target.mSongTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'mSongTitle'", TextView.class);
    target.mSongArtist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'mSongArtist'", TextView.class);
    target.mPoster = Utils.findRequiredViewAsType(source, R.id.song_poster, "field 'mPoster'", ImageView.class);
    target.mSongHandle = Utils.findRequiredView(source, R.id.song_handle, "field 'mSongHandle'");
    target.mSongVisualiser = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'mSongVisualiser'", MusicVisualizer.class);
    target.mSongVisualiserContainer = Utils.findRequiredView(source, R.id.visualizer_container, "field 'mSongVisualiserContainer'");
    target.mSelected = Utils.findRequiredViewAsType(source, R.id.btn_selected, "field 'mSelected'", MaterialIconView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlaylistAdapter.ViewHolder target = this.target;
    // A second unbind on the same binding throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a repeated call is detected even if the work below
    // is interrupted.
    this.target = null;

    target.mSongTitle = null;
    target.mSongArtist = null;
    target.mPoster = null;
    target.mSongHandle = null;
    target.mSongVisualiser = null;
    target.mSongVisualiserContainer = null;
    target.mSelected = null;
  }
}
