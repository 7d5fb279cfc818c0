/*
 * Fills fourteen view fields of a PlayerView with child views looked up by id, and nulls them all
 * on unbind. The one-argument constructor searches inside the PlayerView itself. The two-argument
 * form searches under any given root view. Each lookup throws with the quoted field description if
 * the id is missing or, for typed lookups, the found view is of another class, so construction
 * fails before any field is partly usable.
 */
package com.torrilia.www.mcast.player;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torrilia.mygui.ui.controls.DrawableIcon;
import com.torrilia.www.mcast.PlayPauseButton;
import com.torrilia.www.mcast.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PlayerView_ViewBinding implements Unbinder {
  private PlayerView target;

  @UiThread
  public PlayerView_ViewBinding(PlayerView target) {
    // Uses the PlayerView as both the object being filled and the root searched for ids.
    this(target, target);
  }

  @UiThread
  public PlayerView_ViewBinding(PlayerView target, View source) {
    this.target = target;

    target.mMiniProgressBar = Utils.findRequiredViewAsType(source, R.id.mini_progress_bar, "field 'mMiniProgressBar'", MaterialProgressBar.class);
    // Untyped lookups such as this one and mViewBackgroundColor return a plain View with no class
    // check.
    target.mMiniPlayer = Utils.findRequiredView(source, R.id.mini_player, "field 'mMiniPlayer'");
    target.mProgressSlider = Utils.findRequiredViewAsType(source, R.id.player_progress_slider, "field 'mProgressSlider'", SeekBar.class);
    target.mPlayerRecyclerList = Utils.findRequiredViewAsType(source, R.id.queue_recyclerview, "field 'mPlayerRecyclerList'", RecyclerView.class);
    target.mSongName = Utils.findRequiredViewAsType(source, R.id.textMainSongName, "field 'mSongName'", TextView.class);
    target.mAlbumName = Utils.findRequiredViewAsType(source, R.id.textMainAlbumName, "field 'mAlbumName'", TextView.class);
    target.mTitleGroup = Utils.findRequiredViewAsType(source, R.id.player_title, "field 'mTitleGroup'", LinearLayout.class);
    target.mPlayPauseFloating = Utils.findRequiredViewAsType(source, R.id.playpausefloating, "field 'mPlayPauseFloating'", PlayPauseButton.class);
    target.mPlayPauseMini = Utils.findRequiredViewAsType(source, R.id.btnPlayPause, "field 'mPlayPauseMini'", DrawableIcon.class);
    target.mViewBackgroundColor = Utils.findRequiredView(source, R.id.color_background, "field 'mViewBackgroundColor'");
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player_song, "field 'mPlayerView'", FrameLayout.class);
    target.mFullContainer = Utils.findRequiredViewAsType(source, R.id.full_container, "field 'mFullContainer'", RelativeLayout.class);
    target.mInnerContainer = Utils.findRequiredViewAsType(source, R.id.full_inner_container, "field 'mInnerContainer'", RelativeLayout.class);
    target.mGrowContainer = Utils.findRequiredViewAsType(source, R.id.full_grow_container, "field 'mGrowContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerView target = this.target;
    // Calling unbind twice throws, because the first call has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is dropped before the fields are cleared, so after unbind this binding keeps no
    // reference to the PlayerView.
    this.target = null;

    target.mMiniProgressBar = null;
    target.mMiniPlayer = null;
    target.mProgressSlider = null;
    target.mPlayerRecyclerList = null;
    target.mSongName = null;
    target.mAlbumName = null;
    target.mTitleGroup = null;
    target.mPlayPauseFloating = null;
    target.mPlayPauseMini = null;
    target.mViewBackgroundColor = null;
    target.mPlayerView = null;
    target.mFullContainer = null;
    target.mInnerContainer = null;
    target.mGrowContainer = null;
  }
}
