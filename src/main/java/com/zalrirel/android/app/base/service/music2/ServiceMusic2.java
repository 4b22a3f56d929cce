/*
 * Runs a media browser service that publishes a browse tree of songs grouped by artist, album, all
 * songs and favorites, and plays a queue built from a chosen media ID through a media session.
 * Browse requests go through onLoadChildren to loadChildrenImpl, which encodes each item's
 * category path and music ID with MediaIds. Transport controls arrive in SessionCallback, which
 * sets queue and queueIndex and calls handlePlayRequest, handlePauseRequest or handleStopRequest.
 * Playback reports completion and state changes back through PlaybackListener, which picks the
 * next index by repeatMode. Every state change ends in updatePlaybackState, which republishes
 * actions, custom actions, position and the active queue item to the session.
 */
package com.zalrirel.android.app.base.service.music2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zalrirel.android.app.base.app.R;
import com.zalrirel.android.util.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The queue, queueIndex and repeatMode fields are shared by the session callbacks, the playback
 * listener and the state publisher, so the index must stay valid for the current queue wherever
 * either is changed.
 */
public class ServiceMusic2 extends MediaBrowserServiceCompat {

    /**
     * Completion and skip handling read these modes: ONCE stops at the queue ends, ALWAYS wraps
     * around, CURRENT_SONG replays on completion but ignores skips, and RANDOM picks any index.
     * CMD_LOOP_METHOD cycles through them in declaration order.
     */
    public enum RepeatMode {
        ONCE,
        ALWAYS,
        CURRENT_SONG,
        RANDOM,
    }

    private static final String TAG = "ServiceMusic2";

    /**
     * Browse category IDs; the two category roots also prefix child IDs such as "__BY_ARTIST__/X",
     * so each one must not be a prefix of another.
     */
    private static final String ROOT_BY_ARTIST = "__BY_ARTIST__";
    private static final String ROOT_ALL_ID = "__ALL__";
    private static final String ROOT_BY_ALBUM = "__BY_ALBUM__";
    private static final String ROOT_FAVORITE_ID = "__FAVORITE__";
    private static final String ROOT_ID = "__ROOT__";

    /**
     * Custom session action names; addCustomActions publishes them and onCustomAction dispatches
     * on the same strings.
     */
    private static final String CMD_FAVORITE = "CMD_FAVORITE";
    private static final String CMD_LOOP_METHOD = "CMD_LOOP_METHOD";

    /**
     * Starts at ONCE on every service creation; the mode is held only in this field.
     */
    private StopHandler stopHandler = new StopHandler(this);
    private RepeatMode repeatMode = RepeatMode.ONCE;

    /**
     * Runs the delayed self-stop; it holds the service weakly so a message still pending after
     * destruction finds a null reference and does nothing.
     */
    private static class StopHandler extends Handler {
        private final WeakReference<ServiceMusic2> service;

