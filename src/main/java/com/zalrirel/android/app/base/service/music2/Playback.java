/*
 * Turns a BasicMusicPlayer's state changes into PlaybackStateCompat states for one callback.
 * initialize must run before any player call. playItem resets the player and loads a song, and
 * prepare leads it through PREPARING and PREPARED, where this class starts it. Each reported state
 * is saved in state before the callback hears it. Completion and errors also set state, but they
 * reach the callback only through onCompletion and onError.
 */
package com.zalrirel.android.app.base.service.music2;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zalrirel.android.app.base.service.player.BasicMusicPlayer;

/**
 * Plays one queue item's song through a BasicMusicPlayer and reports its PlaybackStateCompat
 * state, the end of the song and errors to the callback.
 */
public class Playback implements BasicMusicPlayer.StateListener {

    public interface PlaybackCallback {
        void onCompletion();

        void onPlaybackStateChanged(int newState);

        void onError(String error);
    }

    private final Context context;
    /**
     * Null until initialize runs, so every method that touches the player needs it called first.
     */
    private BasicMusicPlayer player;
    private PlaybackCallback callback;
    private int state;
    /**
     * Id of the loaded song, which playItem compares to decide between resuming and reloading;
     * stop clears it.
     */
    private String currentMusicId;

    public Playback(Context context, MusicLibrary musicLibrary) {
        this.context = context;
    }

    public void initialize() {
        player = new BasicMusicPlayer(context);
        player.setListener(this);
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public void setState(int state) {
        // Sets the reported state without telling the callback.
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        // Buffering counts as playing, so a song still being prepared is treated as playing.
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    /**
     * Active while a song is loaded: playing or paused.
     */
    public boolean isActive() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The paused song resumes; any other song is loaded from the start.
     */
    public void playItem(MediaSessionCompat.QueueItem item) {
        // Whatever MediaIds.getMediaIdExtras returns is the song id, and it must parse as a long
        // for setDataSource.
        String musicId = MediaIds.getMediaIdExtras(item.getDescription().getMediaId());
        if (musicId.equals(currentMusicId) && player.getState() == BasicMusicPlayer.PlaybackState.PAUSED) {
            player.start();
            return;
        }
        currentMusicId = musicId;
        player.reset();
        player.setDataSource(Long.parseLong(musicId));
        // Prepares only when setDataSource left the player INITIALIZED; otherwise nothing more
        // happens here.
        if (player.getState() == BasicMusicPlayer.PlaybackState.INITIALIZED) {
            player.prepare();
        }
    }

    public void pause() {
        if (player.getState() == BasicMusicPlayer.PlaybackState.STARTED) {
            player.pause();
        }
    }

    public void stop(boolean notifyListeners) {
        // Clearing the id makes a later playItem of the same song load it again rather than resume
        // it.
        currentMusicId = null;
        player.reset();
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onStateChanged(BasicMusicPlayer.PlaybackState playerState) {
        switch (playerState) {
            case PREPARING:
                report(PlaybackStateCompat.STATE_BUFFERING);
                break;
            case PREPARED:
                // Starting here makes playback begin as soon as preparing ends; the STARTED change
                // that follows reports STATE_PLAYING.
                player.start();
                break;
            case STARTED:
                report(PlaybackStateCompat.STATE_PLAYING);
                break;
            case PAUSED:
                report(PlaybackStateCompat.STATE_PAUSED);
                break;
            case PLAYBACK_COMPLETED:
                // Set without onPlaybackStateChanged; the callback only hears onCompletion.
                state = PlaybackStateCompat.STATE_STOPPED;
                if (callback != null) {
                    callback.onCompletion();
                }
                break;
            case ERROR:
                state = PlaybackStateCompat.STATE_ERROR;
                if (callback != null) {
                    callback.onError("Cannot play song " + currentMusicId);
                }
                break;
            default:
                break;
        }
    }

    private void report(int newState) {
        state = newState;
        if (callback != null) {
            callback.onPlaybackStateChanged(newState);
        }
    }
}
