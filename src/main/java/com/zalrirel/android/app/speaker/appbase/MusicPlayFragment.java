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

/**
 * Player screen that drives the music session through a media browser and controller and keeps the
 * volume bar, metadata and play, loop and favorite icons in step with it.
 */
public class MusicPlayFragment extends BaseSpeakerFragment implements View.OnClickListener
        , ActivityListeners.ActivityListener, MusicService.Listener{
    private static final String TAG = "FragmentMusicPlay";

    private PlaybackStateCompat.CustomAction loopAction;
    private PlaybackStateCompat.CustomAction favoriteAction;

    private AudioManager audioManager;
    private int maxVolume;
    private int currentVolume;

    /**
     * Null until the browser connects and again after a suspension; play(), pause() and the skip
     * helpers do nothing while it is null.
     */
    private MediaControllerCompat.f transportControls;

    private PlaybackStateCompat playbackState;
    private MediaSessionCompat.QueueItem currentItem;
    private List<MediaSessionCompat.QueueItem> queue;

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Volume keys control the music stream.
        s().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        audioManager = (AudioManager) s().getSystemService(Context.AUDIO_SERVICE);
        // Read before the view is built, because the seek bar's maximum is taken from it. If it
        // were 0, the bar would have no range.
        maxVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onEventEnd(BluetoothDevice2 device) {

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onDeviceConnected() {
        AppLogger.debug(TAG, "onStartInternal()");
        // mediaBrowser is created in d() and used here without a null check, so d() must run
        // before this.
        mediaBrowser.a();
        registerVolumeObserver();

        ((ActivityMain) s()).setActivityListener((ActivityListeners.ActivityListener) this);

        updateCurrentVolume();
        updateVolumeSeekBar(B());
        updateViews(B());
    }

    @Override
    public void onEvent(MusicService.PlayerEvent event) {
        switch (event){
            case SONG:
                updateFavoriteIcon(B());
                break;
            case LOOP_METHOD:
                updateLoopIcon(B());
                break;
            case PLAY_STATE:
                updatePlayIcon(B());
                break;
        }
    }

    @Override
    public boolean onKeyDown3(int keyCode, KeyEvent event) {
        AppLogger.debug(TAG, "onKeyDown(" + keyCode + ")");

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // FLAG_REMOVE_SOUND_AND_VIBRATE with no UI flag changes the volume silently and
                // shows no system panel. The content observer then refreshes the seek bar.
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
    public void onEventReceived(BluetoothDevice2 device) {

    }

    @Override
    public void onEventCode(BluetoothDevice2 device, int eventCode, Object content) {
        // This compares references, not equals(), so only events for the very object held in
        // device pass.
        if (device != this.device)
            return;

        switch (eventCode){
            case 10000:
                // For code 10000, content must be an Integer. Any other type fails the cast, and
                // null fails unboxing. Other codes and states are ignored.
                int state = (int) content;

                switch (state){
                    case 5:
                        f();
                        break;
                }
                break;
        }
    }

    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so onChange runs
     * there.
     */
    private final ContentObserver volumeObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            updateCurrentVolume();

            View view = B();
            updateVolumeSeekBar(view);
        }
    };

    private void registerVolumeObserver() {
        // Descendants are included, so any change under Settings.System fires a re-read of the
        // music stream volume, not only volume changes.
        q().getContentResolver()
                .registerContentObserver(android.provider.Settings.System.CONTENT_URI, true,
                        volumeObserver);
    }

    private void unregisterVolumeObserver() {
        // Pairs with the registration in onDeviceConnected.
        q().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    private void updateCurrentVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void play() {
        if (transportControls != null) {
            transportControls.a();
        }
    }

    private void pause() {
        if (transportControls != null) {
            transportControls.b();
        }
    }

    private void skipToPrevious() {
        if (transportControls != null) {
            transportControls.d();
        }
    }

    private void skipToNext() {
        if (transportControls != null) {
            transportControls.c();
        }
    }

    private void toggleMute() {
        // This toggles between silence and full volume, with no memory of the previous level. With
        // a max of 15, a volume of 7 becomes 0, and 0 becomes 15.
        setVolume(currentVolume == 0 ? maxVolume : 0);
    }

    private void updateVolumeSeekBar(View view) {
        ((SeekBar) view.findViewById(R.IdRes.seekbar)).setProgress(currentVolume);
    }

    private void updateViews(View view) {
        updateAlbumArt(view);
        updateMetadataViews(view);

        updatePlayIcon(view);
        updateLoopIcon(view);
        updateFavoriteIcon(view);
    }

    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    //region callback
    private MediaControllerCompat.a_2 controllerCallback =
            new MediaControllerCompat.a_2() {

                @Override // Callback
                public void a(PlaybackStateCompat state) {
                    AppLogger.debug(TAG, "onPlaybackStateChanged " + state);
                    // Null states are dropped, and the last non-null state is kept.
                    if (state == null) {
                        return;
                    }

                    AppLogger.debug(TAG, "Received playback state change to state "
                            + state.a());

                    playbackState = state;
                    updatePlaybackState(playbackState);
                }

                @Override // Callback
                public void a(List<MediaSessionCompat.QueueItem> list) {
                    AppLogger.debug(TAG, "onQueueChanged " + list);
                    // The current item is resolved again against the new queue. If no state has
                    // arrived yet, updatePlaybackState returns early.
                    queue = list;
                    updatePlaybackState(playbackState);
                }

                @Override // Callback
                public void b() {
                    AppLogger.debug(TAG,
                            "Session destroyed. Need to fetch a new Media Session");
                }
            };

    private MediaBrowserCompat.b browserCallback =
            new MediaBrowserCompat.b() {

                @Override
                public void a() {
                    AppLogger.debug(TAG, "onConnected:"
                            + " session token " + mediaBrowser.c());

                    try {
                        mediaController = new MediaControllerCompat(s(),
                                mediaBrowser.c());

                        transportControls = mediaController.a();

                    } catch (RemoteException e) {
                        AppLogger.errorThrowable(TAG,
                                e.getMessage(),
                                e);
                    }

                    // The controller callback is attached before the initial state and queue are
                    // read, so no change after this point is missed. The initial values are then
                    // pushed once by hand.
                    mediaController.a(controllerCallback);
                    MediaControllerCompat.a(s(), mediaController);

                    playbackState = mediaController.b();
                    queue = mediaController.d();
                    updatePlaybackState(playbackState);
                }

                @Override
                public void b() {
                    AppLogger.debug(TAG, "onConnectionSuspended");

                    mediaController.b(controllerCallback);

                    // Clearing both makes the transport helpers no-ops and lets i() skip
                    // unregistering.
                    transportControls = null;
                    mediaController = null;
                    MediaControllerCompat.a(s(), null);
                }

                @Override
                public void c() {
                    AppLogger.debug(TAG, "onConnectionFailed");
                }
            };
    //endregion

    private void updateMetadataViews(View view) {

        // With no current item, both labels are blanked rather than left showing the previous
        // track.
        CharSequence title = "";
        CharSequence album = "";
        if (currentItem != null) {
            title = currentItem.a().b();

            album = currentItem.a().c().getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        }

        TextView titleView = (TextView) view.findViewById(R.IdRes.title);
        TextView albumView = (TextView) view.findViewById(R.IdRes.album);
        titleView.setText(title);
        albumView.setText(album);
    }

    private void updateAlbumArt(View view) {

        ImageView albumIcon = (ImageView) view.findViewById(R.IdRes.icon);
        Drawable iconDrawable = null;
        if (currentItem != null) {
            String iconURI = currentItem.a().c().getString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if (iconURI != null) {
                // The value is used as a file path. createFromPath gives null when it cannot
                // decode, and a null drawable clears the image.
                iconDrawable = Drawable.createFromPath(iconURI);
            }
        }

        albumIcon.setImageDrawable(iconDrawable);
    }

    private void updatePlayIcon(View view) {
        ImageView playIcon = (ImageView) view.findViewById(R.IdRes.play_operation);
        LevelListDrawable drawable = (LevelListDrawable) playIcon.getDrawable();

        // Level 0 is the idle image and level 1 the active one. This state set must stay the same
        // as the one onClick pauses on.
        int level = 0;
        if (playbackState != null){
            switch (playbackState.a()){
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
        ImageView loopIcon = (ImageView) view.findViewById(R.IdRes.loop_method);
        LevelListDrawable drawable = (LevelListDrawable) loopIcon.getDrawable();

        // Levels: 0 none or other mode, 1 ALWAYS, 2 CURRENT_SONG, 3 RANDOM.
        int lvl = 0;
        if (loopAction != null){
            // valueOf throws unless the text is exactly a RepeatMode constant name.
            ServiceMusic2.RepeatMode repeatMode = ServiceMusic2.RepeatMode.valueOf(loopAction.c().toString());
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
        ImageView favorite = (ImageView) view.findViewById(R.IdRes.favorite);
        LevelListDrawable drawable = (LevelListDrawable) favorite.getDrawable();

        int lvl = 0;
        if (favoriteAction != null) {
            // parseBoolean gives true only for "true", ignoring case. Any other text leaves level
            // 0.
            if (Boolean.parseBoolean(favoriteAction.c().toString()))
                lvl = 1;
        }

        drawable.setLevel(lvl);
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        AppLogger.debug(TAG, "onPlaybackStateChanged " + state);
        if (state == null) {
            return;
        }

        // The current item is looked up again only when it is missing or its b() no longer equals
        // the state's g(). If no queue item matches, it stays null.
        if (currentItem == null || currentItem.b() != playbackState.g()){
            if (currentItem != null){
                currentItem = null;
            }

            if (queue != null) {
                for (MediaSessionCompat.QueueItem item : queue) {
                    if (item.b() == playbackState.g()) {
                        currentItem = item;
                        break;
                    }
                }
            }
        }

        // Actions are only ever set here, so an action missing from a later state leaves the
        // earlier one in place.
        for (PlaybackStateCompat.CustomAction customAction : state.f()){
            if ("CMD_FAVORITE".equals(customAction.b())){
                favoriteAction = customAction;
            }else if ("CMD_LOOP_METHOD".equals(customAction.b())){
                loopAction = customAction;
            }
        }

        View view = B();
        updateViews(view);

        AppLogger.debug(TAG,
                "Queue From MediaController *** Title " + mediaController.e() + "\n: Queue: " + mediaController.d()
                        + "\n Metadata " + mediaController.c());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.a(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.LayoutRes.fragment_music_play, container, false);

        root.findViewById(R.IdRes.action_bar_back).setOnClickListener(this);
        ((TextView) root.findViewById(R.IdRes.actoin_bar_title)).setText(R.StringRes.play);

        ((ImageView) root.findViewById(R.IdRes.loop_method)).setOnClickListener(this);
        ((ImageView) root.findViewById(R.IdRes.previous)).setOnClickListener(this);
        ((ImageView) root.findViewById(R.IdRes.play_operation)).setOnClickListener(this);
        ((ImageView) root.findViewById(R.IdRes.next)).setOnClickListener(this);
        root.findViewById(R.IdRes.favorite).setOnClickListener(this);

        SeekBar volumeControl = (SeekBar) root.findViewById(R.IdRes.seekbar);

        volumeControl.setMax(maxVolume);
        // Programmatic setProgress from updateVolumeSeekBar reports fromUser false, so a refresh
        // is not written back as a volume change.
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setVolume(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }
        });

        return root;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // The null root hints are passed as they stand.
        mediaBrowser = new MediaBrowserCompat(q(),
                new ComponentName(q(), ServiceMusic2.class),
                browserCallback,
                null);
    }

    @Override
    public void F() {
        super.F();

        // This undoes the stream set in a(Bundle) so volume keys return to the default behaviour.
        s().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void i() {
        super.i();

        // The controller is null if the browser never connected or was suspended.
        if (mediaController != null)
            mediaController.b(controllerCallback);

        mediaBrowser.b();

        unregisterVolumeObserver();

        ((ActivityMain) s()).setActivityListener((ActivityListeners.ActivityListener) null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.IdRes.action_bar_back){
            w().b();
        }else if (v.getId() == R.IdRes.loop_method){
            // This does nothing until both the controls and the loop action from a playback state
            // have arrived.
            if (transportControls == null
                    || loopAction == null)
                return;

            transportControls.b(loopAction.b(), null);
        }else if (v.getId() == R.IdRes.previous){
            skipToPrevious();
        }else if (v.getId() == R.IdRes.next){
            skipToNext();
        }else if (v.getId() == R.IdRes.play_operation){
            // With no state, this is treated as STATE_NONE, so the first press plays. Every listed
            // state maps to pause or play, and any other value does nothing.
            int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.a();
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
        }else if (v.getId() == R.IdRes.favorite){
            // This does nothing until both the controls and the favorite action have arrived.
            if (transportControls == null
                    || favoriteAction == null)
                return;

            transportControls.b(favoriteAction.b(), null);
        }
    }
}
