/*
 * Holds the queue as a JSON array with a current index, and drives a MediaPlayback through the
 * Playback interface. Its callbacks move along the queue and publish state to the EventBus, the
 * media session and the notification. Commands arrive as intent actions in onStartCommand, as
 * media session callbacks and as handler messages, and all of them meet in play, pause, stop,
 * next, prev and seek. init must run first: until then mPlayback, the session and the notification
 * are null, and only the isX queries allow that.
 */
package com.torrilia.www.mcast.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.torrilia.mygui.AbstractService;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.Notific;
import com.torrilia.www.mcast.MediaEvent;
import com.torrilia.www.mcast.PlayerEvent;
import com.torrilia.www.mcast.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the queue of HomeCast songs that Player hands over ({"name", "queue": [song, ...]}, each
 * song's stream in "szUrlStream"), and reports every change on the EventBus as MediaEvents: 1 queue
 * or posters changed, 3 song started, 4 playing, 5 progress, 6 ended or stopped, 7 paused, 100
 * error, 23 the state for the play monitor (1 idle, 2 started, 4 playing, 8 paused). It keeps the
 * media session and the notification in step.
 */
public class MediaPlayerService extends AbstractService implements Playback.PlaybackCallbacks {

    /**
     * MediaButtonIntentReceiver builds its actions from this prefix, so it must match the ACTION_
     * constants.
     */
    public static final String MUSIC_PACKAGE_NAME = "com.torrilia.www.mcast";
    public static final String ACTION_TOGGLE_PAUSE = MUSIC_PACKAGE_NAME + ".togglepause";
    public static final String ACTION_PLAY = MUSIC_PACKAGE_NAME + ".play";
    public static final String ACTION_PAUSE = MUSIC_PACKAGE_NAME + ".pause";
    public static final String ACTION_STOP = MUSIC_PACKAGE_NAME + ".stop";
    public static final String ACTION_SKIP = MUSIC_PACKAGE_NAME + ".skip";
    public static final String ACTION_REWIND = MUSIC_PACKAGE_NAME + ".rewind";
    public static final String ACTION_QUIT = MUSIC_PACKAGE_NAME + ".quitservice";

    private Playback mPlayback = null;
    private PlayingNotification mPlayingNotification = null;
    private MediaSessionCompat mMediaSession = null;

    private JSONArray mQueue = new JSONArray();
    private String mszQueueName = "";
    /**
     * -1 means no current song, and getCurrentSong then returns null.
     */
    private int miIndex = -1;
    /**
     * Only 1 wraps around the queue; any other value stops at its ends.
     */
    private int miRepeat = 0;
    /**
     * True once event 4 was posted for the current stretch of playing; later ticks then post only
     * 5.
     */
    private boolean mbPlayingPosted = false;

    private Bitmap mSongPoster = null;
    private Bitmap mGroupPoster = null;
    private Bitmap mDefaultPoster = null;

    /**
     * what 1: load a queue; what 2: load a queue and play the song at arg1. Runs on the main
     * looper, since Player also sends from the WebView's JavaScript thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A plain load stops the current song first. A load-and-play does not need to, since
            // setDataSource resets the player anyway.
            if (msg.what == 1 && isStarted()) stop();
            // Invalid JSON keeps the old queue and does nothing else.
            if ((msg.what == 1 || msg.what == 2) && setQueue((String) msg.obj)) {
                if (msg.what == 2) {
                    playQueue(msg.arg1);
                } else {
                    // Selects the first song without playing it, or -1 for an empty queue.
                    miIndex = mQueue.length() > 0 ? 0 : -1;
                    EventBus.getDefault().post(new MediaEvent(1));
                }
            }
        }
    };

    public void init() {
        // A second call does nothing, so every entry point can call it.
        if (mPlayback != null)
            return;

        // ImageLoader is a process-wide singleton, so it is set up only once, with memory and disk
        // caching.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                    .build());
        }

        mPlayback = new MediaPlayback(this);
        mPlayback.setCallbacks(this);

        setupMediaSession();
        // API 24 and later get their own notification class.
        mPlayingNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new PlayingNotificationImpl24() : new PlayingNotificationImpl();
        mPlayingNotification.init(this);
        mMediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Starts the player first, so an action can arrive before onStartService.
        init();
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        if (null == intent || null == intent.getAction())
            return START_NOT_STICKY;

        switch (intent.getAction()) {
            case ACTION_TOGGLE_PAUSE: toogle(); break;
            case ACTION_PLAY: play(); break;
            case ACTION_PAUSE: pause(); break;
            case ACTION_STOP: stop(); break;
            case ACTION_SKIP: next(true); break;
            case ACTION_REWIND: prev(true); break;
            // Any other action is ignored.
            case ACTION_QUIT: quit(); break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStartService() {
        init();
    }

    @Override
    public void onStopService() {
    }

    @Override
    public void onDestroyService() {
        // Guarded, so destroying before init touches no null fields.
        if (mPlayback != null) {
            mPlayingNotification.stop();
            mMediaSession.release();
            mPlayback.release();
            mPlayback = null;
        }
    }

    /**
     * Message 97 (from AliveService): the player quits.
     */
    @Override
    public void onReceiveMessage(Message msg) {
        if (msg.what == 97) {
            quit();
        }
    }

    /**
     * Stops playing, removes the notification and ends the service.
     */
    public void quit() {
        // Needs init to have run, because the notification and the session are used directly.
        stop();
        mPlayingNotification.stop();
        mMediaSession.setActive(false);
        stopSelf();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void runOnUiThread(Runnable runnable) {
        // Posts to the main looper, whatever thread calls it.
        mHandler.post(runnable);
    }

    public MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /* Queue */

    private boolean setQueue(String szJson) {
        try {
            JSONObject jQueue = new JSONObject(szJson);
            // "queue" must be an array, while "name" is optional and defaults to "". The old queue
            // is kept until parsing succeeds.
            mQueue = jQueue.getJSONArray("queue");
            mszQueueName = jQueue.optString("name", "");
            return true;
        } catch (JSONException e) {
            Notific.getSingleton().error(e.getMessage());
            return false;
        }
    }

    /**
     * Replaces the queue without interrupting the song: the current song is found again by its
     * "uuid" in the new queue.
     */
    public void updateQueue(String szJson) {
        // Read before the queue is replaced, since the lookup needs the old song's uuid.
        JSONObject jCurrent = getCurrentSong();
        if (!setQueue(szJson)) return;

        if (jCurrent != null) {
            for (int i = 0; i < mQueue.length(); ++i) {
                if (jCurrent.optString("uuid").equals(mQueue.optJSONObject(i).optString("uuid"))) {
                    miIndex = i;
                    break;
                }
            }
        }
        // A uuid that is not found keeps the old index number, clamped to the new queue; an empty
        // queue gives -1.
        miIndex = Math.min(miIndex, mQueue.length() - 1);
        // The current song keeps playing; only listeners and the notification are refreshed.
        EventBus.getDefault().post(new MediaEvent(1));
        updateNotification();
    }

    /**
     * Starts the song at index; it plays once its stream is prepared.
     */
    public void playQueue(int index) {
        // An index outside the queue is ignored, and so is -1.
        if (index < 0 || index >= mQueue.length()) return;
        miIndex = index;
        // Old covers are dropped. onSongStart loads the new ones, since setDataSource calls it
        // before returning.
        mSongPoster = null;
        mGroupPoster = null;
        mPlayback.setDataSourceAndPlay(getCurrentSong().optString("szUrlStream"));
    }

    /**
     * The next song, or with repeat on the first one after the last. At the end of the queue a
     * user's skip does nothing, while the end of the last song stops playing.
     */
    public void next(boolean bForce) {
        int iNext = miIndex + 1;
        if (iNext >= mQueue.length()) {
            // Example: three songs at index 2. With repeat 1, the next song is 0. Otherwise a skip
            // does nothing and an ended song stops.
            if (miRepeat != 1 || mQueue.length() == 0) {
                if (!bForce) stop();
                return;
            }
            iNext = 0;
        }
        playQueue(iNext);
    }

    /**
     * The previous song; before the first one, the last with repeat on, else the first again.
     */
    public void prev(boolean bForce) {
        int iPrev = miIndex - 1;
        // Example: index 0 of three songs goes to 2 with repeat 1, or else restarts song 0. An
        // empty queue with repeat gives -1, which playQueue ignores.
        if (iPrev < 0) iPrev = miRepeat == 1 ? mQueue.length() - 1 : 0;
        playQueue(iPrev);
    }

    public boolean play() {
        // Resumes a paused song, starts the current or first song when nothing is started, and
        // leaves a playing song alone.
        if (isPaused()) {
            mPlayback.start();
        } else if (!isStarted()) {
            playQueue(Math.max(miIndex, 0));
        }
        return isStarted();
    }

    public boolean pause() {
        // False with nothing started or already paused.
        if (!isStarted() || isPaused()) return false;
        mPlayback.pause();
        // Reset, so the first tick after resuming posts event 4 again.
        mbPlayingPosted = false;
        postState(7);
        return true;
    }

    public void stop() {
        // Posts 6 even when nothing was playing.
        mPlayback.stop();
        mbPlayingPosted = false;
        postState(6);
    }

    /**
     * Paused plays, playing pauses, not started plays; true when there is a song.
     */
    public boolean toogle() {
        if (!Define.isset(getCurrentSong())) return false;
        // A song that is started but neither playing nor paused, while preparing, is left alone,
        // and the result is still true.
        if (isPaused() || !isStarted()) {
            play();
        } else if (isPlaying()) {
            pause();
        }
        return true;
    }

    public int seek(int iPosition) {
        // The event carries no position, so listeners read the clamped position back through
        // getPosition.
        int iResult = mPlayback.seek(iPosition);
        EventBus.getDefault().post(new MediaEvent(5));
        updateMediaSessionPlaybackState();
        return iResult;
    }

    /**
     * Called when a page comes back: publishes the current state again without changing it.
     */
    public void clientReEnter() {
        if (isStarted()) {
            EventBus.getDefault().post(new MediaEvent(3));
            // Playing and paused exclude each other, so at most one of the two is posted.
            if (isPlaying()) EventBus.getDefault().post(new MediaEvent(4));
            if (isPaused()) EventBus.getDefault().post(new MediaEvent(7));
        }
        EventBus.getDefault().post(new MediaEvent(23, getMonitorState()));
        if (isStarted()) updateNotification();
    }

    private int getMonitorState() {
        // Paused is tested first: a paused song is also started. Example: started and still
        // preparing gives 2.
        return isPaused() ? 8 : isPlaying() ? 4 : isStarted() ? 2 : 1;
    }

    private void postState(int iEvent) {
        EventBus.getDefault().post(new MediaEvent(iEvent));
        EventBus.getDefault().post(new MediaEvent(23, getMonitorState()));
        // Every state change also refreshes the media session and the notification.
        updateNotification();
    }

    /* Playback callbacks */

    @Override
    public void onSongStart() {
        // Runs inside setDataSource, before the stream is prepared, so the state is posted as 3
        // (started).
        mbPlayingPosted = false;
        mMediaSession.setActive(true);
        loadPosters(getCurrentSong());
        postState(3);
    }

    @Override
    public void onSongPlaying(int position) {
        // The first tick of a playing stretch posts 4 and the full state; later ticks post only
        // progress 5.
        if (mbPlayingPosted) {
            EventBus.getDefault().post(new MediaEvent(5));
            return;
        }
        mbPlayingPosted = true;
        postState(4);
    }

    @Override
    public void onSongBuffering() {
        // Only the monitor state 2 is posted; nothing is posted as event 4 or 7.
        EventBus.getDefault().post(new MediaEvent(23, 2));
    }

    @Override
    public void onSongEnded() {
        // Event 6 is posted here only when another song follows. At the end of the queue,
        // next(false) calls stop, which posts 6 itself.
        if (miIndex + 1 < mQueue.length() || miRepeat == 1) {
            EventBus.getDefault().post(new MediaEvent(6));
        }
        next(false);
    }

    @Override
    public void onSongWentToNext() {
        // Moves the queue index on through next(false).
        next(false);
    }

    @Override
    public void onSongError(String errorMessage) {
        Notific.getSingleton().error(errorMessage);
        // Reset, so a later successful start posts event 4 again.
        mbPlayingPosted = false;
        postState(100);
    }

    /* State */

    public boolean isPlaying() {
        // Safe before init: false while there is no playback.
        return mPlayback != null && mPlayback.isPlaying();
    }

    public boolean isStarted() {
        return mPlayback != null && mPlayback.isStarted();
    }

    public boolean isPaused() {
        return mPlayback != null && mPlayback.isPaused();
    }

    public int getPosition() {
        // Needs init; mPlayback is used directly.
        return mPlayback.position();
    }

    public int getDuration() {
        return mPlayback.duration();
    }

    public int getCurrentIndex() {
        return miIndex;
    }

    public int getQueuePosition() {
        return miIndex;
    }

    public int getQueueSize() {
        return mQueue.length();
    }

    public String getCurrentQueueName() {
        return mszQueueName;
    }

    public JSONObject getQueueSongAt(int index) {
        // opt returns null for an index out of range, including -1.
        return mQueue.optJSONObject(index);
    }

    public JSONObject getCurrentSong() {
        return getQueueSongAt(miIndex);
    }

    private String getSongField(String szField) {
        JSONObject jSong = getCurrentSong();
        // A missing song or field gives "".
        return jSong == null ? "" : jSong.optString(szField, "");
    }

    public String getSongName() {
        return getSongField("szName");
    }

    public String getArtistName() {
        return getSongField("szArtist");
    }

    public String getAlbumName() {
        return getSongField("szAlbum");
    }

    public void setRepeat(int iRepeat) {
        miRepeat = iRepeat;
    }

    public int getRepeat() {
        return miRepeat;
    }

    /* Posters: loaded when a song starts, handed out from memory afterwards */

    public boolean haveSongPoster() {
        return Define.isset(getSongField("szUrlPosterTitle"));
    }

    public boolean haveGroupPoster() {
        return Define.isset(getSongField("szUrlPosterGroup"));
    }

    /**
     * The song's cover, or the bundled song icon while it loads or when there is none.
     */
    public Bitmap getSongPoster() {
        if (mSongPoster != null) return mSongPoster;
        // Decoded once on first need and then reused.
        if (mDefaultPoster == null) mDefaultPoster = BitmapFactory.decodeResource(getResources(), R.drawable.icon_song);
        return mDefaultPoster;
    }

    public Bitmap getGroupPoster() {
        return mGroupPoster;
    }

    private void loadPosters(final JSONObject jSong) {
        for (final String szField : new String[] {"szUrlPosterTitle", "szUrlPosterGroup"}) {
            // A field that is missing counts as "" and is skipped.
            if (!Define.isset(jSong.optString(szField, ""))) continue;
            ImageLoader.getInstance().loadImage(jSong.optString(szField), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Compares object identity, so a result for a song no longer current is
                    // dropped. After updateQueue the song is a new object, so its pending covers
                    // are dropped too.
                    if (jSong != getCurrentSong()) return;
                    if (szField.equals("szUrlPosterTitle")) mSongPoster = loadedImage; else mGroupPoster = loadedImage;
                    EventBus.getDefault().post(new PlayerEvent(jSong, loadedImage));
                    EventBus.getDefault().post(new MediaEvent(1));
                    updateNotification();
                }
            });
        }
    }

    /* Media session and notification */

    private static final long MEDIA_SESSION_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_STOP;

    private void setupMediaSession() {
        ComponentName mediaButtonReceiverComponentName = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponentName);
        // Routes button presses to MediaButtonIntentReceiver through this PendingIntent.
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        mMediaSession = new MediaSessionCompat(this, getString(R.string.app_name), mediaButtonReceiverComponentName, mediaButtonReceiverPendingIntent);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(true);
            }

            @Override
            public void onSkipToPrevious() {
                prev(true);
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSeekTo(long position) {
                seek((int) position);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Goes through handleIntent with this service as context, so the command returns
                // to onStartCommand as one of the ACTION_ intents.
                return MediaButtonIntentReceiver.handleIntent(MediaPlayerService.this, mediaButtonEvent);
            }
        });
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setMediaButtonReceiver(mediaButtonReceiverPendingIntent);
    }

    private void updateMediaSessionPlaybackState() {
        // A started song that is neither playing nor paused is reported as buffering, at a
        // playback speed of 1.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(MEDIA_SESSION_ACTIONS)
                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : isPaused() ? PlaybackStateCompat.STATE_PAUSED
                        : isStarted() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_STOPPED, getPosition(), 1)
                .build());
    }

    private void updateNotification() {
        // Does nothing before init or without a current song.
        if (mPlayingNotification == null || getCurrentSong() == null) return;

        mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getSongName())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, miIndex + 1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueueSize())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, haveGroupPoster() && mGroupPoster != null ? mGroupPoster : getSongPoster())
                .build());
        updateMediaSessionPlaybackState();
        mPlayingNotification.update();
    }
}
