/*
 * Builds and runs a bottom-sheet media player that sits on top of the main activity's root
 * coordinator and is driven by the Player singleton. create() inflates a separate player layout,
 * adds it and a dimming shadow layer to the root, binds the child views and wires every button to
 * Player, CastManager or Playlist. The bottom-sheet callbacks feed the slide offset into
 * updateSize, which scales padding, heights and alpha between the mini bar and the full player. An
 * inner sliding panel holds the queue and locks the outer sheet while it is expanded. EventBus
 * media, cast and pager events, plus a one-shot layout listener, refresh the text, progress,
 * posters and tint; mbLock pauses those refreshes while the user drags the seek bar.
 */
package com.torrilia.www.mcast.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.LockableBottomSheetBehavior;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.SwipeShow;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.ThemeStoreExtend;
import com.torrilia.mygui.ViewUtil;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerEvent;
import com.torrilia.mygui.pager.PagerLayer;
import com.torrilia.mygui.ui.controls.DrawableIcon;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout;
import com.torrilia.www.mcast.MediaEvent;
import com.torrilia.www.mcast.PlayPauseButton;
import com.torrilia.www.mcast.PlayPauseDrawable;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.cast.CastManager;
import com.torrilia.www.mcast.playlist.Playlist;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a controller for a layout it inflates into the activity's root coordinator, not into
 * itself, and listens to the inner sliding panel so it can lock the outer sheet.
 */
