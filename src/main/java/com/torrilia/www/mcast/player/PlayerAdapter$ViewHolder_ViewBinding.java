/*
 * Binds the six view fields of a PlayerAdapter.ViewHolder to child views found by id under the
 * given row view, and clears them again on unbind. Each lookup goes through Butter Knife's Utils,
 * which throws with the quoted field description if a required id is missing or, for typed
 * lookups, the view has another class. The binding may be unbound once only.
 */
package com.torrilia.www.mcast.player;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;

public class PlayerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PlayerAdapter.ViewHolder target;

  @UiThread
  public PlayerAdapter$ViewHolder_ViewBinding(PlayerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mSongTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'mSongTitle'", TextView.class);
    target.mSongArtist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'mSongArtist'", TextView.class);
    target.mSongId = Utils.findRequiredViewAsType(source, R.id.song_id, "field 'mSongId'", TextView.class);
    target.mSongHandle = Utils.findRequiredView(source, R.id.song_handle, "field 'mSongHandle'");
    target.mSongVisualiser = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'mSongVisualiser'", MusicVisualizer.class);
    target.mSongVisualiserContainer = Utils.findRequiredView(source, R.id.visualizer_container, "field 'mSongVisualiserContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerAdapter.ViewHolder target = this.target;
    // A second unbind call finds target already null and throws instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is dropped before the fields are cleared, so after this call the binding holds no
    // reference to the holder.
    this.target = null;

    target.mSongTitle = null;
    target.mSongArtist = null;
    target.mSongId = null;
    target.mSongHandle = null;
    target.mSongVisualiser = null;
    target.mSongVisualiserContainer = null;
  }
}
