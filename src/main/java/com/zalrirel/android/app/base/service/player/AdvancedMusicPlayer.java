/*
 * Plays a queue of device audio tracks chosen from MediaStore, as a state machine whose states
 * react to play requests, play/pause, skips, stop, query results, audio-focus changes and playback
 * events of a wrapped BasicMusicPlayer. Callbacks from the cursor loader, the audio manager and
 * the BasicMusicPlayer, and the public skip and stop methods, post numbered messages to one
 * Handler, which hands each to the current PlayerState, so those changes run one at a time on the
 * handler's thread. A media-button press reaches MediaButtonReceiver2, is rebroadcast as a key
 * code and picked up by mediaKeyReceiver, which switches states directly. SongQueue holds the
 * loaded cursor and current position and picks the next id by RepeatMode; the states turn those
 * ids into reset, setDataSource, prepare and start calls on the player.
 */
package com.zalrirel.android.app.base.service.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.zalrirel.android.util.AppLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

class AdvancedMusicPlayer implements Loader.OnLoadCompleteListener<Cursor>, AudioManager.OnAudioFocusChangeListener, BasicMusicPlayer.StateListener {

    /**
     * Only the _id column is queried, since SongQueue reads nothing else from the cursor.
     */
    private static final String[] PROJECTION = new String[]{"_id"};

    /**
     * May stay null, in which case notifyPropertyChanged does nothing.
     */
    private StateListener stateListener;

    /**
     * Its fields are overwritten by copyFrom rather than the object being replaced, and loadSongs
     * reads them when building the query.
     */
    private PlayRequest playRequest = new PlayRequest();
    private SongQueue queue = new SongQueue();

    private Context context;
    /**
     * Keeps register and unregister paired: a second register while set, or an unregister while
     * clear, is skipped.
     */
    private boolean receiverRegistered;
    private ComponentName mediaButtonComponent;
    private AudioManager audioManager;

    /**
     * Each state is a single instance created once, so setState can compare by reference and skip
     * re-entering the current one.
     */
    private PlayerState idleState = new IdleState();
    private PlayerState loadedState = new LoadedState();
    private PlayerState restartState = new RestartState();
    private PlayerState duckingState = new DuckingState();
    private PlayerState startingState = new StartingState();
    private PlayerState playingState = new PlayingState();
    private PlayerState stoppedState = new StoppedState();

    /**
     * Starts idle; it changes only through setState, called from the handler's states and from
     * mediaKeyReceiver.
     */
    private PlayerState state = idleState;
    private BasicMusicPlayer audioPlayer;

    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that constructs
     * this player, which must have one. Codes: 0 play request, 1 play, 2 next, 3 previous, 4 stop,
     * 5 cursor loaded, 6 focus change with the code in arg1, 7 player event; any other code is
     * dropped by the switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppLogger.debug("AdvancedMusicPlayer", "handleMessage(" + msg.what + "), current state is " + state);