public class PlayerView extends FrameLayout implements SlidingUpPanelLayout.PanelSlideListener {
@BindView(R.id.mini_progress_bar)
MaterialProgressBar mMiniProgressBar = null;
@BindView(R.id.mini_player)
View                mMiniPlayer = null;
@BindView(R.id.player_progress_slider)
SeekBar  mProgressSlider = null;
@BindView(R.id.queue_recyclerview)
RecyclerView mPlayerRecyclerList = null;
@BindView(R.id.textMainSongName)
TextView     mSongName = null;
@BindView(R.id.textMainAlbumName)
TextView     mAlbumName = null;
@BindView(R.id.player_title)
LinearLayout mTitleGroup = null;
@BindView(R.id.playpausefloating)
PlayPauseButton mPlayPauseFloating = null;
@BindView(R.id.btnPlayPause)
DrawableIcon    mPlayPauseMini = null;
@BindView(R.id.color_background)
View                mViewBackgroundColor = null;
@BindView(R.id.player_song)
FrameLayout         mPlayerView = null;
@BindView(R.id.full_container)
RelativeLayout      mFullContainer = null;
@BindView(R.id.full_inner_container)
RelativeLayout      mInnerContainer = null;
@BindView(R.id.full_grow_container)
LinearLayout        mGrowContainer = null;
/**
 * Stays null when the inflated layout has no player_sliding_inner, which is why every use is
 * guarded by Define.isset.
 */
SlidingUpPanelLayout mSliderInner = null;
/**
 * Root of the inflated player layout; it is added as a child of RootCoordinator and given a
 * lockable bottom-sheet behaviour.
 */
public FrameLayout         mGlobalView = null;
public View                mFloatingAction = null;

/**
 * The modes are distinct bit values; create() maps the previous sheet state to one of them to
 * choose close, expand or minimize.
 */
public static final int MODE_HIDE = 1;
public static final int MODE_EXTENTED = 2;
public static final int MODE_COLLAPSE = 4;
public int mMode = MODE_HIDE;

int  miRepeatMode = 0;
/**
 * True while the user drags the progress slider; updateTextInfo returns early so playback updates
 * don't move the thumb under the finger.
 */
boolean mbLock = false;

int miFloatingOffset = 0;
/**
 * The tint currently shown; it starts as the theme's playerColor and updateTintColors compares
 * against it so the colour animation runs only when the colour changes.
 */
int mLastColor = 0;
/**
 * Upper bound on the mini bar's width; on wider displays updateSize centres the bar by enlarging
 * the side padding.
 */
float miMaxWidth = 0;
float miWidthPadding = 0;
float miPanelPosition = 0;
/**
 * Peek height in pixels, set by computeSize to the mini player's measured height plus the bottom
 * gap.
 */
float miPanelHeight = 0;
PlayerAdapter mPlayerAdapter = null;

PlayPauseDrawable mMiniDrawableState = null;
Point mPosition;
BottomSheetBehavior mBehaviour = null;
GestureDetector mGesture;
int miAnimationTime;
AudioManager    mAudioManager;
float           mfVolume;
SwipeShow       mSwipeLayer;
/**
 * Near-black full-screen layer placed beneath the player; its alpha follows the slide offset, from
 * 0 when collapsed to 1 when expanded.
 */
RelativeLayout  mShadow = null;

/**
 * Gap in dp, converted with dp2px; it is added to the peek height and subtracted from the grow
 * height in proportion to how collapsed the sheet is.
 */
static int PADDING_GAP_BOTTOM = 5;
/**
 * Slide offset at which the side padding reaches zero: padding is scaled by 1 - min(offset / 0.1,
 * 1), so at offset 0.05 it is half and from 0.1 upward it is gone.
 */
static float RATIO_SMALL_WIDE = 0.1f; /* ratio for width */

/**
 * Both constructors build the whole player immediately, so the main activity and its
 * RootCoordinator must already exist.
 */
public PlayerView(Context context) {
super(context);
create(); }

public PlayerView(Context context, AttributeSet attrs) {
super(context, attrs);
create(); }

ViewGroup mpRootView = null;

void create () {
	// Registration is guarded, so running create() again does not register this instance twice.
	initEventBus();
	miMaxWidth = ApplicationSingleton.getResources().getDimension(R.dimen.mini_player_max_width);
	mpRootView = (ViewGroup)ApplicationSingleton.getMainActivity().findViewById(R.id.RootCoordinator);

	// If create() runs again on this instance, the player and shadow from the earlier run are
	// removed first so the root does not collect duplicates.
	if (Define.isset(mGlobalView)) mpRootView.removeView(mGlobalView);
	if (Define.isset(mShadow)) mpRootView.removeView(mShadow);

	mAudioManager = (AudioManager)ApplicationSingleton.getContext().getSystemService(Context.AUDIO_SERVICE);
	mfVolume =  (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

	// Inflated with no parent, so its layout params come from the coordinator when addView runs
	// below.
	mGlobalView = (FrameLayout)ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(R.layout.player_view, null, false);
	// The shadow starts transparent and GONE; updateSize later makes it visible and sets its
	// alpha.
	mShadow = new RelativeLayout(ApplicationSingleton.getMainActivity());
	mShadow.setBackgroundColor(0xFF040404);
	mShadow.setAlpha(0.0f);

	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	mShadow.setLayoutParams(params);
	mShadow.setVisibility(View.GONE);
	// Added before mGlobalView, so the shadow lies beneath the player in drawing order.
	mpRootView.addView(mShadow);

	mpRootView.addView(mGlobalView);
	CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mGlobalView.getLayoutParams();
	// close, minimize, show, expand and onPanelStateChanged all cast mBehaviour to
	// LockableBottomSheetBehavior, so those casts depend on the behaviour installed here.
	layoutParams.setBehavior(new LockableBottomSheetBehavior(ApplicationSingleton.getContext(), null));

	ButterKnife.bind(this, mGlobalView);

	// The inner panel starts collapsed with zero height; computeSize gives it its real height once
	// the layout has been measured.
	if (Define.isset(mGlobalView.findViewById(R.id.player_sliding_inner)))
	{
		mSliderInner = (SlidingUpPanelLayout)mGlobalView.findViewById(R.id.player_sliding_inner);
		mSliderInner.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		mSliderInner.setPanelHeight(0);
	}

	mMiniPlayer.setVisibility(View.VISIBLE);
	// Both the mini bar and the seek slider work in percent (0 to 100), which updateTextInfo and
	// the seek listener convert to and from milliseconds.
	mMiniProgressBar.setMax(100);
	mMiniProgressBar.setMin(0);
	mMiniProgressBar.setProgressTintList(ColorStateList.valueOf(ThemeStoreExtend.getColor(ApplicationSingleton.getMainActivity(),R.attr.seekbarPlayerColor)));
	mMiniProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeStoreExtend.getColor(ApplicationSingleton.getMainActivity(),R.attr.seekbarPlayerColorTint)));

	mLastColor = ThemeStoreExtend.getColor(ApplicationSingleton.getContext(), R.attr.playerColor);
	mPosition = new Point(0,0);

	// Milliseconds used both for the colour-change animation and for the delay before the player
	// background takes the new colour.
	miAnimationTime = 500;

	// Touch thresholds are read once here into the fields declared near the event handlers.
	ViewConfiguration viewConfiguration = ViewConfiguration.get(ApplicationSingleton.getContext());
	mSlop = viewConfiguration.getScaledTouchSlop ();
	mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 16;
	mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

	mMiniDrawableState = new PlayPauseDrawable(ThemeStoreExtend.getColor(ApplicationSingleton.getContext(), R.attr.playerItemIconColor));
	mPlayPauseMini.setImageDrawable(mMiniDrawableState);

