/*
 * Keeps one shared controller that binds to CastService and drives the cast panel's mini player,
 * full player, queue list and route picker. bindToService starts and binds the service, and
 * ServiceBinder stores the connected service in the static mCastService; nearly every public
 * method forwards to it and returns a neutral default (false, 0, "" or null) while it is unset.
 * create() inflates and binds the views, and refresh(), show(), hide() and computeSize() rely on
 * those views, so create() must run before them. resume() registers on EventBus and binds the
 * service if no token is held, and release() unbinds and unregisters. CastEvent, OrientationEvent
 * and SizeEvent arrive on the main thread and refresh, show, hide or rebuild the panel.
 */
package com.torrilia.www.mcast.cast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.ItemTouchHelperAdapter;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.OrientationEvent;
import com.torrilia.mygui.SizeEvent;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.mygui.ui.controls.DrawableIcon;
import com.torrilia.mygui.ui.controls.SeekBarProgress;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout;
import com.torrilia.mygui.ui.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.torrilia.www.mcast.MediaEvent;
import com.torrilia.www.mcast.PlayPauseButton;
import com.torrilia.www.mcast.PlayPauseDrawable;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.Player;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.WeakHashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class CastManager implements
        SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Keys are the ContextWrapper instances created in bindToService, so unbindFromService can
     * only find a binder by passing the same wrapper back through its ServiceToken. The weak keys
     * let an entry disappear once its wrapper is no longer referenced.
     */
    private static final WeakHashMap<Context, ServiceBinder> mConnectionMap;    // Тут хранится сессия для текущего контекста приложения! (Один раз)
    /**
     * Set by ServiceBinder.onServiceConnected and cleared by onServiceDisconnected. Because
     * binding completes later on the main thread, this is still unset right after bindToService
     * returns.
     */
    @Nullable
    public static CastService mCastService;
    /**
     * Lazily created by getSingleton; never reset in this class.
     */
    public static CastManager mInstance;
    /**
     * Null means no binding is held: resume() binds only while this is null, and release() unbinds
     * and clears it. A failed bind also leaves it null, so the next resume() tries again.
     */
    ServiceToken mServiceToken;

    static {
        mCastService = null;
        mConnectionMap = new WeakHashMap<>();
    }

    public Cast mpCurrentCast = null;    // Текущий канал.

    // GUI
    BottomSheetDialog mpSelectCastDialog = null;
    /**
     * Replaced on every chooseRoute call. It is resolved with the chosen Cast by ItemAdapter, or
     * rejected with null when the dialog is dismissed or swiped hidden. The isPending checks make
     * sure only the first outcome counts.
     */
    DeferredObject mpSelectCastDialogDeferred = null;

    /**
     * Outer sliding layout taken from the main activity in create(). Its panel height is 0 while
     * the cast panel is hidden and the mini player's height while it is shown.
     */
    SlidingUpPanelLayout mCastSlide = null;

    /**
     * Drawable for the mini play/pause button; the same state changes are mirrored on
     * mPlayPauseFloating everywhere.
     */
    PlayPauseDrawable mMiniDrawableState = null;

    // ADAPTER
    CastAdapter mCastAdapter = null;

    /**
     * Root of the inflated cast_view layout that ButterKnife binds the fields below against; it is
     * replaced on every create().
     */
    View mGlobalView = null;

    /**
     * Set by show() and cleared by hide(); computeSize() only sizes the outer panel while it is
     * true.
     */
    boolean mbVisible = false;

    /**
     * These ButterKnife fields stay unset until create() binds them, so every method that touches
     * them depends on create() having run.
     */
    @BindView(R.id.cast_mini_player)
    View mMiniPlayer;
    @BindView(R.id.btnMiniPlayPause)
    DrawableIcon mPlayPauseMini;
    @BindView(R.id.textAlbumName)
    TextView mszAlbumName;
    @BindView(R.id.textArtistName)
    TextView mszArtistName;
    @BindView(R.id.textCastName)
    TextView mszCastName;
    @BindView(R.id.textMiniCastName)
    TextView mszMiniCastName;
    @BindView(R.id.textMiniSongName)
    TextView mszMiniSongName;
    @BindView(R.id.textSongDuration)
    TextView mszSongDuration;
    @BindView(R.id.textSongName)
    TextView mszSongName;
    @BindView(R.id.textSongPosition)
    TextView mszSongPosition;
    /**
     * Its progress is treated as a percentage of the track duration (progress / 100 × duration) in
     * both the listener and updateTextInfo.
     */
    @BindView(R.id.sliderSong)
    SeekBarProgress mProgressSlider = null;
    @BindView(R.id.sliderVolume)
    SeekBarProgress mVolumeSlider = null;
    @BindView(R.id.progressSong)
    MaterialProgressBar mMiniProgressBar = null;
    @BindView(R.id.playpausefloating)
    PlayPauseButton mPlayPauseFloating = null;
    @BindView(R.id.queue_recyclerview)
    RecyclerView mCastRecyclerList = null;
    /**
     * Inner sliding layout inside the full player; computeSize sets its panel height and back()
     * collapses it first.
     */
    @BindView(R.id.sliding_inner)
    SlidingUpPanelLayout mSliderInner = null;

    public static CastManager getInstance() {
        // Same instance as getSingleton().
        return getSingleton();
    }

    public static CastManager getSingleton() {
        // The unsynchronized check skips the lock once the instance exists. getSync re-checks
        // under the class lock so only one instance is ever created.
        if (mInstance == null) {
            mInstance = getSync();
        }
        return mInstance;
    }

    private static synchronized CastManager getSync() {
        if (mInstance == null) {
            mInstance = new CastManager();
        }

        return mInstance;
    }

    // AVANCE CAST API
    public boolean canCast() {
        // Reports false while no service is bound.
        if (Define.isset(mCastService)) {
            return mCastService.canCast();
        }

        return false;
    }

    public Promise chooseRoute() {
        // Each call builds a new dialog and deferred and overwrites the fields, so only the latest
        // dialog's promise is settled by the handlers below.
        mpSelectCastDialogDeferred = new DeferredObject();
        mpSelectCastDialog = new BottomSheetDialog(ApplicationSingleton.getMainActivity());
        mpSelectCastDialog.setContentView(R.layout.cast_select);

        mpSelectCastDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpSelectCastDialog.dismiss();
            }
        });

        RecyclerView panelList = mpSelectCastDialog.findViewById(R.id.queue_castdevice);
        ItemAdapter adapter = new ItemAdapter();
        panelList.setAdapter(adapter);

        panelList.getAdapter().notifyDataSetChanged();

        panelList.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));

        // A dismiss after ItemAdapter has resolved finds the deferred no longer pending and leaves
        // it resolved; any other dismissal rejects it with null.
        mpSelectCastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mpSelectCastDialogDeferred.isPending()) {
                    mpSelectCastDialogDeferred.reject(null);
                }
            }
        });

        mpSelectCastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Looks up the dialog's sheet container by the material library's
                // design_bottom_sheet id so it can react when the user swipes the sheet fully
                // away.
                BottomSheetBehavior bsBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) dialog).getDelegate()
                        .findViewById(R.id.design_bottom_sheet));
                bsBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // A sheet swiped hidden does not dismiss the dialog by itself, so the
                        // promise is rejected here and the dialog is dismissed explicitly.
                        // onDismiss then sees it already settled.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            if (mpSelectCastDialogDeferred.isPending()) {
                                mpSelectCastDialogDeferred.reject(null);
                            }

                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float slideOffset) {

                    }
                });
            }
        });

        mpSelectCastDialog.show();

        return mpSelectCastDialogDeferred.promise();
    }

    public boolean castQueue(String szType, int iItemId, int iStartPos, int iAlbumSize) {
        // The local player is stopped even when no service is bound, in which case the method then
        // returns false.
        Player.getSingleton().stop();   // Останавливаем текущий канал, если есть такой.
        if (Define.isset(mCastService)) {
            return mCastService.castQueue(szType, iItemId, iStartPos, iAlbumSize);
        }

        return false;
    }

    public boolean castArray(JSONArray jsQueue, int index) {
        // The local player is stopped before the checks, so a null or empty array still stops
        // playback and then returns false.
        Player.getSingleton().stop();   // Останавливаем текущий канал, если есть такой.
        if (!Define.isset(jsQueue)) {
            return false;
        }

        if (jsQueue.length() == 0) {
            return false;
        }

        // An index past the end is clamped to the last item: with 3 items and index 5 the cast
        // starts at index 2. Negative indexes are passed through unchanged.
        if (jsQueue.length() <= index) {
            index = jsQueue.length() - 1;
        }

        if (Define.isset(mCastService)) {
            return mCastService.castArray(jsQueue, index);
        }

        return false;
    }

    public int getSize() {
        // ItemAdapter.getItemCount uses this, so the route list is empty while no service is
        // bound.
        if (Define.isset(mCastService)) {
            return mCastService.getSize();
        }

        return 0;
    }

    public Cast getCast(int index) {
        if (Define.isset(mCastService)) {
            return mCastService.getCast(index);
        }

        return null;
    }

    public void selectCast(Cast cast) {
        if (Define.isset(mCastService)) {
            mCastService.selectCast(cast);
        }
    }

    public void stopCast() {
        if (Define.isset(mCastService)) {
            mCastService.stop();
        }
    }

    public boolean isCasting() {
        if (Define.isset(mCastService)) {
            return mCastService.isCasting();
        }

        return false;
    }

    // EVENT BUS
    public void initEventBus() {
        // Registers at most once, because create() and resume() both call this.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // EVENT BUS
    public void releaseEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // AVANCE LAYOUT
    public void release() {
        // The token is cleared after unbinding so a later resume() binds again.
        if (Define.isset(mServiceToken)) {
            unbindFromService(mServiceToken);
            mServiceToken = null;
        }

        this.releaseEventBus();
    }

    public void resume() {
        this.initEventBus();

        if (!Define.isset(mServiceToken)) {
            // bindToService casts this context to an Activity, so getContext() must return one.
            // The callback is empty but non-null, and ServiceBinder only posts its MediaEvent when
            // a callback is present.
            mServiceToken = bindToService(ApplicationSingleton.getContext(), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                }
            });
        }

        // On the first resume the service is usually not connected yet, so the UI update here is
        // skipped until a later event or resume.
        if (Define.isset(mCastService)) {
            refresh();

            if (mCastService.isCasting()) {
                show();
            }
        }
    }

    public void create() {
        this.initEventBus();

        // Any previous cast_view is removed first, so the create() that runs on orientation
        // changes replaces the panel instead of stacking a second one.
        ViewGroup panelLayout = ApplicationSingleton.getMainActivity()
                .findViewById(R.id.cast_panel);
        panelLayout.removeAllViews();

        mGlobalView = (FrameLayout) ApplicationSingleton.getMainActivity()
                .getLayoutInflater()
                .inflate(R.layout.cast_view, null, false);
        ButterKnife.bind(this, mGlobalView);

        mMiniDrawableState = new PlayPauseDrawable(ApplicationSingleton.getResources().getColor(R.color.colorWhite));
        mPlayPauseMini.setImageDrawable(mMiniDrawableState);

        mCastAdapter = new CastAdapter(ApplicationSingleton.getSingleton().getApplicationContext());
        mCastRecyclerList.setAdapter(mCastAdapter);
        mCastRecyclerList.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));
        mCastRecyclerList.setNestedScrollingEnabled(false);
        mCastAdapter.notifyDataSetChanged();

        mVolumeSlider.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

        // The inner panel starts collapsed; computeSize() sets its height once layout has
        // happened.
        mSliderInner.setPanelState(PanelState.COLLAPSED);

        // Stops the cast and hides the whole panel by setting its height to 0.
        mGlobalView.findViewById(R.id.btnStop)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopCast();
                        hide();
                    }
                });

        mGlobalView.findViewById(R.id.btnClose)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCastSlide.setPanelState(PanelState.COLLAPSED);
                    }
                });

        mGlobalView.findViewById(R.id.next)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Define.isset(mCastService)) { mCastService.next(); }
                    }
                });

        mGlobalView.findViewById(R.id.previous)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Define.isset(mCastService)) { mCastService.prev(); }
                    }
                });

        // The empty listener still makes the mini player clickable, so taps on it are consumed
        // there.
        mMiniPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // After toggling, the icons follow the resulting service state: started and paused shows
        // play, started and not paused shows pause, and not started shows play.
        mPlayPauseFloating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Define.isset(mCastService)) {
                    mCastService.toogle();
                    if (mCastService.isStarted()) {
                        if (mCastService.isPaused()) {
                            mMiniDrawableState.transformToPlay(true);
                            mPlayPauseFloating.pause();
                        } else {
                            mMiniDrawableState.transformToPause(true);
                            mPlayPauseFloating.play();
                        }
                    } else {
                        mMiniDrawableState.transformToPlay(true);
                        mPlayPauseFloating.pause();
                    }
                }
            }
        });

        mPlayPauseMini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Define.isset(mCastService)) {
                    mCastService.toogle();
                    if (mCastService.isStarted()) {
                        if (mCastService.isPaused()) {
                            mMiniDrawableState.transformToPlay(true);
                            mPlayPauseFloating.pause();
                        } else {
                            mMiniDrawableState.transformToPause(true);
                            mPlayPauseFloating.play();
                        }
                    } else {
                        mMiniDrawableState.transformToPlay(true);
                        mPlayPauseFloating.pause();
                    }
                }
            }
        });

        mProgressSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // iStartValue is the slider position when the touch began. iProgressValue is the last
            // position the user dragged to and is applied as a seek on release.
            int iProgressValue = 0;
            int iStartValue = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                iStartValue = seekBar.getProgress();
                iProgressValue = iStartValue;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While nothing is playing or paused, the slider snaps back to its start position
                // and the time text is restored instead of seeking. Otherwise the position is
                // converted from percent to ms: 25 with a 200000 ms track seeks to 50000 ms.
                if (Define.isset(mCastService) && Define.isset(mCastService.getSong())) {
                    if (!mCastService.isPlaying() && !mCastService.isPaused()) {
                        float fDuration = (((float) iStartValue / 100) * (float) mCastService.getDuration());

                        // On rappatrie la position a sa derniere valeure.
                        mszSongPosition.setText(time2String((int) fDuration));
                        seekBar.setProgress(iStartValue);
                    } else {
                        float fDuration = (((float) iProgressValue / 100) * (float) mCastService.getDuration());
                        mCastService.seek((int) fDuration);
                    }
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the position text is updated, for example 40 of 180000 ms
                // shows "01:12"; the actual seek waits for onStopTrackingTouch.
                if (fromUser) {
                    if (Define.isset(mCastService) && Define.isset(mCastService.getSong())) {
                        if (!mCastService.isPlaying() && !mCastService.isPaused()) {
                            float fDuration = (((float) iStartValue / 100) * (float) mCastService.getDuration());

                            // On rappatrie la position a sa derniere valeure.
                            mszSongPosition.setText(time2String((int) fDuration));
                            seekBar.setProgress(iStartValue);
                        } else {
                            iProgressValue = progress;
                            float fDuration = (((float) iProgressValue / 100) * (float) mCastService.getDuration());
                            mszSongPosition.setText(time2String((int) fDuration));
                        }
                    }
                }
            }
        });

        mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int iProgressValue = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider progress is passed to the service unchanged as the volume, and only while
                // a song is loaded.
                if (fromUser) {
                    if (Define.isset(mCastService) && Define.isset(mCastService.getSong())) {
                        mCastService.setVolume(progress);
                    }
                }
            }
        });

        // Measured heights are still 0 before the first layout pass, so computeSize() runs once
        // after it and the listener removes itself. Versions before Jelly Bean only have the older
        // removal method name.
        ViewTreeObserver observer = mGlobalView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    computeSize();

                    // Only needed once, so the listener removes itself.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mGlobalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mGlobalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        // This layout lives in the main activity rather than in mGlobalView, so it survives
        // create() being called again.
        mCastSlide = ApplicationSingleton.getMainActivity().findViewById(R.id.cast_sliding_layout);

        mCastSlide.addPanelSlideListener(this);

        panelLayout.addView(mGlobalView);

        mCastSlide.setAntiDragView(mCastRecyclerList);

        // Offset 0 makes the mini player visible and opaque. If the outer panel is already
        // expanded, offset 1 then hides it again to match.
        refresh();
        onPanelSlide(null, 0.0f);
        if (mCastSlide.getPanelState() == PanelState.EXPANDED) {
            onPanelSlide(null, 1.0f);
        }
    }

    // Mets a jour l'ensemble de la taille.
    public void computeSize() {
        // The inner panel height is the global bottom minus the fixed part's height, clamped at 0,
        // with twice the status bar taken off in landscape. Example: bottom 1920, status bar 72,
        // fixed part 600 gives 1920−72−600=1248, then +72 gives 1320, or 1320−144=1176 in
        // landscape.
        if (Define.isset(mSliderInner)) {
            float fHeightSlider = ApplicationSingleton.getSingleton().getEventSize().mrcGlobal.bottom - SystemUtil.getStatusBarHeight()
                    - mGlobalView.findViewById(R.id.sliding_part_fix).getMeasuredHeight();

            fHeightSlider = Math.max(fHeightSlider + SystemUtil.getStatusBarHeight(), 0);

            if (ApplicationSingleton.getSingleton().getScreenOrientation() == SystemUtil.OrientationManager.ScreenOrientation.LANDSCAPE) {
                fHeightSlider = fHeightSlider - SystemUtil.getStatusBarHeight() * 2;
            }

            mSliderInner.setPanelHeight((int) fHeightSlider);
            mSliderInner.setPanelState(PanelState.COLLAPSED);
            mSliderInner.smoothSlideTo(0, -1);
        }

        // The outer panel gets the mini player's height. While the mini player is GONE (panel
        // expanded), that height is taken from measuring it at the panel's width with its
        // layout-param height.
        if (Define.isset(mCastSlide) && mbVisible) {
            int size = mMiniPlayer.getHeight();
            if (mMiniPlayer.getVisibility() == View.GONE) {
                mMiniPlayer.measure(View.MeasureSpec.makeMeasureSpec(mCastSlide.getWidth(), View.MeasureSpec.EXACTLY),
                        ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, mMiniPlayer.getLayoutParams().height));
                size = mMiniPlayer.getMeasuredHeight();
            }

            mCastSlide.computeScroll();
            mCastSlide.setPanelHeight(size);
        }
    }

    public String time2String(int iTime) {
        // The input is in milliseconds. Formatting in GMT keeps the local zone offset from being
        // added.
        SimpleDateFormat formart = new SimpleDateFormat("mm:ss");
        formart.setTimeZone(TimeZone.getTimeZone("GMT"));
        String szText;

        // Below one hour the result is mm:ss, so 125000 gives "02:05"; otherwise HH:mm:ss, so
        // 3725000 gives "01:02:05". HH wraps at 24 hours, so 90000000 (25 h) gives "01:00:00".
        if (iTime < 3600000) {
            szText = formart.format(iTime);
        } else {
            formart = new SimpleDateFormat("HH:mm:ss");
            formart.setTimeZone(TimeZone.getTimeZone("GMT"));

            szText = formart.format(iTime);
        }

        return szText;
    }

    public void updateTextInfo() {
        // With no service the panel shows the start text, 00:00 times, empty names, zero progress,
        // full volume and the play icon.
        if (!Define.isset(mCastService)) {
            mszMiniCastName.setText(ApplicationSingleton.getString(R.string.szCastStart));
            mszMiniSongName.setText("");
            mszCastName.setText(ApplicationSingleton.getString(R.string.szCastStart));
            mszSongName.setText("");
            mszAlbumName.setText("");
            mszArtistName.setText("");
            mszSongDuration.setText(time2String(0));
            mszSongPosition.setText(time2String(0));
            mMiniProgressBar.setProgress(0);
            mProgressSlider.setProgress(0);
            mVolumeSlider.setProgress(100);
            mMiniDrawableState.transformToPlay(true);
            mPlayPauseFloating.pause();
            return;
        }

        if (mCastService.isStarted()) {
            if (mCastService.isPaused()) {
                mPlayPauseFloating.pause();
                mMiniDrawableState.transformToPlay(true);
            } else {
                mMiniDrawableState.transformToPause(true);
                mPlayPauseFloating.play();
            }
        } else {
            mMiniDrawableState.transformToPlay(true);
            mPlayPauseFloating.pause();
        }

        // Both labels get the 1-based song index capped at the queue size, followed by the queue
        // size: index 4 in a queue of 3 gives 3 and 3.
        mszCastName.setText(String.format(ApplicationSingleton.getString(R.string.szCastPilot), Math.min(mCastService.getSongIndex() + 1, mCastService.getQueueSize()), mCastService.getQueueSize()));
        mszMiniCastName.setText(String.format(ApplicationSingleton.getString(R.string.szCastPilot), Math.min(mCastService.getSongIndex() + 1, mCastService.getQueueSize()), mCastService.getQueueSize()));
        mszMiniSongName.setText(mCastService.getSongName());
        mszSongName.setText(mCastService.getSongName());
        mszAlbumName.setText(mCastService.getAlbumName());
        mszArtistName.setText(mCastService.getArtistName());

        // Position text and volume are left alone while the user is dragging, so the text set by
        // the slider listeners isn't overwritten.
        if (!mProgressSlider.isSeeking()) {
            mszSongPosition.setText(time2String(mCastService.getPosition()));
        }

        if (!mVolumeSlider.isSeeking()) {
            mVolumeSlider.setProgress(mCastService.getVolume());
        }

        mszSongDuration.setText(time2String(mCastService.getDuration()));

        // The guard avoids dividing by zero. Otherwise progress is the percentage played: 30000 of
        // 120000 ms gives 25. The zero branch resets the seek slider even during a drag.
        if (mCastService.getDuration() > 0) {
            mMiniProgressBar.setProgress((int) ((float) mCastService.getPosition() / mCastService.getDuration() * 100));
            if (!mProgressSlider.isSeeking()) {
                mProgressSlider.setProgress((int) ((float) mCastService.getPosition() / mCastService.getDuration() * 100));
            }
        } else {
            mMiniProgressBar.setProgress(0);
            mProgressSlider.setProgress(0);
        }
    }

    public void updateAsyncInfo() {
        JSONObject jsSong = this.getSong();

        Bitmap bmSongPoster = null;
        // The song poster is preferred, then the group poster. If neither flag is set,
        // getSongPoster() is still tried. When no bitmap results, the previous image is left in
        // place.
        if (getSingleton().haveSongPoster()) {
            bmSongPoster = getSingleton().getSongPoster();
        } else {
            if (getSingleton().haveGroupPoster()) {
                bmSongPoster = getSingleton().getGroupPoster();
            }
        }

        if (!Define.isset(bmSongPoster)) {
            bmSongPoster = getSingleton().getSongPoster();
        }

        if (Define.isset(bmSongPoster) && Define.isset(mGlobalView)) {
            ((ImageView) mGlobalView.findViewById(R.id.poster_album)).setImageBitmap(bmSongPoster);
        }

        updateTextInfo();
    }

    // Raffraichi la liste avec les nouvelles infomations.
    void refresh() {
        // Uses mCastAdapter and the bound views, so it requires create() to have run.
        mCastAdapter.notifyDataSetChanged();
        updateTextInfo();
        updateAsyncInfo();
    }

    public void hide() {
        mbVisible = false;
        // A panel height of 0 is also how the CastEvent handler detects that the panel is hidden.
        mCastSlide.setPanelHeight(0);
        this.mCastSlide.setPanelState(PanelState.COLLAPSED);
    }

    public void show() {
        // mbVisible must be set before computeSize(), which only sizes the outer panel while
        // visible. An already expanded panel is left expanded.
        mbVisible = true;
        this.computeSize();
        if (this.mCastSlide.getPanelState() != PanelState.EXPANDED) {
            this.mCastSlide.setPanelState(PanelState.COLLAPSED);
        }
        this.refresh();
    }

    public boolean back() {
        // The inner panel is collapsed before the outer one. The result is true when a back press
        // was consumed.
        if (this.mSliderInner.getPanelState() == PanelState.EXPANDED) {
            this.mSliderInner.setPanelState(PanelState.COLLAPSED);
            return true;
        }

        if (this.mCastSlide.getPanelState() == PanelState.EXPANDED) {
            this.mCastSlide.setPanelState(PanelState.COLLAPSED);
            return true;
        }

        return false;
    }

    @Override
    public void onPanelSlide(View panel, @FloatRange(from = 0.0, to = 1.0) float slideOffset) {
        // The mini player fades as the panel opens: alpha is 1 − offset, so offset 0.25 gives
        // 0.75. At exactly 1 it is hidden.
        if (slideOffset >= 0.0f && slideOffset <= 1.0f) {
            mMiniPlayer.setVisibility(View.VISIBLE);
            mMiniPlayer.setAlpha(1.0f - slideOffset);

            this.mCastSlide.getSlideRange();
        }

        if (slideOffset == 1.0) {
            // Cache le petit lecteur.
            mMiniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
        // Only EXPANDED changes anything here; the mini player becomes visible again through
        // onPanelSlide when the panel moves back.
        switch (newState) {
            case EXPANDED:
                mMiniPlayer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // PLAYER INFO
    public JSONObject getSong() {
        // This and the accessors below it, through playQueue, forward to the service and return
        // null, 0, "" or false while none is bound.
        if (Define.isset(mCastService)) {
            return mCastService.getSong();
        }

        return null;
    }

    public int getSongIndex() {
        if (Define.isset(mCastService)) {
            return mCastService.getSongIndex();
        }

        return 0;
    }

    public int getQueueSize() {
        if (Define.isset(mCastService)) {
            return mCastService.getQueueSize();
        }

        return 0;
    }

    public JSONObject getQueueSongAt(int index) {
        if (Define.isset(mCastService)) {
            return mCastService.getQueueSongAt(index);
        }

        return null;
    }

    public String getSongName() {
        if (Define.isset(mCastService)) {
            return mCastService.getSongName();
        }

        return "";
    }

    public String getAlbumName() {
        if (Define.isset(mCastService)) {
            return mCastService.getAlbumName();
        }

        return "";
    }

    public String getArtistName() {
        if (Define.isset(mCastService)) {
            return mCastService.getArtistName();
        }

        return "";
    }

    public String getAlbumArtistName() {
        if (Define.isset(mCastService)) {
            return mCastService.getAlbumArtistName();
        }

        return "";
    }

    public int getDuration() {
        if (Define.isset(mCastService)) {
            return mCastService.getDuration();
        }

        return 0;
    }

    public int getPosition() {
        if (Define.isset(mCastService)) {
            return mCastService.getPosition();
        }
        return 0;
    }

    public boolean play() {
        if (Define.isset(mCastService)) {
            return mCastService.play();
        }

        return false;
    }

    public boolean pause() {
        if (Define.isset(mCastService)) {
            return mCastService.pause();
        }

        return false;
    }

    public boolean isPlaying() {
        if (Define.isset(mCastService)) {
            return mCastService.isPlaying();
        }

        return false;
    }

    public boolean isStarted() {
        if (Define.isset(mCastService)) {
            return mCastService.isStarted();
        }

        return false;
    }

    public boolean isPaused() {
        if (Define.isset(mCastService)) {
            return mCastService.isPaused();
        }

        return false;
    }

    public boolean next() {
        if (Define.isset(mCastService)) {
            return mCastService.next();
        }

        return false;
    }

    public boolean prev() {
        if (Define.isset(mCastService)) {
            return mCastService.prev();
        }

        return false;
    }

    public boolean seek(int iPos) {
        if (Define.isset(mCastService)) {
            return mCastService.seek(iPos);
        }

        return false;
    }

    boolean playQueue(int index) {
        if (Define.isset(mCastService)) {
            return mCastService.playQueue(index);
        }

        return false;
    }

    /**
     * The branch is chosen from the cast service's state. When the cast is started but neither
     * playing nor paused, nothing happens. Always returns false.
     */
    public boolean toogle() {
        if (!Define.isset(mCastService)) {
            return false;
        }

        // The icons are switched before the service call: a paused cast resumes, a started and
        // playing cast pauses, and a cast not yet started begins playing.
        if (mCastService.isPaused()) {
            mMiniDrawableState.transformToPause(true);
            mPlayPauseFloating.play();
            mCastService.play();
        } else {
            if (mCastService.isStarted()) {
                if (mCastService.isPlaying()) {
                    mMiniDrawableState.transformToPlay(true);
                    mPlayPauseFloating.pause();
                    mCastService.pause();
                }
            } else {
                mMiniDrawableState.transformToPause(true);
                mPlayPauseFloating.play();
                mCastService.play();
            }
        }

        return false;
    }

    public boolean haveGroupPoster() {
        // These poster methods feed the fallback chain in updateAsyncInfo and return false or null
        // while no service is bound.
        if (!Define.isset(mCastService)) {
            return false;
        }

        return mCastService.haveGroupPoster();
    }

    public boolean haveSongPoster() {
        if (!Define.isset(mCastService)) {
            return false;
        }

        return mCastService.haveSongPoster();
    }

    public Bitmap getGroupPoster() {
        if (!Define.isset(mCastService)) {
            return null;
        }

        return mCastService.getGroupPoster();
    }

    public Bitmap getSongPoster() {
        if (!Define.isset(mCastService)) {
            return null;
        }

        return mCastService.getSongPoster();
    }

    public static ServiceToken bindToService(@NonNull Context context, ServiceConnection callback) {
        // The context must be an Activity. An embedded child activity is replaced by its parent so
        // the binding is tied to the outer activity.
        Activity realActivity = ((Activity) context).getParent();
        if (realActivity == null) {
            realActivity = (Activity) context;
        }
        ContextWrapper contextWrapper = new ContextWrapper(realActivity);
        // The service is started before binding, so it stays running after the last unbind.
        contextWrapper.startService(new Intent(contextWrapper, CastService.class));
        ServiceBinder binder = new ServiceBinder(callback);
        // On success the binder is recorded under the new wrapper and a token for that wrapper is
        // returned. On failure null is returned and nothing is recorded.
        if (contextWrapper.bindService(new Intent().setClass(contextWrapper, CastService.class), binder, Context.BIND_AUTO_CREATE)) {
            mConnectionMap.put(contextWrapper, binder);
            return new ServiceToken(contextWrapper);
        }
        return null;
    }

    public static void unbindFromService(@Nullable ServiceToken token) {
        // A null token or a wrapper with no recorded binder returns without unbinding, so calling
        // this twice is harmless.
        if (token == null) {
            return;
        }
        ContextWrapper contextWrapper = token.mWrappedContext;
        ServiceBinder binder = mConnectionMap.remove(contextWrapper);
        if (binder == null) {
            return;
        }
        contextWrapper.unbindService(binder);
        if (mConnectionMap.isEmpty()) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CastEvent cEvent) {
        // Events are ignored while no service is bound. Since the subscriber already runs on the
        // main thread, runOnUiThread runs the block immediately.
        if (Define.isset(mCastService)) {
            ApplicationSingleton.getSingleton()
                    .getActivity()
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Most codes only differ in what is redrawn: full refresh, poster plus
                            // text, or text alone, with the queue list re-notified for some. Codes
                            // not listed are ignored.
                            switch (cEvent.miMessage) {
                                case 1: {
                                    refresh();
                                } break;
                                case 32: {
                                    refresh();
                                } break;
                                case 3: {
                                    updateAsyncInfo();
                                    mCastAdapter.notifyDataSetChanged();
                                } break;
                                case 4: {
                                    updateTextInfo();
                                    mCastAdapter.notifyDataSetChanged();
                                } break;
                                case 5: {
                                    // Only a hidden panel (height 0) is shown here. show() already
                                    // calls refresh(), so the list and text are redrawn more than
                                    // once.
                                    if (mCastSlide.getPanelHeight() == 0) {
                                        refresh();
                                        show();
                                    }
                                    updateTextInfo();
                                } break;
                                case 6: {
                                    updateTextInfo();
                                } break;
                                case 7: {
                                    updateTextInfo();
                                    mCastAdapter.notifyDataSetChanged();
                                } break;
                                case CastEvent.CAST_START: {
                                    show();
                                    refresh();
                                } break;
                                case CastEvent.CAST_STOP: {
                                    hide();
                                } break;
                                case 100: {
                                    // Shows the event's data string as an error notification.
                                    Notific.getSingleton().error(cEvent.mszData);
                                } break;
                            }
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrientationEvent oEvent) {
        // Pour l'instant sa doit recréer les slidingPanel...
        create();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SizeEvent sEvent) {
        // Re-runs the height calculation with the new size from ApplicationSingleton.
        computeSize();
    }

    /**
     * Rows of the route-picker dialog, one per Cast reported by the service. getItemCount is 0
     * while no service is bound, so rows are only bound while getCast can reach the service.
     */
    public class ItemAdapter
            extends RecyclerView.Adapter<ItemAdapter.ViewHolder>
            implements ItemTouchHelperAdapter {

        Context context = ApplicationSingleton.getContext();

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int iPosition) {

        }

        @Override
        public void onItemMove(RecyclerView.ViewHolder viewHolder, int iFromPosition, int iToPosition) {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_single_dark, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int iPosition) {
            final Cast pCast = CastManager.getSingleton().getCast(iPosition);

            ((TextView) viewHolder.itemView.findViewById(R.id.text_primary)).setText(pCast.getName());

            // The selection runs after DoTimeoutManager.timeOut(400, …). The promise is resolved
            // before dismiss() so the dismiss listener finds it settled and does not reject it.
            viewHolder.itemView.findViewById(R.id.item_handle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DoTimeoutManager.getInstance().timeOut(400, new Runnable() {
                        @Override
                        public void run() {
                            CastManager.getSingleton().selectCast(pCast);

                            if (mpSelectCastDialogDeferred.isPending()) {
                                mpSelectCastDialogDeferred.resolve(pCast);
                            }

                            mpSelectCastDialog.dismiss();
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return CastManager.getInstance().getSize();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Bridges Android's connection callbacks to the static mCastService and forwards them to the
     * caller's callback.
     */
    public static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        public ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be an AbstractService.ServiceBinder whose service is a CastService,
            // or the casts fail.
            mCastService = (CastService) ((AbstractService.ServiceBinder) service).getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);

                // The MediaEvent is only posted when a callback was supplied.
                EventBus.getDefault().post(new MediaEvent(31, CastManager.class.toString()));
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs before mCastService is cleared, so it can still reach the service.
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            mCastService = null;
        }
    }

    /**
     * Carries the wrapper that bindToService used as the map key, which unbindFromService needs to
     * find the binder.
     */
    public static final class ServiceToken {
        public ContextWrapper mWrappedContext;
        public ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }
}
