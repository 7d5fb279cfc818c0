/*
 * Declares the operations a playback engine offers (data source setup, including an optional
 * queued next source, transport control, position and duration queries, audio session and volume),
 * plus a callback interface through which the engine reports song start, progress, buffering, end,
 * advance to the next source and errors.
 */
package com.torrilia.www.mcast.player;

import androidx.annotation.Nullable;

public interface Playback {
    interface PlaybackCallbacks {
        void onSongStart();

        void onSongPlaying(int position);

        void onSongBuffering();

        void onSongEnded();

        void onSongWentToNext();

        void onSongError(String errorMessage);
    }

    boolean isSupported(String url);

    boolean isStarted();

    boolean isPlaying();

    boolean isPaused();

    boolean isInitialized();

    boolean pause();

    void stop();

    void release();

    boolean start();

    int duration();

    int position();

    int seek(int ms);

    void setCallbacks(PlaybackCallbacks callbacks);

    /**
     * The annotation allows null here, unlike the single-source setters below.
     */
    void setNextDataSource(@Nullable String nextSource);

    boolean setDataSource(String path);

    boolean setDataSourceAndPlay(String path);

    boolean setAudioSessionId(int sessionId);

    int getAudioSessionId();

    boolean setVolume(float volume);
}