	mPlayerAdapter = new PlayerAdapter(ApplicationSingleton.getSingleton().getApplicationContext());
	mPlayerRecyclerList.setAdapter(mPlayerAdapter);
	mPlayerRecyclerList.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));
	// With nested scrolling off, the queue list does not pass its scroll deltas up to the
	// enclosing panels.
	mPlayerRecyclerList.setNestedScrollingEnabled(false);

	mPlayerAdapter.notifyDataSetChanged();

	// The cast button starts dimmed and disabled; it is enabled here when casting is already
	// possible, or later by a CAST_ENABLE event.
	mGlobalView.findViewById(R.id.btn_cast).setAlpha(0.5f);
	mGlobalView.findViewById(R.id.btn_cast).setEnabled(false);

	if (CastManager.getSingleton().canCast())
	{
		mGlobalView.findViewById(R.id.btn_cast).setAlpha(1.0f);
		mGlobalView.findViewById(R.id.btn_cast).setEnabled(true);
	}

	// The full player's close button only collapses the sheet, while the mini bar's close button
	// stops playback and then hides the sheet.
	mGlobalView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			minimize();
		}});

	mGlobalView.findViewById(R.id.btn_close_mini).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().stop();
			close();
		}});

	mGlobalView.findViewById(R.id.btn_playlist).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			minimize();
			Playlist.getSingleton().show();
		}});

	mGlobalView.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().next();
		}});

	mGlobalView.findViewById(R.id.previous).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().prev();
		}});

	// 1 - getRepeat() flips 0 to 1 and 1 to 0; the icon and message follow the value read back
	// from Player after the change.
	mGlobalView.findViewById(R.id.btn_repeat).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().setRepeat(1 - Player.getSingleton().getRepeat());
			if (Player.getSingleton().getRepeat() == 0)
			{
				Notific.getSingleton().message(ApplicationSingleton.getContext().getString(R.string.msg_repeat_off));
				((MaterialIconView)mGlobalView.findViewById(R.id.btn_repeat)).setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
			}
			else
			{
				Notific.getSingleton().message(ApplicationSingleton.getContext().getString(R.string.msg_repeat_on));
				((MaterialIconView)mGlobalView.findViewById(R.id.btn_repeat)).setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
			}
		}});

	// Sends the current queue to CastManager, using the type, queue id and position read from the
	// current song's JSON.
	mGlobalView.findViewById(R.id.btn_cast).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject lSongInfo;
			int iQueueId, pos;
			String type;
			lSongInfo = Player.getSingleton().getCurrentSong();

			// With no current song there is nothing to cast, so the click does nothing.
			if (!Define.isset(lSongInfo)) return;

			// If the JSON lacks any of the three keys, the exception is caught and nothing is
			// cast.
			try {
				type = lSongInfo.getString("type");
				iQueueId = lSongInfo.getInt("iQueueId");
				pos = lSongInfo.getInt("pos");

				/* do not change pos if we have started already */
				if (Player.getSingleton().isStarted())
					pos = lSongInfo.getInt("pos");
				else
				if (pos >= (Player.getSingleton().getQueueSize() - 1))
					pos = 0;

				// If playback hasn't started and pos points at the last entry or beyond, casting
				// restarts from 0; for example, with a queue size of 5, pos 4 becomes 0 while pos
				// 3 is kept.
				CastManager.getSingleton().castQueue(type, iQueueId, pos, 0);

			} catch (JSONException e) {
			}
		}
	});

	mPlayPauseFloating.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			mPlayPauseFloating.toogle();
		}});

	// The icons are updated before Player is called, so they change at once. Paused and
	// neither-paused-nor-playing both start playback; only the playing state pauses.
	mPlayPauseMini.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Player.getSingleton().isPaused()) {
				mMiniDrawableState.transformToPause(true);
				mPlayPauseFloating.play();
				Player.getSingleton().play();
			}
			else
			if (Player.getSingleton().isPlaying()) {
				mMiniDrawableState.transformToPlay(true);
				mPlayPauseFloating.pause();
				Player.getSingleton().pause();
			}
			else {
				mMiniDrawableState.transformToPause(true);
				mPlayPauseFloating.play();
				Player.getSingleton().play();
			}
		}});

	mProgressSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		// Last percent set by the user; it lives in the listener so onStopTrackingTouch can seek
		// to it after the drag ends.
		int iProgressValue = 0;
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mbLock = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mbLock = false;
			if (Define.isset(Player.getSingleton().getCurrentSong()))
			{
				// Converts percent to milliseconds; for example, 25 with a duration of 200000 ms
				// seeks to 50000 ms.
				float fPosition = ((float)iProgressValue / 100.0f) * (float)Player.getSingleton().getDuration();
				Player.getSingleton().seek((int)fPosition);
			}
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Calls from updateTextInfo's setProgress are not from the user, so they don't
			// overwrite iProgressValue or the time label.
			if (!fromUser) return;

			if (Define.isset(Player.getSingleton().getCurrentSong()))
			{
				iProgressValue = progress;
				// Shows the time the drag would seek to, while mbLock keeps updateTextInfo from
				// replacing it.
				float fPosition = ((float)iProgressValue/100.0f) * (float)Player.getSingleton().getDuration();
				((TextView)mGlobalView.findViewById(R.id.player_song_current_progress)).setText(time2String((int)fPosition));
			}
		}
	});

	mGlobalView.findViewById(R.id.btnNext).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().next();
		}});

	mGlobalView.findViewById(R.id.btnPrev).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Player.getSingleton().prev();
		}});

	// Receives touches from onInterceptTouchEvent; a double tap expands the sheet.
	mGesture = new GestureDetector(ApplicationSingleton.getContext(), new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			expand();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

	});

	// On the first run mBehaviour is still null, so the player starts hidden; on a repeated run
	// the previous sheet's state is carried over.
	int iPlayerState = MODE_HIDE;
	mMode = MODE_HIDE;
	if (Define.isset(mBehaviour))
	{
		// EXPANDED maps to MODE_EXTENTED and COLLAPSED to MODE_COLLAPSE; any other state, such as
		// hidden, dragging or settling, leaves MODE_HIDE.
		if (mBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED)
			iPlayerState = MODE_EXTENTED;
		else
			iPlayerState = MODE_HIDE;
		if (mBehaviour.getState() == BottomSheetBehavior.STATE_COLLAPSED)
			iPlayerState = MODE_COLLAPSE;

	}
	mFloatingAction = ApplicationSingleton.getSingleton().getMainView().findViewById(R.id.floating_action);

	mBehaviour = BottomSheetBehavior.from(mGlobalView);
	// Before the first layout the measured height is usually 0; computeSize resets the peek height
	// once the mini bar has been measured.
	mBehaviour.setPeekHeight(mMiniPlayer.getMeasuredHeight());

	resize();

	switch (iPlayerState)
	{
		case MODE_HIDE:
			close();
			break;
		case MODE_EXTENTED:
			expand();
			break;
		case MODE_COLLAPSE:
			minimize();
	}

	// Expanded hides the mini bar and makes the sheet non-hideable; collapsed shows it and also
	// makes it non-hideable; hidden shows it and makes it hideable. Each of these states posts the
	// app's size event.
	mBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(@NonNull View view, int i) {
			if (i == BottomSheetBehavior.STATE_EXPANDED)
			{
				mBehaviour.setHideable(false);
				mMiniPlayer.setVisibility(GONE);
				EventBus.getDefault().post(ApplicationSingleton.getSingleton().getEventSize());
			}
			if (i == BottomSheetBehavior.STATE_HIDDEN)
			{
				mMiniPlayer.setVisibility(VISIBLE);
				mBehaviour.setHideable(true);
				EventBus.getDefault().post(ApplicationSingleton.getSingleton().getEventSize());
			}
			if (i == BottomSheetBehavior.STATE_COLLAPSED)
			{
				mMiniPlayer.setVisibility(VISIBLE);
				mBehaviour.setHideable(false);
				EventBus.getDefault().post(ApplicationSingleton.getSingleton().getEventSize());
			}
		}

		@Override
		public void onSlide(@NonNull View view, float v) {
			mMiniPlayer.setVisibility(VISIBLE);
			updateSize(v, true);
		}
	});

	if (Define.isset(mSliderInner))
		mSliderInner.addPanelSlideListener(this);

	// Runs once after the first layout, when measured heights are real: it refreshes the info,
	// calls Player.reEnter, resizes and then removes itself, using the older method name below API
	// 16.
	final ViewTreeObserver vto = mGlobalView.getViewTreeObserver();
	if (vto.isAlive()) {
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateAsyncInfo();
				Player.getSingleton().reEnter();
				resize();

				if (Build.VERSION.SDK_INT < 16)
					mGlobalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					mGlobalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
}

