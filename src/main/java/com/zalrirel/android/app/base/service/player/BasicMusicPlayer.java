/*
 * Wraps one Android MediaPlayer in a state machine whose states are inner objects implementing
 * PlayerState. Public calls and the MediaPlayer's prepared, completion and error callbacks are all
 * forwarded to the current state object, and it decides whether to act, ignore the call or throw.
 * Transitions go through changeState, which runs exit on the old state and enter on the new one.
 * Each enter makes the MediaPlayer call for its state and reports the matching PlaybackState to
 * the optional listener. The usual order is setDataSource while idle, then prepare, wait for the
 * prepared callback, and then start, pause, stop or reset.
 */
package com.zalrirel.android.app.base.service.player;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.zalrirel.android.util.AppLogger;

public class BasicMusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * One instance per state is made with the player; changeState compares states by identity, so
     * reusing these instances is what makes a move into the current state a no-op.
     */
    private PlayerState idleState = new IdleState();
    private PlayerState initializedState = new InitializedState();
    private PlayerState preparingState = new PreparingState();
    private PlayerState preparedState = new PreparedState();
    private PlayerState startedState = new StartedState();
    private PlayerState playbackCompletedState = new PlaybackCompletedState();
    private PlayerState pausedState = new PausedState();
    private PlayerState stoppedState = new StoppedState();
    private PlayerState errorState = new ErrorState();
    private PlayerState endState = new EndState();
    /**
     * The constructor sets this to idleState directly, without running its enter, so the listener
     * is not told of the first IDLE.
     */
    private PlayerState currentState;
    private MediaPlayer mediaPlayer;
    private Context context;
    /**
     * -1 while no song is chosen; set again by IdleState.enter.
     */
    private long songId;
    /**
     * Kept apart from the MediaPlayer because StartedState.enter reapplies it each time playback
     * starts, including after ERROR, where setVolume changes only this field.
     */
    private float volume;
    /**
     * Codes from the last error, -1 until one occurs; 1000000 is the code this class passes itself
     * when setDataSource throws.
     */
    private int errorWhat = -1, errorExtra = -1;
    /**
     * Read into a local in onStateChanged, so a listener cleared between the null check and the
     * call cannot cause a NullPointerException.
     */
    private StateListener listener;

    /**
     * 歌曲播放状态
     */
    public enum PlaybackState {
        IDLE, /*!< 当前还没有选定要播放的歌曲 */
        INITIALIZED, /*!< 当前已经选定好歌曲了 */
        PREPARING, /*!< 播放准备中 */
        PREPARED, /*!< 准备好播放了 */
        STARTED, /*!< 正在播放 */
        PLAYBACK_COMPLETED, /*!< 播放完成 */
        PAUSED, /*!< 播放器暂停了 */
        STOPPED, /*!< 播放器停止了 */
        ERROR, /*!< 出现了问题 */
        END /*!< 播放器已结束 */
    }

    /**
     * 播放状态变化监听器
     */
    public interface StateListener {
        void onStateChanged(PlaybackState state);
    }

    /**
     * 播放器状态
     */
    private interface PlayerState {
        void prepare();
        void setVolume(float volume);
        void onPlayerError(int what, int extra);
        void setDataSource(long id);

        void start();
        void pause();
        void reset();
        void stop();

        void onPlayerPrepared();
        void onPlayerCompletion();

        /**
         * 进入这个状态
         */
        void enter();

        /**
         * 离开这个状态
         */
        void exit();

        /**
         * 得到当前状态，主要用于把当前状态信息转交给播放器外部
         * @return 当前的状态信息
         */
        PlaybackState getState();
    }

    /**
     * Default behaviour for every state: commands not valid for a state throw, volume goes
     * straight to the MediaPlayer, errors record their codes and move to ERROR, reset goes to
     * IDLE, and prepared or completion callbacks are ignored.
     */
    private abstract class AbstractState implements PlayerState {
        @Override
        public void prepare() {
            // For example, calling prepare() while IDLE ends here and throws, because IdleState
            // does not override it.
            throw new RuntimeException();
        }

        @Override
        public void setVolume(float volume) {
            mediaPlayer.setVolume(volume, volume);
        }

        @Override
        public void onPlayerError(int what, int extra) {
            errorWhat = what;
            errorExtra = extra;
            // ErrorState.enter only notifies the listener, so leaving ERROR takes reset(), whose
            // move to IDLE resets the MediaPlayer.
            changeState(errorState);
        }

        @Override
        public void setDataSource(long id) {
            throw new RuntimeException();
        }

        @Override
        public void start() {
            throw new RuntimeException();
        }

        @Override
        public void pause() {
            throw new RuntimeException();
        }

        @Override
        public void reset() {
            AppLogger.debug("BasicMusicPlayer", "AbstractState.reset()");
            // The real work happens in IdleState.enter, which clears songId and resets the
            // MediaPlayer.
            changeState(idleState);
        }

        @Override
        public void stop() {
            // END's enter only notifies the listener. The MediaPlayer itself is not called here.
            // STARTED and PAUSED go to STOPPED instead, which stops the MediaPlayer.
            changeState(endState);
        }

        @Override
        public void onPlayerPrepared() {

        }

        @Override
        public void onPlayerCompletion() {

        }
    }

    private class IdleState extends AbstractState {
        /**
         * Only IDLE accepts a new song; to switch songs from any other state, call reset() first.
         */
        public void setDataSource(long id) {
            AppLogger.debug("BasicMusicPlayer", "IdleState.setDataSource(" + id + ")");
            songId = id;
            changeState(initializedState);
        }

        @Override
        public void reset() {

        }

        @Override
        public void enter() {
            AppLogger.debug("BasicMusicPlayer", "IdleState.enter()");
            songId = -1;
            // Resetting here is what returns the MediaPlayer to a state where it will take a new
            // data source.
            mediaPlayer.reset();
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.IDLE;
        }
    }

    private class InitializedState extends AbstractState {
        @Override
        public void prepare() {
            AppLogger.debug("BasicMusicPlayer", "InitializedState.prepare()");
            // Preparation itself is started by PreparingState.enter.
            changeState(preparingState);
        }

        @Override
        public void enter() {
            AppLogger.debug("BasicMusicPlayer", "InitializedState.enter()");

            // A partial wake lock keeps the CPU running while music plays with the screen off; it
            // is set before the data source.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // The song is looked up by MediaStore row id, e.g. songId 42 becomes the external
            // audio content URI with /42 appended.
            final Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(context, songUri);
                // The listener hears INITIALIZED only if the data source was accepted.
                onStateChanged(getState());
            } catch (Exception e) {
                AppLogger.errorThrowable("BasicMusicPlayer", "song id is " + songId, e);
                // currentState is already this object, so the nested changeState to ERROR runs
                // normally, and the listener sees ERROR without ever seeing INITIALIZED.
                onPlayerError(1000000, -1);
            }
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.INITIALIZED;
        }
    }

    private class PreparingState extends AbstractState {
        @Override
        public void onPlayerPrepared() {
            // Reached through onPrepared; the prepared callback moves the machine only while in
            // PREPARING.
            changeState(preparedState);
        }

        @Override
        public void enter() {
            // prepareAsync returns at once; the later onPrepared callback is what moves the player
            // on to PREPARED.
            mediaPlayer.prepareAsync();
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.PREPARING;
        }
    }

    private class PreparedState extends AbstractState {
        @Override
        public void start() {
            // Reaching PREPARED does not start playback; start() must still be called.
            changeState(startedState);
        }

        @Override
        public void enter() {
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.PREPARED;
        }
    }

    private class StartedState extends AbstractState {
        @Override
        public void start() {
            // A move from STARTED to STARTED would be skipped by changeState, so a repeated
            // start() calls the MediaPlayer directly.
            mediaPlayer.start();
        }

        @Override
        public void pause() {
            changeState(pausedState);
        }

        @Override
        public void stop() {
            // STARTED and PAUSED override stop to stop the MediaPlayer instead of going to END.
            changeState(stoppedState);
        }

        @Override
        public void onPlayerCompletion() {
            // Completion is acted on only here; the other states keep the empty default.
            changeState(playbackCompletedState);
        }

        @Override
        public void enter() {
            // Reapplied on every entry, so a volume set in a state that did not apply it still
            // takes effect.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.STARTED;
        }
    }

    private class PlaybackCompletedState extends AbstractState {
        @Override
        public void start() {
            // Entering STARTED calls mediaPlayer.start again, so playback resumes after
            // completion.
            changeState(startedState);
        }

        @Override
        public void pause() {
            changeState(pausedState);
        }

        @Override
        public void enter() {
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.PLAYBACK_COMPLETED;
        }
    }

    private class PausedState extends AbstractState {
        @Override
        public void start() {
            changeState(startedState);
        }

        /**
         * pause() while already paused does nothing instead of throwing.
         */
        @Override
        public void pause() {

        }

        @Override
        public void stop() {
            changeState(stoppedState);
        }

        @Override
        public void enter() {
            // The MediaPlayer is paused on entry, whether from STARTED or from PLAYBACK_COMPLETED.
            mediaPlayer.pause();
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.PAUSED;
        }
    }

    private class StoppedState extends AbstractState {
        @Override
        public void prepare() {
            // After a stop the MediaPlayer needs a new prepare, so this goes back through
            // PREPARING and waits for onPrepared.
            changeState(preparingState);
        }

        @Override
        public void start() {
            changeState(startedState);
        }

        @Override
        public void enter() {
            mediaPlayer.stop();
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.STOPPED;
        }
    }

    private class ErrorState extends AbstractState {
        @Override
        public void setVolume(float volume) {

        }

        @Override
        public void onPlayerError(int what, int extra) {
            errorWhat = what;
            errorExtra = extra;
            onStateChanged(getState());
        }

        @Override
        public void enter() {
            AppLogger.debug("BasicMusicPlayer", "ErrorState.enter()");
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.ERROR;
        }
    }

    private class EndState extends AbstractState {
        /**
         * Once ended, errors and further stop() calls are ignored; reset() still returns to IDLE.
         */
        @Override
        public void onPlayerError(int what, int extra) {

        }

        @Override
        public void stop() {

        }

        @Override
        public void enter() {
            onStateChanged(getState());
        }

        @Override
        public void exit() {

        }

        @Override
        public PlaybackState getState() {
            return PlaybackState.END;
        }
    }

    /**
     * Starts in IDLE with full volume 1.0 and registers this object for the MediaPlayer callbacks.
     */
    public BasicMusicPlayer(Context context) {
        this.songId = -1;
        this.currentState = idleState;
        this.context = context;
        this.volume = 1.f;
        initMediaPlayer();
    }

    /**
     * Called from inside enter, so listeners run on the calling thread while changeState holds
     * this player's lock; calling back into the player from the same thread works because the lock
     * is reentrant.
     */
    private void onStateChanged(PlaybackState state) {
        StateListener current = listener;
        if (current != null) {
            current.onStateChanged(state);
        }
    }

    /**
     * exit runs before the swap and enter after it, so a change made from inside enter, such as
     * the error in InitializedState.enter, sees the new state as current.
     */
    private synchronized void changeState(PlayerState state) {
        AppLogger.debug("BasicMusicPlayer", "setState(" + state + "), while current state is " + currentState);
        if (currentState != state) {
            currentState.exit();
            currentState = state;
            currentState.enter();
        }
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // The three callbacks below are synchronized, so they are serialized with the public
        // commands.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public synchronized void prepare() {
        currentState.prepare();
    }

    /**
     * Not synchronized: the value is stored first, so StartedState.enter picks it up even when the
     * current state ignores it.
     */
    public void setVolume(float v) {
        this.volume = v;
        currentState.setVolume(v);
    }

    public synchronized void setDataSource(long id) {
        currentState.setDataSource(id);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        currentState.start();
    }

    public synchronized void pause() {
        currentState.pause();
    }

    public synchronized void reset() {
        currentState.reset();
    }

    public synchronized void stop() {
        currentState.stop();
    }

    /**
     * Not synchronized, so it may return a state that is changing at that moment.
     */
    public PlaybackState getState() {
        return currentState.getState();
    }

    public synchronized int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Callbacks from any other MediaPlayer instance are ignored.
        if (mediaPlayer != mp) {
            return;
        }
        currentState.onPlayerCompletion();
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != mp) {
            return false;
        }

        currentState.onPlayerError(what, extra);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != mp) {
            return;
        }
        currentState.onPlayerPrepared();
    }
}
