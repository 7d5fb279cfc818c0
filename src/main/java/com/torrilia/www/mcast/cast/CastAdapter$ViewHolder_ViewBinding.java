/*
 * Binds and releases the views of a CastAdapter row holder: the constructor looks up each view by
 * id in the row and stores it in the holder's fields, and unbind clears those fields again.
 */
package com.torrilia.www.mcast.cast;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torrilia.www.mcast.MusicVisualizer;
import com.torrilia.www.mcast.R;

public class CastAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CastAdapter.ViewHolder target;

  @UiThread
  public CastAdapter$ViewHolder_ViewBinding(CastAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has the wrong type, naming the field in
    // the message.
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
    CastAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSongTitle = null;
    target.mSongArtist = null;
    target.mSongId = null;
    target.mSongHandle = null;
    target.mSongVisualiser = null;
    target.mSongVisualiserContainer = null;
  }
}