@Override
public void onPanelSlide(View panel, @FloatRange(from = 0.0, to = 1.0) float slideOffset) {
}

/**
 * Locks the outer sheet while the inner queue panel is expanded and unlocks it once the panel
 * collapses; other states leave the lock as it is.
 */
@Override
public void onPanelStateChanged(
	View panel,
	SlidingUpPanelLayout.PanelState previousState,
	SlidingUpPanelLayout.PanelState newState)
{
	switch (newState) {
		case COLLAPSED:
			((LockableBottomSheetBehavior)mBehaviour).setLocked(false);
			break;

		case EXPANDED:
			((LockableBottomSheetBehavior)mBehaviour).setLocked(true);
			break;

		default:
			break;
	}
}

@Override
protected void onAttachedToWindow() {
	super.onAttachedToWindow();
}

/**
 * Only unregisters from EventBus; the views added to the root coordinator stay in place.
 */
public void destroy () {
	releaseEventBus();
}

public void initEventBus() {
	if (!EventBus.getDefault().isRegistered(this)) {
		EventBus.getDefault().register(this);
	}
}

public void releaseEventBus() {
	if (EventBus.getDefault().isRegistered(this)) {
		EventBus.getDefault().unregister(this);
	}
}

/**
 * Sets the repeat icon from Player: 1 shows REPEAT, and any other value shows REPEAT_OFF.
 */
