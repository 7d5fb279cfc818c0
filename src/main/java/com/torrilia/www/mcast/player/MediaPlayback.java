/*
 * One MediaPlayer serves every song. setDataSource resets it, sets listeners and audio attributes,
 * and starts an asynchronous prepare. Boolean flags track the stages: initialized and started once
 * a source is accepted, prepared in onPrepared, and paused after a pause. A start that comes
 * before the source is prepared is remembered and run in onPrepared. The progress tick and every
 * callback run on the main looper, and an error or a failed source resets everything through stop.
 */
package com.torrilia.www.mcast.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;

/**
 * Playback on android.media.MediaPlayer. A source is prepared asynchronously; while it plays,
 * onSongPlaying reports the position about once a second. When a song ends, a source given with
 * setNextDataSource is played next (onSongWentToNext), otherwise onSongEnded is called.
 */
public class MediaPlayback implements Playback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final int PROGRESS_INTERVAL = 1000;

    private final Context mContext;
    /**
     * Main-looper handler, so the progress ticks run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private PlaybackCallbacks mCallbacks = null;
    /**
     * Used once at completion and then cleared.
     */
    private String mszNextSource = null;

    private boolean mbInitialized = false;
    private boolean mbPrepared = false;
    private boolean mbStarted = false;
    private boolean mbPaused = false;
    /**
     * Set when start comes before onPrepared.
     */
    private boolean mbPlayWhenPrepared = false;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback stops, and pause and stop also remove it.
            if (!isPlaying()) return;
            if (mCallbacks != null) mCallbacks.onSongPlaying(position());
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public MediaPlayback(Context context) {
        mContext = context;
    }

    @Override
    public boolean isSupported(String url) {
        // A null URL gives a null scheme and so false.
        String szScheme = url == null ? null : Uri.parse(url).getScheme();
        return "http".equals(szScheme) || "https".equals(szScheme) || "file".equals(szScheme) || "content".equals(szScheme);
    }

    @Override
    public boolean isStarted() {
        return mbStarted;
    }

    @Override
    public boolean isPlaying() {
        // False until prepared, so the player's state is never queried before a source is ready.
        return mbPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mbStarted && mbPaused;
    }

    @Override
    public boolean isInitialized() {
        return mbInitialized;
    }

    @Override
    public boolean pause() {
        if (!mbStarted) return false;
        // Clears a pending start, so a pause during preparation keeps the song from starting.
        mbPlayWhenPrepared = false;
        mbPaused = true;
        mHandler.removeCallbacks(mProgressTick);
        if (isPlaying()) mMediaPlayer.pause();
        return true;
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mProgressTick);
        // reset returns the player to its idle state, so a new source can be set. All flags clear
        // together.
        mMediaPlayer.reset();
        mbInitialized = mbPrepared = mbStarted = mbPaused = mbPlayWhenPrepared = false;
    }

    @Override
    public void release() {
        stop();
        mMediaPlayer.release();
    }

    /**
     * Plays the prepared source, or plays it as soon as it is prepared.
     */
    @Override
    public boolean start() {
        // False until setDataSource has succeeded.
        if (!mbInitialized) return false;
        mbPaused = false;
        if (!mbPrepared) {
            mbPlayWhenPrepared = true;
            return true;
        }
        mMediaPlayer.start();
        // Removing first keeps a single tick loop. Running it at once reports the position now and
        // schedules the next tick.
        mHandler.removeCallbacks(mProgressTick);
        mProgressTick.run();
        return true;
    }

    @Override
    public int duration() {
        return mbPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int position() {
        return mbPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Seeks within the song, clamped to 0..duration, and returns the position sought to; 0 while
     * nothing is prepared.
     */
    @Override
    public int seek(int ms) {
        if (!mbPrepared) return 0;
        // Example: duration 180000 and ms 200000 seek to 180000; ms -5 seeks to 0.
        int iPosition = Math.max(0, Math.min(ms, duration()));
        mMediaPlayer.seekTo(iPosition);
        return iPosition;
    }

    @Override
    public void setCallbacks(PlaybackCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void setNextDataSource(@Nullable String nextSource) {
        mszNextSource = nextSource;
    }

    @Override
    public boolean setDataSource(String path) {
        // Resets the player first, since setDataSource is only legal in the idle state.
        stop();
        try {
            // A partial wake lock keeps the CPU running while the screen is off.
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setDataSource(path);
            // Returns before the stream is ready; onPrepared follows later, or onError if
            // preparing fails.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            stop();
            // String.valueOf turns a null message into the text "null".
            if (mCallbacks != null) mCallbacks.onSongError(String.valueOf(e.getMessage()));
            return false;
        }
        mbInitialized = mbStarted = true;
        // onSongStart fires here, before the source is prepared.
        if (mCallbacks != null) mCallbacks.onSongStart();
        return true;
    }

    @Override
    public boolean setDataSourceAndPlay(String path) {
        // start runs only when the source was accepted.
        return setDataSource(path) && start();
    }

    @Override
    public boolean setAudioSessionId(int sessionId) {
        try {
            mMediaPlayer.setAudioSessionId(sessionId);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public boolean setVolume(float volume) {
        mMediaPlayer.setVolume(volume, volume);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mbPrepared = true;
        if (mbPlayWhenPrepared) {
            mbPlayWhenPrepared = false;
            // Runs the start that was put off because it came before preparation.
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        String szNext = mszNextSource;
        // Cleared first, so each queued source is used at most once.
        mszNextSource = null;
        // If the next source fails, setDataSource has already reported onSongError, and the song
        // still ends normally below.
        if (szNext != null && setDataSourceAndPlay(szNext)) {
            if (mCallbacks != null) mCallbacks.onSongWentToNext();
            return;
        }
        stop();
        if (mCallbacks != null) mCallbacks.onSongEnded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        if (mCallbacks != null) mCallbacks.onSongError("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Reports only while a song should be playing but is not: started, not paused, not yet
        // playing.
        if (mbStarted && !mbPaused && !isPlaying() && mCallbacks != null) mCallbacks.onSongBuffering();
    }
}
