/*
 * Binds the view fields of a CastManager to views found by id under a source view, and later
 * clears them. The constructor fills sixteen fields, casting each to its widget type. unbind sets
 * all of them to null and drops the target, so the binding can be released only once.
 */
package com.torrilia.www.mcast.cast;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torrilia.mygui.ui.controls.DrawableIcon;
import com.torrilia.mygui.ui.controls.SeekBarProgress;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout;
import com.torrilia.www.mcast.PlayPauseButton;
import com.torrilia.www.mcast.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class CastManager_ViewBinding implements Unbinder {
  /**
   * Holds the bound object until unbind; null means the bindings were already cleared.
   */
  private CastManager target;

  /**
   * Runs on the UI thread. Butter Knife's required lookups throw an IllegalStateException, naming
   * the quoted field, when a view id is missing or the found view is not of the requested type.
   */
  @UiThread
  public CastManager_ViewBinding(CastManager target, View source) {
    this.target = target;

    // The mini player is kept as a plain View, so no type cast is applied here.
    target.mMiniPlayer = Utils.findRequiredView(source, R.id.cast_mini_player, "field 'mMiniPlayer'");
    target.mPlayPauseMini = Utils.findRequiredViewAsType(source, R.id.btnMiniPlayPause, "field 'mPlayPauseMini'", DrawableIcon.class);
    target.mszMiniSongName = Utils.findRequiredViewAsType(source, R.id.textMiniSongName, "field 'mszMiniSongName'", TextView.class);
    target.mszMiniCastName = Utils.findRequiredViewAsType(source, R.id.textMiniCastName, "field 'mszMiniCastName'", TextView.class);
    target.mszCastName = Utils.findRequiredViewAsType(source, R.id.textCastName, "field 'mszCastName'", TextView.class);
    target.mszSongName = Utils.findRequiredViewAsType(source, R.id.textSongName, "field 'mszSongName'", TextView.class);
    target.mszAlbumName = Utils.findRequiredViewAsType(source, R.id.textAlbumName, "field 'mszAlbumName'", TextView.class);
    target.mszArtistName = Utils.findRequiredViewAsType(source, R.id.textArtistName, "field 'mszArtistName'", TextView.class);
    target.mszSongDuration = Utils.findRequiredViewAsType(source, R.id.textSongDuration, "field 'mszSongDuration'", TextView.class);
    target.mszSongPosition = Utils.findRequiredViewAsType(source, R.id.textSongPosition, "field 'mszSongPosition'", TextView.class);
    target.mProgressSlider = Utils.findRequiredViewAsType(source, R.id.sliderSong, "field 'mProgressSlider'", SeekBarProgress.class);
    target.mVolumeSlider = Utils.findRequiredViewAsType(source, R.id.sliderVolume, "field 'mVolumeSlider'", SeekBarProgress.class);
    target.mMiniProgressBar = Utils.findRequiredViewAsType(source, R.id.progressSong, "field 'mMiniProgressBar'", MaterialProgressBar.class);
    target.mPlayPauseFloating = Utils.findRequiredViewAsType(source, R.id.playpausefloating, "field 'mPlayPauseFloating'", PlayPauseButton.class);
    target.mCastRecyclerList = Utils.findRequiredViewAsType(source, R.id.queue_recyclerview, "field 'mCastRecyclerList'", RecyclerView.class);
    target.mSliderInner = Utils.findRequiredViewAsType(source, R.id.sliding_inner, "field 'mSliderInner'", SlidingUpPanelLayout.class);
  }

  /**
   * Subclasses that override this must call it, so that every field is still cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    CastManager target = this.target;
    // A second call fails here because the target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before its fields are cleared, so any later call reaches the check
    // above.
    this.target = null;

    target.mMiniPlayer = null;
    target.mPlayPauseMini = null;
    target.mszMiniSongName = null;
    target.mszMiniCastName = null;
    target.mszCastName = null;
    target.mszSongName = null;
    target.mszAlbumName = null;
    target.mszArtistName = null;
    target.mszSongDuration = null;
    target.mszSongPosition = null;
    target.mProgressSlider = null;
    target.mVolumeSlider = null;
    target.mMiniProgressBar = null;
    target.mPlayPauseFloating = null;
    target.mCastRecyclerList = null;
    target.mSliderInner = null;
  }
}