public void restoreState()
{
	if (Player.getSingleton().getRepeat() == 1)
		((MaterialIconView)mGlobalView.findViewById(R.id.btn_repeat)).setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
	else
		((MaterialIconView)mGlobalView.findViewById(R.id.btn_repeat)).setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
}

/**
 * On Lollipop and later the background takes the new colour at once and is revealed by a circle
 * growing from the top-left corner to max(width, height); earlier versions use a colour transition
 * from mLastColor.
 */
public AnimatorSet createDefaultColorChangeAnimatorSet(int color) {
	Animator transitionToColor;

	transitionToColor = null;

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		float finalRadius =  Math.max(mViewBackgroundColor.getWidth(), mViewBackgroundColor.getHeight());

		mViewBackgroundColor.setBackgroundColor(color);

		transitionToColor = ViewAnimationUtils.
			createCircularReveal(mViewBackgroundColor,
                                     0,
                                     0,
                                     0,
                                     finalRadius);
	}
	else {
		transitionToColor = ViewUtil.createBackgroundColorTransition(mViewBackgroundColor, mLastColor, color);
	}

	AnimatorSet colorChangeAnimatorSet = new AnimatorSet();
	colorChangeAnimatorSet.play(transitionToColor);
	colorChangeAnimatorSet.setDuration(miAnimationTime);

	return colorChangeAnimatorSet;
}

/**
 * Only EXPANDED counts as fully open; hidden, dragging and settling are all laid out as collapsed.
 */
public void resize()
{
	if (mBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED)
		updateSize(1.0f, false);
	else
		updateSize(0.0f, false);
	computeSize();
}

/**
 * Peek height is the mini bar's height plus the gap, for example 64 px + 5 dp (10 px at density 2)
 * = 74 px. It is skipped while the bar is unmeasured, so a zero peek is never set.
 */
public void computeSize()
{
	if (Define.isset(mMiniPlayer) && mMiniPlayer.getMeasuredHeight() != 0)
	{
		miPanelHeight = (float)(mMiniPlayer.getMeasuredHeight() + SystemUtil.dp2px(PADDING_GAP_BOTTOM));
		mBehaviour.setPeekHeight((int)miPanelHeight);
	}
	if (Define.isset(mSliderInner))
	{
		// Inner panel height is cast_fix_layout's height minus player_height_expand, floored at 0;
		// for example 1800 - 1200 = 600 px. The panel is then forced closed, so every updateSize
		// call, including each slide frame, collapses it again.
		float fHeight = (float)(ApplicationSingleton.getSingleton().getMainView().findViewById(R.id.cast_fix_layout).getHeight());
		float fTargetHeight = Math.max(fHeight - ApplicationSingleton.getResources().getDimension(R.dimen.player_height_expand), 0.0f);

		mSliderInner.computeScroll();
		mSliderInner.setPanelHeight((int)fTargetHeight);
		mSliderInner.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		mSliderInner.smoothSlideTo(0.0f, -1);
	}
}

/**
 * fPosition is the sheet offset, from 0 (collapsed) to 1 (expanded). Widths, heights and alphas
 * are all interpolated from it, and the method ends by calling computeSize.
 */
public void updateSize(float fPosition, boolean bAnimate) {
	float fNegativePosition = 1.0f - fPosition;
	float fCurrentWidth  = 0.0f;
	float fCacheWidth    = 0.0f;
	float fBarHeight = mMiniPlayer.getMeasuredHeight();

	miWidthPadding = ApplicationSingleton.getResources().getDimension(R.dimen.mini_player_margin);
	// When the screen can fit the maximum width plus both margins, the padding centres the bar
	// instead; for example, a 1440 px display, 600 px maximum and 16 px margin give (1440 - 600) /
	// 2 = 420 px on each side.
	if ((SystemUtil.getDisplayWidth() - miMaxWidth - (miWidthPadding*2)) > 0)
		miWidthPadding = (SystemUtil.getDisplayWidth() - miMaxWidth) / 2;
	fCacheWidth = miWidthPadding;

	fCurrentWidth = fCacheWidth * (1.0f - (Math.min(fPosition / RATIO_SMALL_WIDE, 1.0f)));

	float fHeight = (float)(ApplicationSingleton.getSingleton().getMainView().findViewById(R.id.cast_fix_layout).getHeight());

	// Interpolates from the peek height to the full height; for example, peek 74 and height 1800
	// at 0.5 give 74 + 1726 × 0.5 = 937, floored at 0.
	miPanelPosition = (int)(mBehaviour.getPeekHeight() + (fHeight - mBehaviour.getPeekHeight()) * fPosition);
	miPanelPosition = Math.max(0.0f, miPanelPosition);

	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mFullContainer.getLayoutParams();
	int iHeight = (int)fHeight;

	// Both full containers always take the whole available height; only the grow container and the
	// padding change with the offset.
	layoutParams.height = iHeight;
	mFullContainer.setLayoutParams(layoutParams);

	LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)mInnerContainer.getLayoutParams();
	layoutParams1.height = iHeight;
	mInnerContainer.setLayoutParams(layoutParams1);

	mFullContainer.setPadding((int)(fCurrentWidth), 0, (int)(fCurrentWidth), 0);

	// Same interpolation minus (1 - position) × gap, so when collapsed it equals peek - gap, which
	// is the mini bar's height; it is never smaller than the bar.
	float fGrowHeight = Math.max(mBehaviour.getPeekHeight() + (fHeight - mBehaviour.getPeekHeight()) * fPosition - (fNegativePosition) * SystemUtil.dp2px(PADDING_GAP_BOTTOM), 0);
	RelativeLayout.LayoutParams layoutGrowParams = (RelativeLayout.LayoutParams)mGrowContainer.getLayoutParams();
	layoutGrowParams.height = (int)Math.max(fGrowHeight, fBarHeight);
	mGrowContainer.setLayoutParams(layoutGrowParams);

	// Cross-fades the mini bar out and the shadow in; negative offsets while the sheet hides leave
	// both alphas as they were.
	if (fPosition >= 0.000f && fPosition <= 1.0f)
	{
		mMiniPlayer.setAlpha(fNegativePosition);
		mShadow.setAlpha(fPosition);
		mShadow.setVisibility(View.VISIBLE);
	}

	// set size of slider here
	computeSize();
}