        private StopHandler(ServiceMusic2 service) {
            this.service = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            // The stop is skipped while audio is playing, so a delayed stop posted by a pause or
            // stop has no effect if playback has resumed by the time it fires.
            ServiceMusic2 s = service.get();
            if (s != null && s.playback != null) {
                if (s.playback.isPlaying()) {
                    AppLogger.debug(TAG, "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                AppLogger.debug(TAG, "Stopping service with delay handler.");
                s.stopSelf();
                s.serviceStarted = false;
            }
        }
    }

    /**
     * Delay in milliseconds before the idle service stops itself: 30000 ms is 30 seconds after a
     * pause or stop.
     */
    private static final int STOP_DELAY = 30000;

    private MusicLibrary musicLibrary;
    private Playback playback;
    private MediaSessionCompat mediaSession;

    /**
     * Playable items for the session; indices into it come from queueIndex, and it starts as an
     * empty list in onCreate, so an early onPlay returns without playing.
     */
    private List<MediaSessionCompat.QueueItem> queue;
    private int queueIndex;

    // Indicates whether the service was started.
    private boolean serviceStarted;
    // Indicates whether the bluetooth state receiver is registered.
    private boolean receiverRegistered;

    /**
     * Stops playback when an A2DP audio device disconnects, so sound does not switch to the phone
     * speaker.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "onReceive(...)");
            if(null == intent) {
                return;
            }

            String action = intent.getAction();
            if(null == action) {
                return;
            }
            AppLogger.debug(TAG, "action=" +action);

            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The default of -1000 applies when the state extra is missing; it never equals
                // STATE_DISCONNECTED, so such broadcasts are ignored.
                int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1000);

                if ( profileState ==
                        BluetoothProfile.STATE_DISCONNECTED )
                {
                    ServiceMusic2.this.handleStopRequest(null);
                }
            }
        }
    };

    /**
     * Receives events from Playback; completion chooses the next queue index by repeatMode, and
     * other events republish the session state.
     */
    private class PlaybackListener implements Playback.PlaybackCallback {
        @Override
        public void onCompletion() {
            // With nothing queued there is no next track, so finishing stops the service path
            // instead.
            if(null == queue || queue.isEmpty()) {
                ServiceMusic2.this.handleStopRequest(null);
                return;
            }
            // Example with a queue of 3 at index 2: ONCE moves to 3, resets to 0 and stops; ALWAYS
            // resets to 0 and plays the first track; CURRENT_SONG replays index 2.
            switch (repeatMode) {
                case ONCE:
                    queueIndex += 1;
                    if (queueIndex >= queue.size()) {
                        queueIndex = 0;
                        ServiceMusic2.this.handleStopRequest(null);
                    } else {
                        handlePlayRequest();
                    }
                    break;
                case ALWAYS:
                    queueIndex += 1;
                    if (queueIndex >= queue.size()) {
                        queueIndex = 0;
                    }
                    handlePlayRequest();
                    break;
                case CURRENT_SONG:
                    handlePlayRequest();
                    break;
                case RANDOM:
                    // RANDOM can choose the same index again, which replays the current track.
                    queueIndex = new Random().nextInt(queue.size());
                    handlePlayRequest();
                    break;
            }
        }

        @Override
        public void onPlaybackStateChanged(int newState) {
            updatePlaybackState(null);
        }

        @Override
        public void onError(String error) {
            updatePlaybackState(error);
        }
    }

    /**
     * Maps transport controls from media buttons and browser clients onto the queue and the
     * handle*Request methods.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            AppLogger.debug(TAG, "play");

            if (queue == null || queue.isEmpty()) {
                return;
            }

            ServiceMusic2.this.handlePlayRequest();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            AppLogger.debug(TAG, "playFromMediaId mediaId:"+mediaId+"  extras="+extras);

            // Replaces the whole queue with the one QueueHelper builds for this ID; the previous
            // queue and index are dropped even when the new queue is empty.
            queue = QueueHelper.getPlayingQueue(mediaId, musicLibrary);

            mediaSession.setQueue(queue);
            // The title is the category value between the slash and the bar, e.g.
            // "__BY_ALBUM__/X|42" gives "X"; an ID with no slash, such as a bare root, gives null.
            String queueTitle = MediaIds.getMediaIdValue(mediaId);
            mediaSession.setQueueTitle(queueTitle);

            // An empty or null queue still reaches the session above but nothing starts playing.
            if (queue != null && !queue.isEmpty()) {

                // set the current index on queue from the music Id:
                queueIndex = QueueHelper.getMusicIndexOnQueue(queue, mediaId);
                // if the music Id is not part of the queue:
                if (queueIndex < 0) {
                    AppLogger.error(TAG,"playFromMediaId: media ID "+mediaId+" could not be found on queue. Ignoring." );
                } else {
                    // end preparing, play it!
                    handlePlayRequest();
                }
            }
        }


        @Override
        public void onPause() {
            AppLogger.debug(TAG, "pause. current state=" + playback.getState());
            ServiceMusic2.this.handlePauseRequest();
        }

        @Override
        public void onStop() {
            AppLogger.debug(TAG, "stop. current state=" + playback.getState());
            ServiceMusic2.this.handleStopRequest(null);
        }

        @Override
        public void onSkipToNext() {
            AppLogger.debug(TAG, "skipToNext");

            // Example with a queue of 3: ALWAYS moves 2 to 0, ONCE at 2 stays at 2 and plays
            // nothing, RANDOM picks any of 0 to 2.
            switch (repeatMode) {
                case ALWAYS:
                    queueIndex++;
                    if (queueIndex >= queue.size()) {
                        // wrap around to the begin of list
                        queueIndex = 0;
                    }
                    break;
                case ONCE:
                    queueIndex++;
                    if (queueIndex >= queue.size()) {
                        // stay at the end of list
                        queueIndex -= 1;
                        return;
                    }
                    break;
                case RANDOM:
                    queueIndex = new Random().nextInt(queue.size());
                    break;
                // CURRENT_SONG makes skips do nothing, since the index is left unchanged and
                // nothing is played.
                default:
                    return;
            }

            handlePlayRequest();
        }

        @Override
        public void onSkipToPrevious() {
            AppLogger.debug(TAG, "skipToPrevious");
            // Mirrors onSkipToNext: ALWAYS moves 0 to the last index, ONCE at 0 stays at 0 and
            // plays nothing, CURRENT_SONG ignores the skip.
            switch (repeatMode) {
                case ALWAYS:
                    queueIndex--;
                    if (queueIndex < 0) {
                        // wrap around to the end of list
                        queueIndex = queue.size() - 1;
                    }
                    break;
                case ONCE:
                    queueIndex--;
                    if (queueIndex < 0) {
                        // stay at the begin of list
                        queueIndex += 1;
                        return;
                    }
                    break;
                case RANDOM:
                    queueIndex = new Random().nextInt(queue.size());
                    break;
                default:
                    return;
            }

            handlePlayRequest();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Toggles the favorite flag of the current track; with no current track nothing
            // changes but the state is still republished.
            if (CMD_FAVORITE.equals(action)) {
                AppLogger.info(TAG, "onCustomAction: favorite for current track");
                MediaMetadataCompat track = getCurrentPlayingMusic();
                if (track != null) {
                    String mediaId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    musicLibrary.setFavorite(mediaId, !musicLibrary.isFavorite(mediaId));
                }
            } else if (CMD_LOOP_METHOD.equals(action)) {
                // Cycles ONCE, ALWAYS, CURRENT_SONG, RANDOM, then back to ONCE; the new mode shows
                // as the label of the loop custom action.
                repeatMode = nextRepeatMode();
            } else {
                // Unknown actions return before the state update, so the published state is left
                // as it was.
                AppLogger.error(TAG, "Unsupported action: " + action);
                return;
            }

            // Update the playback state to pick up changes done by the custom action.
            updatePlaybackState(null);
        }

    }

    /**
     * Returns the library metadata for the item at queueIndex, or null when
     * QueueHelper.isIndexPlayable rejects the index.
     */
    private MediaMetadataCompat getCurrentPlayingMusic() {
        if (QueueHelper.isIndexPlayable(queueIndex, queue)) {
            MediaSessionCompat.QueueItem item = queue.get(queueIndex);
            if (null != item) {
                AppLogger.debug(TAG, "getCurrentPlayingMusic for musicId=" + item.getDescription().getMediaId());
                // Queue item IDs carry their browse path, as in "__ALL__/all|42"; only the part
                // after the bar, "42", is the library key.
                return musicLibrary.getMetadataById(MediaIds.getMediaIdExtras(item.getDescription().getMediaId()));
            }
        }

        return null;
    }

    /**
     * The receiverRegistered flag keeps the receiver from being registered twice or unregistered
     * when it was never registered.
     */
    private void registerBluetoothReceiver() {
        if(!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterBluetoothReceiver() {
        if(receiverRegistered) {
            unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Every client gets the same root with no extras; its children are the four categories listed
     * by loadChildrenImpl.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * If the library is still loading, the result is answered later from the library callback;
     * otherwise it is answered right away.
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if(!musicLibrary.isInitialized()) {
            // detach lets sendResult be called after this method returns; without it the framework
            // expects the result before return.
            result.detach();

            musicLibrary.whenReady(new MusicLibrary.LibraryReadyCallback() {
                @Override
                public void onReady(boolean isDone) {
                    if(isDone) {
                        loadChildrenImpl(parentId, result);
                    } else {
                        // A failed library load answers with an empty list so the client is not
                        // left waiting.
                        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
                    }
                }
            });
        } else {
            loadChildrenImpl(parentId, result);
        }
    }

    /**
     * Order matters: the session and token must exist before clients connect, and playback must
     * exist before updatePlaybackState reads its state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug(TAG, "onCreate()");

        queue = new ArrayList();
        musicLibrary = new MusicLibrary(this);

        mediaSession = new MediaSessionCompat(this, TAG);

        // The browser service needs this token so connecting clients can control this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new SessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The playback state is set and the listener attached before initialize, so events raised
        // during setup reach PlaybackListener.
        playback = new Playback(this, musicLibrary);
        playback.setState(PlaybackStateCompat.STATE_NONE);
        playback.setCallback(new PlaybackListener());

        playback.initialize();
        // Publishes the initial state, with only the play actions because the queue is still
        // empty.
        updatePlaybackState(null);

        registerBluetoothReceiver();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");

        // Stopping schedules a delayed stop message, which the next line then clears so nothing
        // fires after destruction.
        ServiceMusic2.this.handleStopRequest(null);
        stopHandler.removeCallbacksAndMessages(null);
        mediaSession.release();

        unregisterBluetoothReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Forwards media button intents to the session, which turns them into SessionCallback
        // calls.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives the mode after the current one; the default branch cannot be reached while every enum
     * constant has a case.
     */
    private RepeatMode nextRepeatMode() {
        switch (repeatMode) {
            case ONCE:
                return RepeatMode.ALWAYS;
            case ALWAYS:
                return RepeatMode.CURRENT_SONG;
            case CURRENT_SONG:
                return RepeatMode.RANDOM;
            case RANDOM:
                return RepeatMode.ONCE;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Stops playback, publishes the stopped or error state and stops the service; errorMsg, when
     * not null, turns the published state into STATE_ERROR.
     */
    private void handleStopRequest(String errorMsg) {
        AppLogger.debug(TAG, "handleStopRequest: mState=" + playback.getState() + " error="+errorMsg);
        playback.stop(true);

        stopHandler.removeCallbacksAndMessages(null);
        // Removing earlier messages first leaves at most one delayed stop pending, timed from the
        // latest request.
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);

        updatePlaybackState(errorMsg);

        // service is no longer necessary. Will be started again if needed.
        stopSelf();
        serviceStarted = false;
    }

    /**
     * Pausing keeps the service alive and only schedules a stop in 30 seconds, which StopHandler
     * skips if playback has resumed.
     */
    private void handlePauseRequest() {
        AppLogger.debug(TAG, "handlePauseRequest: mState=" + playback.getState());

        playback.pause();

        stopHandler.removeCallbacksAndMessages(null);
        // reset the delayed stop handler.
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
    }

    /**
     * Starts the service once, activates the session and plays the item at queueIndex; callers
     * must set queueIndex first.
     */
    private void handlePlayRequest() {
        AppLogger.debug(TAG, "handlePlayRequest: mState=" + playback.getState());

        // Cancels any pending delayed stop so the service is not stopped while this track plays.
        stopHandler.removeCallbacksAndMessages(null);
        // startService keeps the service running after clients unbind; serviceStarted stops it
        // from being started again on every track.
        if (!serviceStarted) {
            AppLogger.debug(TAG, "Starting service");
            startService(new Intent(getApplicationContext(), ServiceMusic2.class));
            serviceStarted = true;
        }

        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }

        // Metadata is pushed before playback starts so the session shows the new track when the
        // state changes.
        if (QueueHelper.isIndexPlayable(queueIndex, queue)) {
            updateMetadata();
            playback.playItem(queue.get(queueIndex));
        }

    }

    /**
     * Publishes the metadata of the track at queueIndex; an unplayable index publishes an error
     * state instead.
     */
    private void updateMetadata() {
        if (!QueueHelper.isIndexPlayable(queueIndex, queue)) {
            AppLogger.error(TAG, "Can't retrieve current metadata.");
            updatePlaybackState("Unable to retrieve metadata");
            return;
        }

        MediaSessionCompat.QueueItem queueItem = queue.get(queueIndex);
        // The bar separates the browse path from the library music ID, e.g. "__BY_ARTIST__/X|42"
        // gives "42".
        String musicId = MediaIds.getMediaIdExtras(queueItem.getDescription().getMediaId());
        MediaMetadataCompat track = musicLibrary.getMetadataById(musicId);
        final String trackId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // The library must return metadata whose own media ID equals the key it was looked up by;
        // a mismatch is logged and thrown rather than showing the wrong track.
        if (!musicId.equals(trackId)) {
            IllegalStateException e2 = new IllegalStateException("track ID should match musicId.");
            AppLogger.errorThrowable(TAG,"track ID should match musicId. musicId=" + musicId +
                    " trackId=" + trackId +
                    " mediaId from queueItem=" + queueItem.getDescription().getMediaId() +
                    " title from queueItem=" + queueItem.getDescription().getTitle() +
                    " mediaId from track=" + track.getDescription().getMediaId() +
                    " title from track=" + track.getDescription().getTitle(), e2);
            throw e2;
        }
        AppLogger.debug(TAG, "Updating metadata for MusicID= " + musicId);
        mediaSession.setMetadata(track);
    }

    /**
     * With an empty queue only play and play-from-ID are offered; otherwise skip next and previous
     * are added, and pause only while playing.
     */
    private long buildAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;   //重要：可以从指定媒之开始播放
        if(null == queue || queue.isEmpty()) {
            return  actions;
        }

        if (playback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }

        actions |=  PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        return actions;
    }

    /**
     * Both custom actions are published only when there is a current track, so with none a client
     * sees neither the favorite nor the loop control.
     */
    private void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
        MediaMetadataCompat track = getCurrentPlayingMusic();
        if(null != track) {
            String mediaId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            boolean isFavorite = musicLibrary.isFavorite(mediaId);
            stateBuilder.addCustomAction(CMD_FAVORITE, Boolean.toString(isFavorite), 1);

            // The repeat mode's constant name, such as "ONCE", is the action's label.
            stateBuilder.addCustomAction(CMD_LOOP_METHOD, repeatMode.toString(), 1);
        }
    }

    /**
     * Builds the full session state from the current playback, queue, repeat mode and favorite
     * flag, and replaces the session's previous state.
     */
    private void updatePlaybackState(String error) {
        AppLogger.debug(TAG, "updatePlaybackState, playback state=" + playback.getState());
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        // Position stays PLAYBACK_POSITION_UNKNOWN unless playback reports itself active.
        if (playback != null && playback.isActive()) {
            position = playback.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(buildAvailableActions());
        addCustomActions(stateBuilder);

        int state = playback.getState();

        // A non-null error replaces whatever state playback reports with STATE_ERROR.
        if(null != error) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

        // Marks which queue entry is current, using the queue item's ID rather than its index.
        if(QueueHelper.isIndexPlayable(queueIndex, queue)) {
            stateBuilder.setActiveQueueItemId(queue.get(queueIndex).getQueueId());
        }

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Answers one browse request; every path, including an unknown parent, ends with sendResult
     * exactly once.
     */
    private void loadChildrenImpl(final String parentMediaId,
                                  final Result<List<MediaBrowserCompat.MediaItem>> result) {
        AppLogger.debug(TAG, "loadChildrenImpl(" + parentMediaId + ")");

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The exact root checks must come before the startsWith checks, otherwise "__BY_ARTIST__"
        // itself would be treated as an artist with a null name.
        if (ROOT_BY_ARTIST.equals(parentMediaId)) {
            AppLogger.debug(TAG, "loadChildrenImpl.ARTIST");

            for (String artist : musicLibrary.getArtists()) {
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(MediaIds.buildMediaId(ROOT_BY_ARTIST, artist))
                                .setTitle(artist)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

        } else if (parentMediaId.startsWith(ROOT_BY_ARTIST)) {
            // For "__BY_ARTIST__/X" the value is "X"; an ID with more than one slash after the
            // root gives null.
            String artist = MediaIds.getMediaIdValue(parentMediaId);
            AppLogger.debug(TAG, "loadChildrenImpl.SONGS_BY_ARTIST  artist=" + artist);

            for (MediaMetadataCompat metadata : musicLibrary.getSongsByArtist(artist)) {
                String mediaId = metadata.getDescription().getMediaId();
                // Builds "__BY_ARTIST__/X|42": the path before the bar feeds queue title lookup
                // and the part after it is the library key.
                String mediaIdWithParents = MediaIds.buildMediaIdWithParents(mediaId, ROOT_BY_ARTIST, artist);

                Bundle extras = new Bundle();
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(mediaIdWithParents)
                                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                                .setExtras(extras)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        } else if (ROOT_ALL_ID.equals(parentMediaId)) {
            AppLogger.debug(TAG, "loadChildrenImpl.SONGS_ALL");

            for (MediaMetadataCompat metadata : musicLibrary.getAllSongs()) {
                String mediaId = metadata.getDescription().getMediaId();
                // "all" is a fixed value so the ID keeps the same root/value/bar shape as the
                // other categories.
                String mediaIdWithParents = MediaIds.buildMediaIdWithParents(mediaId, ROOT_ALL_ID, "all");
                Bundle extras = new Bundle();
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(mediaIdWithParents)
                                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                                .setExtras(extras)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        } else if (ROOT_BY_ALBUM.equals(parentMediaId)) {
            AppLogger.debug(TAG, "loadChildrenImpl.ALBUM");

            for (String album : musicLibrary.getAlbums()) {
                // The artist of the first song stands for the whole album; each listed album must
                // have at least one song or next() throws.
                MediaMetadataCompat metadata = musicLibrary.getSongsByAlbum(album).iterator().next();

                Bundle extras = new Bundle();
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(MediaIds.buildMediaId(ROOT_BY_ALBUM, album))
                                .setTitle(album)
                                .setExtras(extras)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }
        } else if (parentMediaId.startsWith(ROOT_BY_ALBUM)) {
            String album = MediaIds.getMediaIdValue(parentMediaId);
            AppLogger.debug(TAG, "loadChildrenImpl.SONGS_BY_ALBUM  album=" + album);

            for (MediaMetadataCompat metadata : musicLibrary.getSongsByAlbum(album)) {
                String mediaId = metadata.getDescription().getMediaId();
                // Album song IDs have the form "__BY_ALBUM__/X|42", matching the shape
                // getMediaIdValue and getMediaIdExtras expect.
                String mediaIdWithParents = MediaIds.buildMediaIdWithParents(mediaId, ROOT_BY_ALBUM, album);
                Bundle extras = new Bundle();
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(mediaIdWithParents)
                                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                                .setExtras(extras)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        } else if (ROOT_FAVORITE_ID.equals(parentMediaId)) {
            AppLogger.debug(TAG, "loadChildrenImpl.SONGS_FAVORITE");

            for (MediaMetadataCompat metadata : musicLibrary.getFavorites()) {
                String mediaId = metadata.getDescription().getMediaId();
                // Favorites use the fixed value "favorite" in the same path shape as the other
                // song lists.
                String mediaIdWithParents = MediaIds.buildMediaIdWithParents(mediaId, ROOT_FAVORITE_ID, "favorite");
                Bundle extras = new Bundle();
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(mediaIdWithParents)
                                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                                .setExtras(extras)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        } else if (ROOT_ID.equals(parentMediaId)) {
            // The root lists the four categories that the IDs above browse.
            String[] roots = {ROOT_BY_ARTIST, ROOT_BY_ALBUM, ROOT_ALL_ID, ROOT_FAVORITE_ID};
            // Titles pair with roots by position, so adding a category means adding to both arrays
            // at the same index.
            int[] titles = {R.string.artists, R.string.albums, R.string.songs, R.string.favorite};
            for (int i = 0; i < roots.length; i++) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(roots[i])
                                .setTitle(getString(titles[i]))
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        } else {
            // Unmatched parents fall through to sending an empty list.
            AppLogger.warn(TAG,"Skipping unmatched parentMediaId: " + parentMediaId);
        }
        AppLogger.debug(TAG, "loadChildrenImpl sending " + mediaItems.size() +
                " results for " + parentMediaId);
        // Every branch reaches this single send, so each request gets exactly one result.
        result.sendResult(mediaItems);
    }
}
