/*
 * Shows a music playback screen with transport buttons, track title, album, album art, loop and
 * favorite icons and a volume seek bar, and drives playback through a media session.
 * onActivityCreated builds a MediaBrowserCompat for ServiceMusic2, onDeviceConnected connects it,
 * and browserCallback.onConnected then creates the MediaControllerCompat whose callback feeds
 * updatePlaybackState. Playback state, queue, current item and the two custom actions are cached
 * in fields, and each icon or text refresh reads those fields instead of querying the session.
 * Volume is read from AudioManager and kept in sync by a settings ContentObserver, and onStop
 * undoes what onDeviceConnected set up.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.app.base.app.ActivityListeners;
import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.app.base.service.player.MusicService;
import com.zalrirel.android.util.AppLogger;

import java.util.List;

public class MusicPlayFragment extends BaseSpeakerFragment implements View.OnClickListener
        , ActivityListeners.ActivityListener, MusicService.Listener{
    private static final String TAG = "FragmentMusicPlay";

    /**
     * Last custom actions seen in a playback state, matched by action id in updatePlaybackState.
     * Their names carry the current loop mode and favorite flag, and they stay null until a state
     * brings them.
     */
    private PlaybackStateCompat.CustomAction loopAction;
    private PlaybackStateCompat.CustomAction favoriteAction;

    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Cached music stream volume in the range 0..maxVolume, set only by updateCurrentVolume;
     * toggleMute and updateVolumeSeekBar read it rather than asking AudioManager.
     */
    private int currentVolume;

    /**
     * Null until the browser connects and again after a suspension, so the play, pause and skip
     * helpers silently do nothing then.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest state and queue from the controller; currentItem is the queue entry whose queue id
     * equals the state's active queue item id, or null.
     */
    private PlaybackStateCompat playbackState;
    private MediaSessionCompat.QueueItem currentItem;
    private List<MediaSessionCompat.QueueItem> queue;

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Volume keys control the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Read once here; onCreateView uses it to size the seek bar, so onCreate must run before
        // the view is created.
        maxVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice2 device) {

    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onDeviceConnected() {
        AppLogger.debug(TAG, "onStartInternal()");
        // mediaBrowser is created in onActivityCreated() and used here without a null check, so onActivityCreated() must run
        // before this.
        mediaBrowser.connect();
        // The observer and activity listener registered here are removed in onStop, so the two
        // methods must stay paired.
        registerVolumeObserver();

        ((ActivityMain) getActivity()).setActivityListener(this);

        updateCurrentVolume();
        // getView() must already exist here, because the seek bar and icons are looked up on it.
        updateVolumeSeekBar(getView());
        updateViews(getView());
    }

    @Override
    public void onEvent(MusicService.PlayerEvent event) {
        // Each player event refreshes only the icon it affects; other event values are ignored.
        switch (event){
            case SONG:
                updateFavoriteIcon(getView());
                break;
            case LOOP_METHOD:
                updateLoopIcon(getView());
                break;
            case PLAY_STATE:
                updatePlayIcon(getView());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.debug(TAG, "onKeyDown(" + keyCode + ")");

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning true reports the key as handled, and the flag removes the adjustment
                // sound and vibration. Keys not listed return false so the caller can handle them.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                toggleMute();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDeviceAdded(BluetoothDevice2 device) {

    }

    @Override
    public void onUpdate(BluetoothDevice2 device, int eventCode, Object content) {
        // Events from any other device are dropped; the comparison is by reference.
        if (device != this.device)
            return;

        switch (eventCode){
            case 10000:
                // For event code 10000 the content must be an Integer, which this cast unboxes.
                // Only state 5 has an effect, leaving this screen through goBack.
                int state = (int) content;

                switch (state){
                    case 5:
                        goBack();
                        break;
                }
                break;
        }
    }

    /**
     * The Handler is created when the fragment object is constructed, so onChange runs on that
     * thread's looper. Any change under Settings.System triggers it, so it simply re-reads the
     * music volume each time.
     */
    private final ContentObserver volumeObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            updateCurrentVolume();

            View view = getView();
            // The programmatic setProgress reports fromUser as false, so it does not feed back
            // into setVolume.
            updateVolumeSeekBar(view);
        }
    };

    private void registerVolumeObserver() {
        getContext().getContentResolver()
                .registerContentObserver(android.provider.Settings.System.CONTENT_URI, true,
                        volumeObserver);
    }

    private void unregisterVolumeObserver() {
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    private void updateCurrentVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void play() {
        if (transportControls != null) {
            transportControls.play();
        }
    }

    private void pause() {
        if (transportControls != null) {
            transportControls.pause();
        }
    }

    private void skipToPrevious() {
        if (transportControls != null) {
            transportControls.skipToPrevious();
        }
    }

    private void skipToNext() {
        if (transportControls != null) {
            transportControls.skipToNext();
        }
    }

    private void toggleMute() {
        // Muting sets 0, while unmuting jumps to maxVolume rather than the earlier level. With
        // maxVolume 15 and a current volume of 7, one press gives 0 and a second gives 15.
        setVolume(currentVolume == 0 ? maxVolume : 0);
    }

    /**
     * The seek bar max equals maxVolume, so progress maps one to one onto stream volume steps.
     */
    private void updateVolumeSeekBar(View view) {
        ((SeekBar) view.findViewById(R.id.seekbar)).setProgress(currentVolume);
    }

    private void updateViews(View view) {
        updateAlbumArt(view);
        updateMetadataViews(view);

        updatePlayIcon(view);
        updateLoopIcon(view);
        updateFavoriteIcon(view);
    }

    /**
     * currentVolume is not changed here; it is refreshed only through updateCurrentVolume, for
     * example when the settings observer fires.
     */
    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    //region callback
    private MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {

                @Override // Callback
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    AppLogger.debug(TAG, "onPlaybackStateChanged " + state);
                    // A null state is ignored, so the previously cached state stays in use.
                    if (state == null) {
                        return;
                    }

                    AppLogger.debug(TAG, "Received playback state change to state "
                            + state.getState());

                    playbackState = state;
                    updatePlaybackState(playbackState);
                }

                @Override // Callback
                public void onQueueChanged(List<MediaSessionCompat.QueueItem> list) {
                    AppLogger.debug(TAG, "onQueueChanged " + list);
                    // The queue is refreshed with the last stored state; if no state has arrived
                    // yet, updatePlaybackState returns early and the new queue is only used with
                    // the next state.
                    queue = list;
                    updatePlaybackState(playbackState);
                }

                @Override // Callback
                public void onSessionDestroyed() {
                    AppLogger.debug(TAG,
                            "Session destroyed. Need to fetch a new Media Session");
                }
            };

    private MediaBrowserCompat.ConnectionCallback browserCallback =
            new MediaBrowserCompat.ConnectionCallback() {

                @Override
                public void onConnected() {
                    AppLogger.debug(TAG, "onConnected:"
                            + " session token " + mediaBrowser.getSessionToken());

                    try {
                        // If the controller cannot be created, the error is only logged and the
                        // fragment stays without transport controls.
                        mediaController = new MediaControllerCompat(getActivity(),
                                mediaBrowser.getSessionToken());

                        transportControls = mediaController.getTransportControls();

                    } catch (RemoteException e) {
                        AppLogger.errorThrowable(TAG,
                                e.getMessage(),
                                e);
                        return;
                    }

                    mediaController.registerCallback(controllerCallback);
                    // The controller is attached to the activity here, and onConnectionSuspended
                    // detaches it again by passing null.
                    MediaControllerCompat.setMediaController(getActivity(), mediaController);

                    // Initial state and queue are pulled directly, because the callback reports
                    // only later changes.
                    playbackState = mediaController.getPlaybackState();
                    queue = mediaController.getQueue();
                    updatePlaybackState(playbackState);
                }

                @Override
                public void onConnectionSuspended() {
                    AppLogger.debug(TAG, "onConnectionSuspended");

                    if (mediaController != null)
                        mediaController.unregisterCallback(controllerCallback);

                    // Clearing both makes the transport helpers no-ops and lets onStop() skip
                    // unregistering.
                    transportControls = null;
                    mediaController = null;
                    MediaControllerCompat.setMediaController(getActivity(), null);
                }

                @Override
                public void onConnectionFailed() {
                    AppLogger.debug(TAG, "onConnectionFailed");
                }
            };
    //endregion

    private void updateMetadataViews(View view) {

        // Empty text is shown when no current item is known, which clears the previous title and
        // album.
        CharSequence title = "";
        CharSequence album = "";
        if (currentItem != null) {
            title = currentItem.getDescription().getTitle();

            // The album is read from the description extras under the metadata album key, not from
            // the description's own fields.
            album = currentItem.getDescription().getExtras().getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        }

        TextView titleView = view.findViewById(R.id.title);
        TextView albumView = view.findViewById(R.id.album);
        titleView.setText(title);
        albumView.setText(album);
    }

    private void updateAlbumArt(View view) {

        ImageView albumIcon = view.findViewById(R.id.icon);
        Drawable iconDrawable = null;
        if (currentItem != null) {
            String iconURI = currentItem.getDescription().getExtras().getString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if (iconURI != null) {
                // The art URI string is passed as a file path; a null drawable clears the image.
                iconDrawable = Drawable.createFromPath(iconURI);
            }
        }

        albumIcon.setImageDrawable(iconDrawable);
    }

    private void updatePlayIcon(View view) {
        ImageView playIcon = view.findViewById(R.id.play_operation);
        LevelListDrawable drawable = (LevelListDrawable) playIcon.getDrawable();

        // Level 1 marks an active or transitional state, and level 0 covers everything else,
        // including a missing state; the level-list drawable picks its image by this level.
        int level = 0;
        if (playbackState != null){
            switch (playbackState.getState()){
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    level = 1;
                    break;
            }
        }

        drawable.setLevel(level);
    }

    private void updateLoopIcon(View view) {
        ImageView loopIcon = view.findViewById(R.id.loop_method);
        LevelListDrawable drawable = (LevelListDrawable) loopIcon.getDrawable();

        int lvl = 0;
        if (loopAction != null){
            // The action name must match a RepeatMode constant exactly, or valueOf throws
            // IllegalArgumentException. Modes not listed below keep level 0.
            ServiceMusic2.RepeatMode repeatMode = ServiceMusic2.RepeatMode.valueOf(loopAction.getName().toString());
            switch (repeatMode){
                case ALWAYS:
                    lvl = 1;
                    break;
                case CURRENT_SONG:
                    lvl = 2;
                    break;
                case RANDOM:
                    lvl = 3;
                    break;
            }
        }

        drawable.setLevel(lvl);
    }

    private void updateFavoriteIcon(View view) {
        ImageView favorite = view.findViewById(R.id.favorite);
        LevelListDrawable drawable = (LevelListDrawable) favorite.getDrawable();

        int lvl = 0;
        if (favoriteAction != null) {
            // parseBoolean gives true only for the text true in any letter case, so any other name
            // shows level 0.
            if (Boolean.parseBoolean(favoriteAction.getName().toString()))
                lvl = 1;
        }

        drawable.setLevel(lvl);
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        AppLogger.debug(TAG, "onPlaybackStateChanged " + state);
        if (state == null) {
            return;
        }

        // The current item is looked up again only when it is missing or its getQueueId() no longer equals
        // the state's getActiveQueueItemId(). If no queue item matches, it stays null.
        if (currentItem == null || currentItem.getQueueId() != playbackState.getActiveQueueItemId()){
            if (currentItem != null){
                currentItem = null;
            }

            if (queue != null) {
                for (MediaSessionCompat.QueueItem item : queue) {
                    if (item.getQueueId() == playbackState.getActiveQueueItemId()) {
                        currentItem = item;
                        break;
                    }
                }
            }
        }

        // Actions absent from this state leave the previous loop and favorite actions in place; if
        // an id repeats, the last one wins.
        for (PlaybackStateCompat.CustomAction customAction : state.getCustomActions()){
            if ("CMD_FAVORITE".equals(customAction.getAction())){
                favoriteAction = customAction;
            }else if ("CMD_LOOP_METHOD".equals(customAction.getAction())){
                loopAction = customAction;
            }
        }

        View view = getView();
        // All views are refreshed, not only those this state changed.
        updateViews(view);

        AppLogger.debug(TAG,
                "Queue From MediaController *** Title " + mediaController.getQueueTitle() + "\n: Queue: " + mediaController.getQueue()
                        + "\n Metadata " + mediaController.getMetadata());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_music_play, container, false);

        root.findViewById(R.id.action_bar_back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.actoin_bar_title)).setText(R.string.play);

        root.findViewById(R.id.loop_method).setOnClickListener(this);
        root.findViewById(R.id.previous).setOnClickListener(this);
        root.findViewById(R.id.play_operation).setOnClickListener(this);
        root.findViewById(R.id.next).setOnClickListener(this);
        root.findViewById(R.id.favorite).setOnClickListener(this);

        SeekBar volumeControl = root.findViewById(R.id.seekbar);

        // maxVolume comes from onCreate, so volume steps and progress units match.
        volumeControl.setMax(maxVolume);
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume while moving; setProgress from
                // updateVolumeSeekBar is skipped, which avoids a loop with the volume observer.
                if (fromUser) {
                    setVolume(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The final position is applied once more when the drag ends.
                setVolume(seekBar.getProgress());
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only created here with null root hints; connecting happens in onDeviceConnected and
        // disconnecting in onStop.
        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getContext(), ServiceMusic2.class),
                browserCallback,
                null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This undoes the stream set in onCreate(Bundle) so volume keys return to the default behaviour.
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The callback is unregistered first so no controller callbacks arrive after the fragment
        // has stopped.
        if (mediaController != null)
            mediaController.unregisterCallback(controllerCallback);

        // mediaBrowser must be non-null here, which holds once onActivityCreated has run.
        mediaBrowser.disconnect();

        unregisterVolumeObserver();

        ((ActivityMain) getActivity()).setActivityListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_back){
            getParentFragmentManager().popBackStack();
        }else if (v.getId() == R.id.loop_method){
            if (transportControls == null
                    || loopAction == null)
                return;

            // Only the action id is sent; the icon changes later, when a new playback state
            // delivers an updated action.
            transportControls.sendCustomAction(loopAction.getAction(), null);
        }else if (v.getId() == R.id.previous){
            skipToPrevious();
        }else if (v.getId() == R.id.next){
            skipToNext();
        }else if (v.getId() == R.id.play_operation){
            // A missing state counts as STATE_NONE, so the first press asks to play.
            int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
            switch (state){
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    pause();
                    break;
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_ERROR:
                case PlaybackStateCompat.STATE_PAUSED:
                    play();
                    break;
            }
        }else if (v.getId() == R.id.favorite){
            if (transportControls == null
                    || favoriteAction == null)
                return;

            transportControls.sendCustomAction(favoriteAction.getAction(), null);
        }
    }
}