/**
 * Unlocks the sheet and makes it hideable before hiding it, so STATE_HIDDEN can be reached.
 */
public void close() {
	((LockableBottomSheetBehavior)mBehaviour).setLocked(false);
	mBehaviour.setHideable(true);
	mBehaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
	mMiniPlayer.setVisibility(VISIBLE);
}

/**
 * Left hideable here; the COLLAPSED callback then turns hiding off.
 */
public void minimize() {
	((LockableBottomSheetBehavior)mBehaviour).setLocked(false);
	mBehaviour.setHideable(true);
	mBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
	mMiniPlayer.setVisibility(VISIBLE);
}

/**
 * Unlike expand(), this leaves the sheet hideable; the EXPANDED callback later turns hiding off.
 */
public void show() {
	((LockableBottomSheetBehavior)mBehaviour).setLocked(false);
	mBehaviour.setHideable(true);
	mBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
}

public void expand() {
	((LockableBottomSheetBehavior)mBehaviour).setLocked(false);
	mBehaviour.setHideable(false);
	mBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
}

/**
 * Hides the mini bar fully, both through alpha and visibility.
 */
public void onPanelExpanded(View view)
{
	mMiniPlayer.setAlpha(0.0f);
	mMiniPlayer.setVisibility(View.GONE);
}

/**
 * Passes touches to the gesture detector but returns false, so children still receive every touch.
 */
@Override
public boolean onInterceptTouchEvent(MotionEvent ev) {
	mGesture.onTouchEvent(ev);
	return false;
}

/**
 * Formats milliseconds in GMT so no local offset is added: 125000 gives 02:05, and anything from
 * one hour up uses hours, so 3725000 gives 01:02:05.
 */
public String time2String(int duration)
{
	SimpleDateFormat formatter;
	formatter = new SimpleDateFormat("mm:ss");
	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	if (duration < 1000*60*60)
		return formatter.format(duration);
	formatter = new SimpleDateFormat("HH:mm:ss");
	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	return formatter.format(duration);
}

public void updateTextInfo()
{
	// Skipped while the user drags the slider, so the thumb and the preview time stay where the
	// finger put them.
	if (mbLock) return ;

	((TextView)mGlobalView.findViewById(R.id.player_song_current_progress)).setText(time2String(Player.getSingleton().getPosition()));
	((TextView)mGlobalView.findViewById(R.id.player_song_total_time)).setText(time2String(Player.getSingleton().getDuration()));

	((TextView)mGlobalView.findViewById(R.id.queue_size)).setText(String.valueOf(Player.getSingleton().getQueuePosition() + 1) + "/" + String.valueOf(Player.getSingleton().getQueueSize()));

	((TextView)mGlobalView.findViewById(R.id.textSongName)).setText(Player.getSingleton().getSongName());
	((TextView)mGlobalView.findViewById(R.id.textAlbumName)).setText(Player.getSingleton().getAlbumName());

	((TextView)mGlobalView.findViewById(R.id.textMainSongName)).setText(Player.getSingleton().getSongName());
	((TextView)mGlobalView.findViewById(R.id.textMainAlbumName)).setText(Player.getSingleton().getAlbumName());
	((TextView)mGlobalView.findViewById(R.id.textMainArtistName)).setText(Player.getSingleton().getArtistName());

	// Album and artist rows collapse when their values are not set, instead of showing empty
	// lines.
	if (!Define.isset(Player.getSingleton().getAlbumName())) {
		((TextView)mGlobalView.findViewById(R.id.textMainAlbumName)).setVisibility(View.GONE);
	}
	else {
		((TextView)mGlobalView.findViewById(R.id.textMainAlbumName)).setVisibility(View.VISIBLE);
	}

	if (!Define.isset(Player.getSingleton().getArtistName())) {
		((TextView)mGlobalView.findViewById(R.id.textMainArtistName)).setVisibility(View.GONE);
	}
	else {
		((TextView)mGlobalView.findViewById(R.id.textMainArtistName)).setVisibility(View.VISIBLE);
	}

	// Percent of the track played: 30000 ms of 120000 ms gives 25; a zero duration sets both bars
	// to 0 and avoids dividing by zero.
	if (Player.getSingleton().getDuration() > 0) {
		mMiniProgressBar.setProgress((int)(((float)Player.getSingleton().getPosition() / (float)Player.getSingleton().getDuration()) * 100.0f));
		mProgressSlider.setProgress((int)(((float)Player.getSingleton().getPosition() / (float)Player.getSingleton().getDuration()) * 100.0f));
	}
	else {
		mMiniProgressBar.setProgress(0);
		mProgressSlider.setProgress(0);
	}
}

