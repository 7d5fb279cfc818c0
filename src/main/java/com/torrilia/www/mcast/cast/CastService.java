/*
 * Runs as an Android service that keeps a list of cast devices, remembers the selected one in
 * mpCurrentCast and passes playback commands and queue queries on to it, falling back to fixed
 * defaults when none is selected. Casting requests (castArray, castQueue) first resolve a device
 * through selectCastDevice, then start playback on it and post a CastEvent. CastEvent messages,
 * arriving through EventBus, drive updateNotification, which pushes song metadata and playback
 * state into a MediaSessionCompat and then refreshes the notification. Media-session callbacks,
 * media buttons and intent actions in onStartCommand all end up in the same play, pause, next,
 * prev, stop and seek methods. init must run before anything that uses the handler, the
 * notification or the session.
 */
package com.torrilia.www.mcast.cast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.ImageUtil;
import com.torrilia.mygui.Notific;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.MediaButtonIntentReceiver;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastService extends AbstractService {
    /**
     * Static, set by init and cleared by onDestroyService; init tests it so a second call returns
     * without rebuilding anything.
     */
    private static CastService mInstance;

    /**
     * Device that receives every forwarded command; set by selectCast and selectCastDevice,
     * cleared by stop and by a CAST_STOP event.
     */
    public Cast mpCurrentCast = null;
    /**
     * Built in initNotification; stop, onStopService and the CAST_STOP event call it without a
     * check, so they need init to have run.
     */
    CastNotification mCastNotification = null;

    private Handler mHandler = null;

    /**
     * Known devices in insertion order; addCast keeps names and mszUUID values unique across
     * entries.
     */
    public ArrayList<Cast> mCastDevice = new ArrayList<>();

    /**
     * Only the first call does any work, because mInstance is set here and checked on entry;
     * onDestroyService clears it, so a service created again runs init again. The
     * handler created here is what runOnUiThread posts to, so init must run before anything calls
     * it.
     */
    public void init() {
        if(Define.isset(mInstance))
            return;
        android.util.Log.v("mediaplayer", "Init mediaplayer service");
        mInstance = this;
        mCastNotification = null;
        mHandler = new Handler();

        // Image loader setup used by the poster getters: disk and memory caching by default,
        // memory cache capped at 10 percent, one size per image in memory, FIFO queue, 4 threads
        // at minimum priority.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration.Builder config =
                new ImageLoaderConfiguration.Builder(this);

        config.denyCacheImageMultipleSizesInMemory();
        config.memoryCacheSizePercentage(10);
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        config.defaultDisplayImageOptions(defaultOptions);
        config.threadPoolSize(4);
        config.threadPriority(Thread.MIN_PRIORITY);
        ImageLoader.getInstance().init(config.build());

        // The Chromecast device is added first, so it is index 0 for getCast.
        addCast(new CastChromeCast());

        // onStartService registers too, and EventBus refuses to register the same subscriber
        // twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The session must exist before setActive; the notification is initialised in between,
        // once the session is set up.
        setupMediaSession();
        initNotification();
        mMediaSession.setActive(true);
    }

    /**
     * Sets the target directly; the device does not have to be in mCastDevice.
     */
    public void selectCast(Cast pCast) {
        mpCurrentCast = pCast;
    }

    /**
     * A device matching any listed entry by name or by mszUUID is not added, and false is
     * returned; a device added gives true. Entries keep insertion order, which is the order
     * getCast indexes.
     */
    public boolean addCast(Cast pCast) {
        boolean bFound = false;
        for(int i=0; i<mCastDevice.size(); ++i) {
            Cast pTmp = mCastDevice.get(i);
            if (pTmp.getName().equals(pCast.getName())) {
                bFound = true;
            }
            if( pTmp.mszUUID.equals(pCast.mszUUID)) {
                bFound = true;
            }
        }
        if(bFound == true)
            return false;
        mCastDevice.add(pCast);
        return true;
    }

    public Cast getCast(int iIndex) {
        // Only the upper bound is checked, so iIndex must be 0 or more.
        if(iIndex >= mCastDevice.size() )
            return null;
        return mCastDevice.get(iIndex);
    }

    /**
     * Stops the device and drops the selection before stopping the notification, so later getters
     * return their defaults.
     */
    public void stop() {
        if(Define.isset(mpCurrentCast)) {
            mpCurrentCast.stop();
            mpCurrentCast = null;
        }
        mCastNotification.stop();
    }

    public boolean isCasting() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.isCasting();
        return false;
    }

    /**
     * Returns at the first enabled device; an empty list gives false.
     */
    public boolean canCast() {
        for(int i=0; i<mCastDevice.size(); ++i) {
            if(mCastDevice.get(i).isEnabled())
                return true;
        }
        return false;
    }

    public int getSize() {
        return mCastDevice.size();
    }

    /**
     * Counts enabled devices, keeping the index of the last one seen; for example, [A disabled, B
     * enabled] gives iEnabled 1 and iIndex 1, so B is selected and returned without asking the
     * user.
     */
    public Promise selectCastDevice() {
        final DeferredObject pDefered = new DeferredObject<>();

        int iEnabled = 0, iIndex = 0;

        for(int i=0; i<mCastDevice.size(); ++i) {
            if(mCastDevice.get(i).isEnabled()) {
                iEnabled++;
                iIndex = i;
            }
        }

        // With no enabled device the user is shown an error and the promise is rejected with an
        // empty string.
        if(iEnabled == 0) {
            Notific.getSingleton().error(ApplicationSingleton.getString(R.string.szErrorNoCastDevice));
            return pDefered.reject("");
        }
        if(iEnabled == 1) {
            mpCurrentCast = mCastDevice.get(iIndex);
            return pDefered.resolve(mpCurrentCast);
        }
        // Two or more enabled devices: the route chooser runs on the main activity's UI thread,
        // and the promise settles only when chooseRoute succeeds. It resolves with the field
        // mpCurrentCast, not with the chooser's result.
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CastManager.getSingleton().chooseRoute().done(new DoneCallback<Cast>() {
                    @Override
                    public void onDone(Cast result) {
                        pDefered.resolve(mpCurrentCast);
                    }
                });
            }
        });

        return pDefered.promise();
    }

    /**
     * With no device selected, this returns true at once and calls itself again after
     * selectCastDevice resolves; a rejection ends there. Once a device is selected, success posts
     * CAST_START, which onEvent turns into a notification update, and failure shows a cast error.
     */
    public boolean castArray(final JSONArray jsQueue, final int iPosition) {
        if(mpCurrentCast == null) {
            selectCastDevice().done(new DoneCallback<Cast>() {
                @Override
                public void onDone(Cast result) {
                    castArray(jsQueue, iPosition);
                }
            });
            return true;
        }
        if(mpCurrentCast != null) {
            mpCurrentCast.castArray(jsQueue, iPosition).done(new DoneCallback<String>() {
                @Override
                public void onDone(String result) {
                    EventBus.getDefault().post(new CastEvent(CastEvent.CAST_START, 0));
                }
            }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    Notific.getSingleton().error(getString(R.string.szErrorCast));
                }
            });
            return true;
        }
        Notific.getSingleton().error(getString(R.string.szErrorNoCastDevice));
        return false;
    }

    /**
     * Same flow as castArray, but passes type, item id, start position and album size to the
     * device instead of a JSON queue.
     */
    public boolean castQueue(final String szType, final int iItemId, final int iStartPos, final int iAlbumSize) {
        if (mpCurrentCast == null) {
            selectCastDevice().done(new DoneCallback<Cast>() {
                @Override
                public void onDone(Cast result) {
                    castQueue(szType, iItemId, iStartPos, iAlbumSize);
                }
            });
            return true;
        }
        if (mpCurrentCast != null) {
            mpCurrentCast.castQueue(szType, iItemId, iStartPos, iAlbumSize).done(new DoneCallback<String>() {
                @Override
                public void onDone(String result) {
                    EventBus.getDefault().post(new CastEvent(CastEvent.CAST_START, 0));
                }
            }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    Notific.getSingleton().error(getString(R.string.szErrorCast));
                }
            });
            return true;
        }
        Notific.getSingleton().error(getString(R.string.szErrorNoCastDevice));
        return false;
    }









    /* Service part */
    public void initNotification() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mCastNotification = new CastNotificationImpl();
        } else {
            mCastNotification = new CastNotificationImpl();
        }
        mCastNotification.init(this);
    }

    /**
     * Posted through the handler, so it runs after the current work on the init thread. It does
     * nothing without a notification or a song. While casting, the session metadata and state are
     * updated before the notification itself.
     */
    public void updateNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null == mCastNotification || !Define.isset(getSong()))
                    return;

                if(isCasting()) {
                    updateMediaSessionMetaData();
                    updateMediaSessionPlaybackState();
                    mCastNotification.update();
                }
            }
        });
    }

    /**
     * Bit mask of the transport actions advertised with each playback state; each has a matching
     * callback in setupMediaSession.
     */
    private static final long MEDIA_SESSION_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_STOP;

    private MediaSessionCompat mMediaSession;

    /**
     * Builds an explicit ACTION_MEDIA_BUTTON intent aimed at MediaButtonIntentReceiver and wraps
     * it in a broadcast PendingIntent, request code 0 and no flags. The same PendingIntent is
     * given to the session constructor and to setMediaButtonReceiver.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiverComponentName = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponentName);

        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0 /* requestCode */, mediaButtonIntent, 0 /* flags */);

        mMediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
                mediaButtonReceiverComponentName, mediaButtonReceiverPendingIntent);


        // Each callback forwards to this service's own method, which forwards to mpCurrentCast, so
        // commands are ignored while no device is selected.
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                CastService.this.play();
            }

            @Override
            public void onPause() {
                CastService.this.pause();
            }

            @Override
            public void onSkipToNext() {
                CastService.this.next();
            }

            @Override
            public void onSkipToPrevious() {
                CastService.this.prev();
            }

            @Override
            public void onStop() {
                CastService.this.stop();
            }

            @Override
            public void onSeekTo(long position) {
                // The session position is a long in ms; narrowing to int wraps values above
                // Integer.MAX_VALUE.
                CastService.this.seek((int) position);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // The receiver's return value tells the session whether the button event was
                // consumed.
                return MediaButtonIntentReceiver.handleIntent(CastService.this, mediaButtonEvent);
            }
        });

        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setMediaButtonReceiver(mediaButtonReceiverPendingIntent);
    }

    @SuppressWarnings("deprecation")
    private void updateMediaSessionMetaData() {

        final JSONObject jSong = getSong();
        try {
            if(jSong.getInt("id") == -1) {
                mMediaSession.setMetadata(null);
                return;
            }
            // The track number is one-based: getSongIndex 0 is stored as track 1. Year is fixed at
            // 0.
            final MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder()

                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getAlbumArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getSongName())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getSongIndex() + 1)
                    .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, 0);

            // The track count is added only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                metaData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueueSize());
            }
            // No album art bitmap is put into the session metadata.
            metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);

            mMediaSession.setMetadata(metaData.build());

        } catch (JSONException ignored) { }
    }

    private void updateMediaSessionPlaybackState() {
        // The position argument is the playback time in ms, with playback speed 1. The state is
        // PLAYING only when isStarted() is true, otherwise PAUSED.
        mMediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(MEDIA_SESSION_ACTIONS)
                        .setState(isStarted() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                                getPosition(), 1)
                        .build());
    }

    /**
     * The first five actions are dispatched by onStartCommand to toogle, pause, play, next and
     * prev.
     */
    public static final String ACTION_TOGGLE_PAUSE = "com.torrilia.www.mcast.cast.togglepause";
    public static final String ACTION_PAUSE = "com.torrilia.www.mcast.cast.pause";
    public static final String ACTION_PLAY = "com.torrilia.www.mcast.cast.play";
    public static final String ACTION_SKIP = "com.torrilia.www.mcast.cast.skip";
    public static final String ACTION_REWIND = "com.torrilia.www.mcast.cast.rewind";
    public static final String ACTION_QUIT = "com.torrilia.www.mcast.cast.quitservice";
    public static final String ACTION_STOP = "com.torrilia.www.mcast.cast.stop";

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if(null == intent)
            return START_NOT_STICKY;

        init();
        if(null == intent.getAction())
            return START_NOT_STICKY;

        switch (intent.getAction()) {
            case ACTION_TOGGLE_PAUSE: toogle(); break;
            case ACTION_PAUSE: pause(); break;
            case ACTION_PLAY: play(); break;
            case ACTION_SKIP: next(); break;
            case ACTION_REWIND: prev(); break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStartService() {
        Log.v("TAG", "################################### Cast Service is Created!");
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyService() {
        Log.v("Service Thread", "################################### Cast Service is Destroyed!");
        mMediaSession.release();
        mInstance = null;
    }

    @Override
    public void onStopService() {
        Log.v("Service Thread ", "################################### Cast Service is stopped!");
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        mCastNotification.stop();
    }


    public static final String MUSIC_PACKAGE_NAME = "com.torrilia.www.mcast.cast";


    /* MediaPlayer part */
    public JSONObject getSong() {

        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getSong();
        }
        return null;
    }

    public int getSongIndex() {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getSongIndex();
        }
        return 0;
    }

    public int getQueueSize() {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getQueueSize();
        }
        return 0;
    }

    public JSONObject getQueueSongAt(int index) {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getQueueSongAt(index);
        }
        return null;
    }
    public String getSongName() {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getSongName();
        }
        return "";
    }
    public String getAlbumName() {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getAlbumName();
        }
        return "";
    }
    public String getArtistName() {
        if(Define.isset(mpCurrentCast)) {
            return mpCurrentCast.getArtistName();
        }
        return "";
    }
    public String getAlbumArtistName() {
        // Joins the album name and artist name with the szStringDotSep string when both pass
        // Define.isset; for "X" and "Y" the result is "X", separator, "Y".
        if(Define.isset(mpCurrentCast)) {
            String szAlbumArtist = mpCurrentCast.getAlbumName();
            if(Define.isset(szAlbumArtist) && Define.isset(mpCurrentCast.getArtistName()))
                szAlbumArtist += ApplicationSingleton.getString(R.string.szStringDotSep);
            szAlbumArtist += mpCurrentCast.getArtistName();
            return szAlbumArtist;
        }
        return "";
    }

    public int getDuration() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.getDuration();
        return 0;
    }

    public int getPosition() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.getPosition();
        return 0;
    }

    /**
     * Paused plays; started and playing pauses; started but not playing sends nothing; not started
     * plays. Returns true whenever a song exists, even when no command was sent.
     */
    public boolean toogle() {
        if(Define.isset(getSong())) {
            if(isPaused()) {
                play();
            } else {
                if(isStarted()) {
                    if(isPlaying()) {
                        pause();
                    }
                } else {
                    play();
                }
            }
            return true;
        }
        return false;
    }

    public boolean play() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.play();
        return false;
    }


    public boolean pause() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.pause();
        return false;
    }

    public boolean isStarted() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.isStarted();
        return false;
    }

    public boolean isPlaying() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.isPlaying();
        return false;
    }

    public boolean isPaused() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.isPaused();
        return false;
    }

    public boolean isEnded() {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.isEnded();
        return false;
    }

    /**
     * Returns true whenever a device is selected, regardless of what the device did.
     */
    public boolean next() {
        if(Define.isset(mpCurrentCast)) {
            mpCurrentCast.next();
            return true;
        }
        return false;
    }

    public boolean prev() {
        if(Define.isset(mpCurrentCast)) {
            mpCurrentCast.prev();
            return true;
        }
        return false;
    }

    public boolean seek(int iPosition) {
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.seek(iPosition);
        return false;
    }


    /**
     * The index is passed to the device only when one is selected.
     */
    public boolean playQueue(int iSongIndex) {
        if(Define.isset(mpCurrentCast))
            mpCurrentCast.playQueue(iSongIndex);
        return false;
    }

    public int getVolume(){
        if(Define.isset(mpCurrentCast))
            return mpCurrentCast.getVolume();
        return 100;
    }

    public void setVolume(int percent){
        if(Define.isset(mpCurrentCast))
            mpCurrentCast.setVolume(percent);
    }

    /**
     * JSONObject.getString throws when the key is absent, so a song without "szUrlPosterGroup"
     * gives false.
     */
    public boolean haveGroupPoster() {
        try {
            JSONObject jSong = getSong();
            if(Define.isset(jSong) && Define.isset(jSong.getString("szUrlPosterGroup")))
                return true;
        } catch (JSONException e) {
            // no group poster in the song data
        }
        return false;
    }

    public boolean haveSongPoster() {
        try {
            JSONObject jSong = getSong();
            if(Define.isset(jSong) && Define.isset(jSong.getString("szUrlPosterTitle")))
                return true;
        } catch (JSONException e) {
            // no title poster in the song data
        }
        return false;
    }

    public Bitmap getGroupPoster() {
        String szUrlPoster = "drawable://" + R.drawable.icon_album;
        try {
            JSONObject jSong = getSong();
            if(Define.isset(jSong) && Define.isset(jSong.getString("szUrlPosterGroup")))
                szUrlPoster = jSong.getString("szUrlPosterGroup");

            if(szUrlPoster.startsWith("file://")) {
                try {
                    return ImageUtil.loadFromUri(Uri.parse(szUrlPoster));
                } catch (IOException e1) {
                    return null;
                }
            }
        } catch (JSONException e) {
            // fall back to loading the current url
        }
        return ImageLoader.getInstance().loadImageSync(szUrlPoster);
    }

    /**
     * Uses the title poster when present, otherwise the song drawable. If a title poster URL fails
     * to load, the default drawable is loaded instead. A JSONException falls back to loading
     * whichever URL was chosen.
     */
    public Bitmap getSongPoster() {
        JSONObject jSong;
        String szUrlPoster = "drawable://" + R.drawable.icon_song;
        try {
            jSong = getSong();

            if(Define.isset(jSong) && Define.isset(jSong.getString("szUrlPosterTitle")))
                szUrlPoster = jSong.getString("szUrlPosterTitle");
            else
                szUrlPoster = "drawable://" + R.drawable.icon_song;

            Bitmap ret = ImageLoader.getInstance().loadImageSync(szUrlPoster);
            // Song poster could not be loaded: use the default title poster
            if(null == ret && Define.isset(jSong.getString("szUrlPosterTitle"))) {
                return ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.icon_song);
            }
            return ret;
        } catch (JSONException e) {
            return ImageLoader.getInstance().loadImageSync(szUrlPoster);
        }
    }

    /**
     * Handler() in init binds to the looper of the thread that ran init, and post always queues,
     * even when called from that thread.
     */
    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void onReceiveMessage(Message msg) {

    }

    /**
     * Delivered on the main thread and posted again through the handler. The listed codes and
     * CAST_START refresh the notification. CAST_STOP drops the selection and stops the
     * notification without calling the device's stop. Any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CastEvent event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(event.miMessage) {
                    case 1:
                        updateNotification();
                        break;
                    case 32:
                        updateNotification();
                        break;
                    case 3:
                        updateNotification();
                        break;
                    case 4:
                        updateNotification();
                        break;
                    case 6:
                        updateNotification();
                        break;
                    case 7:
                        updateNotification();
                        break;
                    case CastEvent.CAST_START:
                        updateNotification();
                        break;
                    case CastEvent.CAST_STOP:
                        mpCurrentCast = null;
                        mCastNotification.stop();
                        break;
                }
            }
        });
    }
}