            switch (msg.what) {
                case 0:
                    state.onPlayRequest((PlayRequest) msg.obj);
                    break;
                case 1:
                    state.onPlay();
                    break;
                case 2:
                    state.onNext();
                    break;
                case 3:
                    state.onPrevious();
                    break;
                case 4:
                    state.onStop();
                    break;
                case 5:
                    state.onCursorLoaded((Cursor) msg.obj);
                    break;
                case 6:
                    state.onFocusChange(msg.arg1);
                    break;
                case 7:
                    state.onPlayerEvent((BasicMusicPlayer.PlaybackState) msg.obj);
                    break;
            }
        }
    };

    private BroadcastReceiver mediaKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handle media button event
            AppLogger.debug("AdvancedMusicPlayer", "onReceive(...)");
            // A missing extra gives -1, which matches no case below, so such a broadcast does
            // nothing.
            int keyCode = intent.getIntExtra("key.event", -1);
            AppLogger.debug("AdvancedMusicPlayer", "key code is " + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/pause toggles: outside loadedState it enters loadedState, whose onEnter
                    // resumes a paused player or starts the current song; inside it, duckingState
                    // is entered, whose onEnter pauses a started player.
                    if (!isLoaded()) {
                        setState(loadedState);
                    } else {
                        setState(duckingState);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    skipToNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    skipToPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Play and pause call setState at once on the receiver's thread, while next
                    // and previous go through the handler.
                    setState(loadedState);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    setState(duckingState);
                    break;
            }
        }
    };

    public AdvancedMusicPlayer(Context context) {
        this.context = context;
        // Names MediaButtonReceiver2 so AudioManager can route hardware media buttons to it.
        mediaButtonComponent = new ComponentName(this.context,
                MediaButtonReceiver2.class.getName());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioPlayer = new BasicMusicPlayer(context);
        audioPlayer.setListener(this);
    }

    /**
     * Builds an IN clause with one placeholder per id, e.g. ids [4, 9, 12] give "_id in (?,?,?)",
     * lining up with the array from toStringArray; the first "?" is always written and the loop
     * starts at 1.
     */
    private String buildSelection(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        sb.append(MediaStore.Audio.AudioColumns._ID).append(" in (?");
        for (int i = 1; i < ids.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Turns ids into the decimal strings that selection arguments need, in list order so each
     * matches its placeholder.
     */
    private String[] toStringArray(List<Long> numbers) {
        String[] results = new String[numbers.size()];

        Iterator<Long> iterator = numbers.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            results[i] = Long.toString(iterator.next().longValue());
            i++;
        }

        return results;
    }

    /**
     * Chooses the filter in priority order: includeAll first, then a non-negative album id, then a
     * non-negative artist id, else every audio row on external storage. Rows come sorted by title,
     * so queue positions follow title order.
     */
    private void loadSongs() {
        String selection;
        Uri cursorUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] selectionArgs;
        if (playRequest.includeAll) {
            List<Long> favoriteIds = MusicConfig.getFavoriteIds(context);
            selection = buildSelection(favoriteIds);
            selectionArgs = toStringArray(favoriteIds);
        } else if (playRequest.albumId >= 0) {
            selection = "album_id=?";
            selectionArgs = new String[1];
            selectionArgs[0] = "" + playRequest.albumId;
        } else if (playRequest.artistId >= 0) {
            selection = "artist_id=?";
            selectionArgs = new String[1];
            selectionArgs[0] = "" + playRequest.artistId;
        } else {
            selection = null;
            selectionArgs = null;
        }
        // Kept in the queue so SongQueue.reset can detach and cancel it when a new request or stop
        // arrives.
        queue.cursorLoader = new CursorLoader(context, cursorUri, PROJECTION, selection, selectionArgs, "title ASC");
        // Results come back through onLoadComplete, which posts message 5 so the cursor reaches
        // the current state on the handler thread.
        queue.cursorLoader.registerListener(0, this);
        queue.cursorLoader.startLoading();
    }

    /**
     * The old state's onExit runs before the new state's onEnter; asking for the current state
     * does nothing, so its onEnter is not re-run.
     */
    private void setState(PlayerState newState) {
        if (state != newState) {
            state.onExit();
            state = newState;
            state.onEnter();
        }
    }

    /**
     * Listens for the key codes rebroadcast by MediaButtonReceiver2 and asks AudioManager to route
     * media buttons to that receiver; called when focus is granted or gained.
     */
    private void registerMediaButtonReceiver() {
        AppLogger.debug("AdvancedMusicPlayer", "registerMediaButtonEventReceiver()");
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.app.android.sauna.appbase.action.send_media_button_event");
            context.registerReceiver(mediaKeyReceiver, filter);

            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .registerMediaButtonEventReceiver(mediaButtonComponent);

            AppLogger.debug("AdvancedMusicPlayer", "done");
            receiverRegistered = true;
        }
    }

    /**
     * Undoes both registrations in reverse order; called on focus loss and when stopping.
     */
    private void unregisterMediaButtonReceiver() {
        AppLogger.debug("AdvancedMusicPlayer", "unregisterMediaButtonEventReceiver()");
        if (receiverRegistered) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .unregisterMediaButtonEventReceiver(mediaButtonComponent);

            context.unregisterReceiver(mediaKeyReceiver);
            AppLogger.debug("AdvancedMusicPlayer", "done");
            receiverRegistered = false;
        }
    }

    /**
     * A null cursor is posted too; SongQueue.setCursor logs it as a failed query.
     */
    public void onQueryComplete(Loader<Cursor> loader, Cursor data) {
        handler.sendMessage(handler.obtainMessage(5, data));
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        onQueryComplete(loader, data);
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onStateChanged(BasicMusicPlayer.PlaybackState state) {
        // Any playback event not yet handled is dropped first, so if events pile up only the
        // latest reaches the state.
        handler.removeMessages(7);
        handler.sendMessage(handler.obtainMessage(7, state));
    }

    private boolean requestAudioFocus() {
        AppLogger.debug("AdvancedMusicPlayer", "requestAudioFocus");
        // True only when focus is granted at once; any other result makes LoadedState fall back to
        // restartState.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        AppLogger.debug("AdvancedMusicPlayer", "abandonAudioFocus()");
        audioManager.abandonAudioFocus(this);
    }

    private void notifyPropertyChanged(PlayerProperty playerProperty) {
        if (stateListener != null) {
            stateListener.onPropertyChanged(playerProperty);
        }
    }

    public boolean isLoaded() {
        // Compared by reference with the single loadedState instance; the play/pause key toggle
        // relies on it.
        return state == loadedState;
    }

    public void skipToNext() {
        // These only post messages; the current state decides what a skip means, and idle and
        // stopped states ignore them.
        handler.sendEmptyMessage(2);
    }

    public void skipToPrevious() {
        handler.sendEmptyMessage(3);
    }

    public void stop() {
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        // Media-button routing follows focus: registered on gain, removed on full or transient
        // loss, kept while ducking. The state machine still gets every change through message 6
        // afterwards.
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                registerMediaButtonReceiver();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                unregisterMediaButtonReceiver();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
        handler.sendMessage(handler.obtainMessage(6, focusState, -1));
    }

    /**
     * One method per handler message, plus onEnter and onExit, which setState calls around each
     * change.
     */
    private interface PlayerState {

        void onPlay();

        void onFocusChange(int focusState);

        void onCursorLoaded(Cursor data);

        void onPlayRequest(PlayRequest playRequest);

        void onPlayerEvent(BasicMusicPlayer.PlaybackState state);

        void onNext();

        void onPrevious();

        void onStop();

        void onEnter();

        void onExit();
    }

    public interface StateListener {

        void onPropertyChanged(PlayerProperty property);
    }

    /**
     * An id of -1 means not set: loadSongs filters on album or artist only when that id is zero or
     * more, and includeAll overrides both. songId is the track played first while the query runs.
     */
    private class PlayRequest {
        public long songId = -1;
        public long artistId = -1;
        public long albumId = -1;
        public boolean includeAll;

        /**
         * Copies field by field into the player's own instance, so later changes to the passed
         * request do not reach it.
         */
        public void copyFrom(PlayRequest work) {
            this.songId = work.songId;
            this.artistId = work.artistId;
            this.albumId = work.albumId;
            this.includeAll = work.includeAll;
        }

        @Override
        public String toString() {
            return "PlayRequest(" + songId + ", " + artistId + ", " + albumId + ", " + includeAll + ")";
        }
    }

    public enum PlayerProperty {
        SONG, LOOP_METHOD, PLAY_STATE
    }

    /**
     * Decides how SongQueue.advance and retreat move: ONCE stops at the ends, ALWAYS wraps,
     * CURRENT_SONG keeps the same id, RANDOM picks any row.
     */
    public enum RepeatMode {
        ONCE, ALWAYS, CURRENT_SONG, RANDOM
    }

    private class SongQueue {
        /**
         * volatile, so a read on another thread sees the latest write.
         */
        public volatile RepeatMode repeatMode = RepeatMode.ONCE;

        //最近一次的查询结果
        public Cursor cursor;

        //当前歌曲是否是第一次播放
        public boolean started;
        //查询是否已经完成
        public boolean cursorLoaded;
        //上一首歌曲播放结束时，查询尚未完成，需要挂起播放结束事件。
        public boolean completionPending;

        //当前歌曲的ID
        public volatile long currentSongId = -1000L;
        //当前歌曲在查询结果中的位置
        public int position = -1000;

        /**
         * Kept so reset can detach this player as listener and cancel a load still running.
         */
        public CursorLoader cursorLoader;

        /**
         * Looks up currentSongId in the new cursor: a match sets position to its row, e.g. id 42
         * on row 3 gives 3; if position is still the -1000 sentinel with no match it becomes -1,
         * so advance then moves to row 0. An empty or null cursor leaves position as it was.
         * cursorLoaded is set in every case, so advance and retreat stop just returning the
         * current id.
         */
        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
            if (cursor == null) {
                AppLogger.warn("AdvancedMusicPlayer", "fail to query");
            } else {
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                    do {
                        if (cursor.getLong(idColumn) == currentSongId) {
                            position = cursor.getPosition();
                            break;
                        }
                    } while (cursor.moveToNext());

                    // the current song is not in the result
                    if (position == -1000) {
                        position = -1;
                    }
                } else {
                    AppLogger.warn("AdvancedMusicPlayer", "no media on device");
                }
            }
            cursorLoaded = true;
        }

        /**
         * Unregisters the listener before cancelling so a late result is not delivered, then
         * closes the cursor and clears every flag.
         */
        public void reset(Loader.OnLoadCompleteListener<Cursor> listener) {
            if (cursorLoader != null) {
                cursorLoader.unregisterListener(listener);
                cursorLoader.cancelLoad();
                cursorLoader.stopLoading();
                cursorLoader = null;
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            currentSongId = -1000L;
            position = -1000;

            // Clearing started and cursorLoaded is what makes LoadedState.onEnter call loadSongs
            // again.
            cursorLoaded = started = completionPending = false;
        }

        /**
         * Returns -1 when the position is outside the cursor, which callers read as nothing to
         * play.
         */
        private long idAt(int i) {
            if (queue.cursor.moveToPosition(i)) {
                int idColumn = queue.cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                return queue.cursor.getLong(idColumn);
            }
            return -1;
        }

        /**
         * Returns the next song id, or -1 to stop. Before the query finishes it returns the
         * current id, so the caller replays it; after a failed query only ONCE stops. With 5 rows:
         * ONCE at position 4 returns -1, ALWAYS at 4 wraps to 0, and position -1 from a song not
         * in the results moves to 0.
         */
        public long advance() {
            if (!cursorLoaded) {
                return currentSongId;
            }

            if (cursor == null) {
                switch (repeatMode) {
                    case ONCE:
                        return -1;
                    case ALWAYS:
                    case CURRENT_SONG:
                    case RANDOM:
                        return this.currentSongId;
                    default:
                        throw new RuntimeException();
                }
            } else {
                int newPosition = position;
                switch (repeatMode) {
                    case ONCE:
                        if (newPosition == cursor.getCount() - 1) {
                            return -1;
                        }
                        newPosition = newPosition + 1;
                        break;
                    case ALWAYS:
                        newPosition = newPosition == (cursor.getCount() - 1) ? 0 : newPosition + 1;
                        break;
                    case CURRENT_SONG:
                        return this.currentSongId;
                    case RANDOM:
                        // Any row, possibly the current one again.
                        newPosition = new Random().nextInt(queue.cursor.getCount());
                        break;
                    default:
                        throw new RuntimeException();
                }
                this.position = newPosition;
                this.currentSongId = idAt(newPosition);
                return this.currentSongId;
            }
        }

        /**
         * Used by RestartState to start over from row 0; without a loaded cursor the current song
         * stays.
         */
        public void resetToFirst() {
            if (cursorLoaded && cursor != null) {
                this.position = 0;
                this.currentSongId = idAt(position);
            }
        }

        /**
         * Mirrors advance going backwards: ONCE returns -1 at row 0 or below, ALWAYS wraps row 0
         * to the last row, e.g. with 5 rows from 0 to 4.
         */
        public long retreat() {
            if (!cursorLoaded) {
                return this.currentSongId;
            }

            if (cursor == null) {
                switch (repeatMode) {
                    case ONCE:
                        return -1;
                    case ALWAYS:
                    case CURRENT_SONG:
                    case RANDOM:
                        return this.currentSongId;
                    default:
                        throw new RuntimeException();
                }
            } else {
                int newPos = this.position;
                switch (repeatMode) {
                    case ONCE:
                        if (newPos > 0) {
                            newPos -= 1;
                        } else {
                            return -1;
                        }
                        break;
                    case ALWAYS:
                        // Set to the count first so the shared decrement below lands on the last
                        // index.
                        if (newPos == 0) {
                            newPos = cursor.getCount();
                        }
                        newPos -= 1;
                        break;
                    case CURRENT_SONG:
                        return this.currentSongId;
                    case RANDOM:
                        newPos = new Random().nextInt(queue.cursor.getCount());
                        break;
                    default:
                        throw new RuntimeException();
                }
                this.position = newPos;
                this.currentSongId = idAt(newPos);
                return currentSongId;
            }
        }

    }

    /**
     * On entry it reports PLAY_STATE and pauses a started player or resets one in any other state;
     * play returns to loadedState, which resumes a paused player. Focus changes only set the
     * volume: 0.1 when ducking is allowed, 1 on gain.
     */
    private class DuckingState extends BaseState {

        @Override
        public void onPlay() {
            setState(loadedState);
        }

        @Override
        public void onFocusChange(int focusState) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioPlayer.setVolume(1);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioPlayer.setVolume(0.1f);
                    break;
            }
        }

        @Override
        public void onNext() {
            // Next moves with retreat and previous with advance; a negative id ends in
            // restartState, otherwise the player is reset and loadedState is entered to play the
            // new current id.
            if (queue.retreat() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onPrevious() {
            if (queue.advance() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onEnter() {
            notifyPropertyChanged(PlayerProperty.PLAY_STATE);
            switch (audioPlayer.getState()) {
                case STARTED:
                    audioPlayer.pause();
                    break;
                default:
                    audioPlayer.reset();
                    break;
            }
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Reached when the queue runs out, focus is refused or a skip passes an end; it resets the
     * player and waits. Play rewinds the queue to row 0 and re-enters loadedState.
     */
    private class RestartState extends BaseState {

        @Override
        public void onPlay() {
            queue.resetToFirst();
            setState(loadedState);
        }

        @Override
        public void onFocusChange(int focusState) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioPlayer.setVolume(1);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioPlayer.setVolume(0.1f);
                    break;
            }
        }

        @Override
        public void onEnter() {
            notifyPropertyChanged(PlayerProperty.PLAY_STATE);
            audioPlayer.reset();
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Starts a song on entry, drives the player from INITIALIZED through PREPARED to start, and
     * moves on when a song completes or fails.
     */
    private class LoadedState extends BaseState {

        /**
         * reset comes before setDataSource so the player leaves whatever song or error it was in;
         * the INITIALIZED and PREPARED events below carry playback on.
         */
        private void startPlayback() {
            audioPlayer.reset();
            audioPlayer.setDataSource(queue.currentSongId);
        }

        private void playOrRestart() {
            if (queue.advance() >= 0) {
                startPlayback();
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onPlay() {
            // Play here pauses, by switching to duckingState.
            setState(duckingState);
        }

        @Override
        public void onFocusChange(int focusState) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioPlayer.setVolume(1);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Full loss goes to startingState, which pauses; transient loss goes to
                    // playingState, which pauses a started player or resets another. Both come
                    // back here on gain.
                    setState(startingState);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    setState(playingState);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioPlayer.setVolume(0.1f);
                    break;
            }
        }

        @Override
        public void onCursorLoaded(Cursor data) {
            queue.setCursor(data);
            // A completion or error that came before the query finished set this flag; it is acted
            // on now that the queue has positions.
            if (queue.completionPending) {
                playOrRestart();
            }
        }

        @Override
        public void onPlayRequest(PlayRequest playRequest) {
            audioPlayer.reset();
            AdvancedMusicPlayer.this.playRequest.copyFrom(playRequest);
            queue.reset(AdvancedMusicPlayer.this);
            // setState does nothing when the target is the current state, so onEnter is called
            // directly. Because the queue was just reset, it takes the loadSongs branch.
            onEnter();
        }

        @Override
        public void onPlayerEvent(BasicMusicPlayer.PlaybackState state) {
            switch (state) {
                case INITIALIZED:
                    // Listeners get SONG once a new data source is set, before it is prepared.
                    notifyPropertyChanged(PlayerProperty.SONG);
                    audioPlayer.prepare();
                    break;
                case PREPARED:
                    audioPlayer.start();
                    break;
                // With the cursor loaded, completion falls through into the error case so both
                // advance the queue; before that, both only set completionPending.
                case PLAYBACK_COMPLETED:
                    if (!queue.cursorLoaded) {
                        queue.completionPending = true;
                        break;
                    }
                case ERROR:
                    if (!queue.cursorLoaded) {
                        queue.completionPending = true;
                        break;
                    }
                    playOrRestart();
                    break;
            }
        }

        @Override
        public void onNext() {
            // Next moves with retreat, previous with advance through playOrRestart; past an end in
            // ONCE mode the player goes to restartState.
            if (queue.retreat() >= 0) {
                startPlayback();
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onPrevious() {
            playOrRestart();
        }

        @Override
        public void onEnter() {
            notifyPropertyChanged(PlayerProperty.PLAY_STATE);

            // Without focus nothing plays; with it, media buttons are routed to this player.
            if (requestAudioFocus()) {
                registerMediaButtonReceiver();
            } else {
                setState(restartState);
                return;
            }

            // A queue already loaded or started means a resume or a skip: a paused player
            // continues where it was, anything else starts the current id afresh.
            if (queue.cursorLoaded || queue.started) {
                if (audioPlayer.getState() == BasicMusicPlayer.PlaybackState.PAUSED) {
                    audioPlayer.start();
                    return;
                }
            } else {
                //load the songs
                loadSongs();
                // started is set so re-entering before the query finishes starts no second load;
                // the requested song plays right away while the query runs.
                queue.started = true;
                queue.currentSongId = playRequest.songId;
            }

            startPlayback();
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Entered on full focus loss; onEnter always pauses. Focus gain or play restores loadedState,
     * which resumes a paused player, and skips move the queue, reset the player and enter
     * loadedState to play the new id.
     */
    private class StartingState extends BaseState {

        @Override
        public void onPlay() {
            setState(loadedState);
        }

        @Override
        public void onFocusChange(int focusState) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioPlayer.setVolume(1);
                    setState(loadedState);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioPlayer.setVolume(0.1f);
                    break;
            }
        }

        @Override
        public void onNext() {
            if (queue.retreat() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onPrevious() {
            if (queue.advance() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onEnter() {
            notifyPropertyChanged(PlayerProperty.PLAY_STATE);
            audioPlayer.pause();
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Entered on transient focus loss; pauses a started player or resets one in any other state.
     * Gain or play returns to loadedState, and a full loss moves on to startingState.
     */
    private class PlayingState extends BaseState {

        @Override
        public void onPlay() {
            setState(loadedState);
        }

        @Override
        public void onFocusChange(int focusState) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioPlayer.setVolume(1);
                    setState(loadedState);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    setState(startingState);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioPlayer.setVolume(0.1f);
                    break;
            }
        }

        @Override
        public void onNext() {
            if (queue.retreat() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onPrevious() {
            if (queue.advance() >= 0) {
                audioPlayer.reset();
                setState(loadedState);
            } else {
                setState(restartState);
            }
        }

        @Override
        public void onEnter() {
            notifyPropertyChanged(PlayerProperty.PLAY_STATE);
            switch (audioPlayer.getState()) {
                case STARTED:
                    audioPlayer.pause();
                    break;
                default:
                    audioPlayer.reset();
                    break;
            }
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Every handler is empty, so once here no message changes state, not even a play request or
     * stop.
     */
    private class StoppedState extends BaseState {

        @Override
        public void onPlay() {

        }

        @Override
        public void onFocusChange(int focusState) {

        }

        @Override
        public void onCursorLoaded(Cursor data) {

        }

        @Override
        public void onPlayRequest(PlayRequest playRequest) {

        }

        @Override
        public void onPlayerEvent(BasicMusicPlayer.PlaybackState state) {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onEnter() {
            // Tears down in this order: player stopped, queue reset with its loader cancelled and
            // cursor closed, focus abandoned, media buttons unrouted.
            audioPlayer.stop();
            queue.reset(AdvancedMusicPlayer.this);
            abandonAudioFocus();
            unregisterMediaButtonReceiver();
        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Defaults shared by the states: most events are ignored, a loaded cursor is stored, stop goes
     * to stoppedState and a play request restarts loading.
     */
    private abstract class BaseState implements PlayerState {

        @Override
        public void onPlay() {

        }

        @Override
        public void onFocusChange(int focusState) {

        }

        @Override
        public void onCursorLoaded(Cursor data) {
            // Stored even outside loadedState, so a later entry into loadedState finds the queue
            // loaded.
            queue.setCursor(data);
        }

        @Override
        public void onPlayRequest(PlayRequest playRequest) {
            // The queue reset that follows clears started and cursorLoaded and cancels any running
            // load, which is what sends loadedState's onEnter down its loadSongs branch.
            AdvancedMusicPlayer.this.playRequest.copyFrom(playRequest);

            queue.reset(AdvancedMusicPlayer.this);

            //Switch to loadedState, which loads the songs again.
            setState(loadedState);
        }

        @Override
        public void onPlayerEvent(BasicMusicPlayer.PlaybackState state) {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onStop() {
            setState(stoppedState);
        }

        @Override
        public void onEnter() {

        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Initial state; through BaseState a play request moves to loadedState and stop to
     * stoppedState, and other messages are ignored.
     */
    private class IdleState extends BaseState {

        @Override
        public void onFocusChange(int focusState) {

        }

        @Override
        public void onEnter() {

        }

        @Override
        public void onExit() {

        }
    }

    /**
     * Static so the system can create it by class name from the ComponentName built in the
     * constructor. It turns each media-button key-down into a broadcast carrying the key code
     * under "key.event", which mediaKeyReceiver reads.
     */
    public static class MediaButtonReceiver2 extends BroadcastReceiver {
        // handle media button event
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("RemoteControlReceiver", "onReceive(...)");
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // One press sends a key-down and a key-up; only the key-down is passed on.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                Intent newIntent = new Intent("com.example.app.android.sauna.appbase.action.send_media_button_event");
                // Only the key code is forwarded, not the KeyEvent; mediaKeyReceiver reads it with
                // -1 as default.
                newIntent.putExtra("key.event", event.getKeyCode());
                context.sendBroadcast(newIntent);
            }
        }
    }
}