public void updateTintColors(Bitmap bitmap)
{
	// Takes the poster's dark vibrant colour, or the theme's playerColor when the palette finds
	// none.
	int iColor = Palette.from(bitmap).generate().getDarkVibrantColor(SystemUtil.getThemeColor(R.attr.playerColor));

	if (iColor != mLastColor)
	{
		mLastColor = iColor;
		createDefaultColorChangeAnimatorSet(iColor).start();
		// After the animation time, the player view's own background takes the colour, under the
		// "tint-color" key.
		DoTimeoutManager.getInstance().timeOut("tint-color", miAnimationTime, new Runnable() {
			@Override
			public void run() {
				mPlayerView.setBackgroundColor(mLastColor);
			}
		});
	}
}

/**
 * Text is updated at once; choosing the poster and applying the tint are posted to the UI thread.
 */
public void updateAsyncInfo()
{
	updateTextInfo();
	ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
		public void run() {
			Bitmap bitmap = null;
			// Prefers the song poster and then the group poster, and falls back to getSongPoster;
			// with no bitmap, the images and tint are left unchanged.
			if (Player.getSingleton().haveSongPoster()) {
				bitmap = Player.getSingleton().getSongPoster();
			} else if (Player.getSingleton().haveGroupPoster()) {
				bitmap = Player.getSingleton().getGroupPoster();
			}
			if (!Define.isset(bitmap)) bitmap = Player.getSingleton().getSongPoster();

			if (Define.isset(bitmap) && Define.isset(mGlobalView)) {
				((ImageView) mGlobalView.findViewById(R.id.poster_album)).setImageBitmap(bitmap);
				((ImageView) mGlobalView.findViewById(R.id.poster_small)).setImageBitmap(bitmap);
				updateTintColors(bitmap);
			}
		}});
}

/**
 * Case 1 shows the paused controls after 100 ms under the "playerview" key; cases 2, 4 and 8 first
 * call clearTimeOut on that key. Cases 2 and 4 show the playing controls and reveal the player,
 * and case 8 shows the paused controls at once.
 */
public void updateState(JSONObject cSong, int what, boolean bPlayer)
{
	switch (what)
	{
	case 1:
		DoTimeoutManager.getInstance().timeOut("playerview",100, new Runnable() {
			@Override
			public void run() {

				((PlayPauseButton)mGlobalView.findViewById(R.id.playpausefloating)).pause();
				mGlobalView.findViewById(R.id.btnPlay).setVisibility(View.VISIBLE);
				mGlobalView.findViewById(R.id.btnPause).setVisibility(View.GONE);
			}});

		break;
	case 2:
		DoTimeoutManager.getInstance().clearTimeOut("playerview");
		((PlayPauseButton)mGlobalView.findViewById(R.id.playpausefloating)).play();
		mGlobalView.findViewById(R.id.btnPlay).setVisibility(View.GONE);
		mGlobalView.findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
		showPlayer(true);
		break;
	case 4:
		DoTimeoutManager.getInstance().clearTimeOut("playerview");
		((PlayPauseButton)mGlobalView.findViewById(R.id.playpausefloating)).play();
		mGlobalView.findViewById(R.id.btnPlay).setVisibility(View.GONE);
		mGlobalView.findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
		showPlayer(true);
		break;
	case 8:
		DoTimeoutManager.getInstance().clearTimeOut("playerview");
		((PlayPauseButton)mGlobalView.findViewById(R.id.playpausefloating)).pause();
		mGlobalView.findViewById(R.id.btnPlay).setVisibility(View.VISIBLE);
		mGlobalView.findViewById(R.id.btnPause).setVisibility(View.GONE);
		break;
	}
}

/**
 * Only a hidden sheet is changed, and it goes to collapsed; a collapsed or expanded sheet is left
 * as it is.
 */
void showPlayer(boolean bShowPanel)
{
	if (mBehaviour.getState() == BottomSheetBehavior.STATE_HIDDEN)
	{
		minimize();
	}
}

void hidePlayer(boolean bHideVolume)
{
}


/**
 * Returns true only when it handled back by collapsing an expanded inner panel; otherwise the
 * caller handles back.
 */
public boolean back()
{
	if (Define.isset(mSliderInner) && (mSliderInner.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED))
	{
		mSliderInner.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		return true;
	}
	return false;
}

void refresh()
{
	mPlayerAdapter.notifyDataSetChanged();
	updateTextInfo();
	updateAsyncInfo();
}

/**
 * Set in create() from ViewConfiguration; the minimum fling velocity is 16 times the system value.
 */
int mSlop,  mMinFlingVelocity, mMaxFlingVelocity;

/**
 * Ignores events for unknown pages and for pages whose type has bit 0x20 set.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
public void onEvent(final PagerEvent pEvent)
{
	PagerLayer cPager = null;
	cPager = Pager.getSingleton().getPage(pEvent.mPageUuid);

	if (!Define.isset(cPager)) return ;
	if ((cPager.miType & 0x20) == 0x20) return ;

	if ((cPager.miState & 0x40) == 0x40) { }
}

/**
 * Each code is checked on its own. Codes 3 and 4 show the playing icons, reveal the player and
 * refresh the list, with 3 also reloading the posters and 4 only the text. Code 5 updates the
 * text; 6 and 100 show the paused icons and update the text, 6 also refreshing the list. Code 7
 * shows the paused icons and refreshes the list, and code 1 refreshes the list and all the info.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
public void onEvent(final MediaEvent pEvent)
{
	int iAudioState = pEvent.miEvent;

	if (pEvent.miEvent == 3)
	{
		mPlayPauseFloating.play();
		mMiniDrawableState.transformToPause(true);
		showPlayer(true);
		updateAsyncInfo();
		mPlayerAdapter.notifyDataSetChanged();
	}
	if (pEvent.miEvent == 4)
	{
		mPlayPauseFloating.play();
		mMiniDrawableState.transformToPause(true);
		showPlayer(true);
		updateTextInfo();
		mPlayerAdapter.notifyDataSetChanged();

	}
	if (pEvent.miEvent == 5)
	{
		updateTextInfo();
	}
	if (pEvent.miEvent == 6)
	{
		mMiniDrawableState.transformToPlay(true);
		mPlayPauseFloating.pause();
		updateTextInfo();
		mPlayerAdapter.notifyDataSetChanged();
	}
	if (pEvent.miEvent == 7)
	{
		mPlayPauseFloating.pause();
		mMiniDrawableState.transformToPlay(true);
		mPlayerAdapter.notifyDataSetChanged();
	}
	if (pEvent.miEvent == 100)
	{
		mMiniDrawableState.transformToPlay(true);
		mPlayPauseFloating.pause();
		updateTextInfo();
	}
	if (pEvent.miEvent == 1)
	{
		mPlayerAdapter.notifyDataSetChanged();
		updateAsyncInfo();
	}
}

/**
 * Only ever enables the cast button; nothing in this handler disables it again.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
public void onEvent(final CastEvent pEvent)
{
	if (pEvent.miMessage == CastEvent.CAST_ENABLE)
	{
		mGlobalView.findViewById(R.id.btn_cast).setAlpha(1.0f);
		mGlobalView.findViewById(R.id.btn_cast).setEnabled(true);
	}
}

/**
 * Inner class holding an ordered set of touch listeners, of which only the head is asked to handle
 * each touch.
 */
class CompositeListener implements View.OnTouchListener
{
PlayerView mOwner;

public CompositeListener(PlayerView owner)
{
	mOwner = owner;
}

private Deque<View.OnTouchListener> registeredListeners = new ArrayDeque<>();

/**
 * Puts the listener at the front, so it becomes the one that receives touches.
 */
public void registerFirstListener(View.OnTouchListener listener) {
	registeredListeners.addFirst(listener);
	init();
}

public void registerListener(View.OnTouchListener listener) {
	registeredListeners.add(listener);
	init();
}

/**
 * Removes the first matching entry; if it was the head, the next listener starts receiving
 * touches.
 */
public void unRegisterListener(View.OnTouchListener listener) {
	registeredListeners.remove(listener);
}

// only the first registered listener receives the event
@Override
public boolean onTouch(View v, MotionEvent event) {
	// With no registered listeners the result is false, so the touch is not consumed.
	Iterator<View.OnTouchListener> it = registeredListeners.iterator();
	return (it.hasNext() && it.next().onTouch(v, event));
}

public void init() {

}
}
}
