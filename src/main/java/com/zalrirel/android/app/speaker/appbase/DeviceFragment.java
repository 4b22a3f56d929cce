/*
 * The control screen for one speaker. It sends light commands (colour, brightness, modes, power)
 * to the SpeakerDevice, mirrors the system music-stream volume and a local mute flag in a seek bar
 * and mute icon, and shows and drives playback through a MediaBrowserCompat connection to
 * ServiceMusic2. The speaker may arrive late through onDeviceAdded, matched on the
 * key.device.address argument. While key.first_launch is set, onDeviceConnected starts a timeout
 * on the RepeatHandler that disconnects and goes back unless the speaker reaches state 3 first.
 * onDeviceConnected connects the browser and registers the volume observer and activity listener,
 * and onStop undoes all three. Media callbacks update playbackState, queue and currentQueueItem,
 * which feed the now-playing views.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.FragmentTransaction;

import com.zalrirel.android.app.base.app.ActivityListeners;
import com.zalrirel.android.app.base.app.widget.ColorPicker;
import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.app.speaker.service.bt.SpeakerDevice;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.util.AppLogger;

import java.util.List;

public class DeviceFragment extends BaseSpeakerFragment implements View.OnClickListener,
        View.OnTouchListener, ActivityListeners.ActivityListener, ColorPicker.ColorChangedListener {

    /**
     * Fetched in onCreate; every volume read and write in this class goes through it.
     */
    private AudioManager audioManager;
    /**
     * Local mute flag. It is set ahead of the audio call in toggleMute and the key handlers, and
     * updateVolumeState and refreshVolumeViews reconcile it with the real stream volume.
     */
    private boolean muted;
    /**
     * Last stream volume read. While muted is true, updateVolumeState keeps it at the pre-mute
     * level unless the stream reads above 0, so unmuting can restore it.
     */
    private int musicVolume;
    /**
     * Read once in onCreate; it is the seek bar's maximum and the unmute level when musicVolume is
     * 0.
     */
    private int maxVolume;

    /**
     * The message codes are listed at RepeatHandler. onStop() and onTouch cancel by these codes, so
     * they must stay unique.
     */
    private Handler handler = new RepeatHandler();

    /**
     * Registered on Settings.System with descendants, so any system setting change, not only
     * volume, triggers a re-read. Its Handler uses the looper of the thread that builds the
     * fragment.
     */
    private ContentObserver volumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateVolumeState();
        }
    };

    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * Null until the browser connects and the controller reports a state. onClick and
     * updatePlayButton treat null as not playing.
     */
    private PlaybackStateCompat playbackState;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Null when the session has no queue; updatePlaybackState then finds no current item.
     */
    private List<QueueItem> queue;
    private QueueItem currentQueueItem;

    /**
     * Keeps playbackState and queue in step with the media session. Both changes end in
     * updatePlaybackState, which re-derives currentQueueItem and redraws the now-playing views.
     */
    private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            AppLogger.debug("FragmentDevice", "onPlaybackStateChanged " + state);
            // A null state is ignored, so the last known state stays in place.
            if (state == null) {
                return;
            }
            AppLogger.debug("FragmentDevice",
                    "Received playback state change to state " + state.getState());
            playbackState = state;
            updatePlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<QueueItem> queue) {
            AppLogger.debug("FragmentDevice", "onQueueChanged " + queue);
            DeviceFragment.this.queue = queue;
            // Re-runs with the stored state so the active item can be looked up in the new queue.
            updatePlaybackState(playbackState);
        }

        @Override
        public void onSessionDestroyed() {
            AppLogger.debug("FragmentDevice",
                    "Session destroyed. Need to fetch a new Media Session");
        }
    };

    /**
     * currentQueueItem is re-picked only when it is unset or its getQueueId() differs from
     * playbackState.getActiveQueueItemId(). With no queue or no match it stays null and the track views clear.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        AppLogger.debug("FragmentDevice", "onPlaybackStateChanged " + state);
        if (state == null) {
            return;
        }
        // Update currentQueue
        if (currentQueueItem == null || currentQueueItem.getQueueId() != playbackState.getActiveQueueItemId()) {
            if (currentQueueItem != null) {
                currentQueueItem = null;
            }
            if (queue != null) {
                // Linear search on queue id where the first match wins; for example, active id 7
                // picks the item whose getQueueId() is 7.
                for (QueueItem item : queue) {
                    if (item.getQueueId() == playbackState.getActiveQueueItemId()) {
                        currentQueueItem = item;
                        break;
                    }
                }
            }
        }
        MediaControllerCompat controller = mediaController;
        AppLogger.debug("FragmentDevice",
                "Queue From MediaController *** Title " + controller.getQueueTitle() + "\n: " +
                        "Queue: " + controller.getQueue() + "\n Metadata " + controller.getMetadata());
        // Requires the fragment's view, because updateNowPlayingViews looks up child views on it.
        View view = getView();
        updateNowPlayingViews(view);
    }

    /**
     * On connect it builds a controller from the session token, registers controllerCallback,
     * publishes the controller on the activity and pulls the current state and queue. On
     * suspension it drops them again.
     */
    private MediaBrowserCompat.ConnectionCallback browserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            AppLogger.debug("FragmentDevice",
                    "onConnected: session token " + mediaBrowser.getSessionToken());
            try {
                mediaController = new MediaControllerCompat(getActivity(), mediaBrowser.getSessionToken());
                transportControls = mediaController.getTransportControls();
            } catch (RemoteException e) {
                AppLogger.errorThrowable("FragmentDevice", e.getMessage(), e);
            }
            // Register a Callback to stay in sync
            mediaController.registerCallback(controllerCallback);
            // Publishes the controller on the host activity, where
            // MediaControllerCompat.getMediaController can fetch it.
            MediaControllerCompat.setMediaController(getActivity(), mediaController);

            // Sync existing PlaybackState
            playbackState = mediaController.getPlaybackState();
            queue = mediaController.getQueue();
            updatePlaybackState(playbackState);
        }

        @Override
        public void onConnectionSuspended() {
            AppLogger.debug("FragmentDevice", "onConnectionSuspended");
            // Unregistering before nulling stops the old session from calling back into this
            // fragment.
            mediaController.unregisterCallback(controllerCallback);
            transportControls = null;
            mediaController = null;
            MediaControllerCompat.setMediaController(getActivity(), null);
        }

        @Override
        public void onConnectionFailed() {
            AppLogger.debug("FragmentDevice", "onConnectionFailed");
        }
    };

    /**
     * Unmuting restores musicVolume, or maxVolume when that is 0; for example, musicVolume 0 with
     * max 15 sets 15. Muting uses ADJUST_TOGGLE_MUTE on API 23 and up, and sets the volume to 0 on
     * older versions.
     */
    private void toggleMute() {
        if (muted) {
            muted = false;
            changeVolume(musicVolume != 0 ? musicVolume : maxVolume);
        } else {
            muted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } else {
                changeVolume(0);
            }
        }

        // updateVolumeState may clear muted again straight away if the stream still reads above 0.
        updateVolumeState();
    }

    /**
     * Opens MusicBrowseFragment for the __FAVORITE__ media id in place of this fragment. It is
     * added to the back stack, so Back returns here. The artist, song and album openers below
     * differ only in title and media id.
     */
    private void openFavorites() {
        MusicBrowseFragment fragment = new MusicBrowseFragment();
        Bundle b = new Bundle();
        b.putString("key.device.address", device.getAddress());
        b.putString("key.title", getString(R.string.favorite));
        b.putString("key.media.id", "__FAVORITE__");
        fragment.setArguments(b);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_main_container, fragment,
                        "FragmentMusicBrowse").addToBackStack(null).commit();
    }

    private void openArtists() {
        MusicBrowseFragment fragment = new MusicBrowseFragment();
        Bundle b = new Bundle();
        b.putString("key.device.address", device.getAddress());
        b.putString("key.title", getString(R.string.artists));
        b.putString("key.media.id", "__BY_ARTIST__");
        fragment.setArguments(b);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_main_container, fragment,
                        "FragmentMusicBrowse").addToBackStack(null).commit();
    }

    private void openSongs() {
        MusicBrowseFragment fragment = new MusicBrowseFragment();
        Bundle b = new Bundle();
        b.putString("key.device.address", device.getAddress());
        b.putString("key.title", getString(R.string.songs));
        b.putString("key.media.id", "__ALL__");
        fragment.setArguments(b);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_main_container, fragment,
                        "FragmentMusicBrowse").addToBackStack(null).commit();
    }

    private void openAlbums() {
        MusicBrowseFragment fragment = new MusicBrowseFragment();
        Bundle b = new Bundle();
        b.putString("key.device.address", device.getAddress());
        b.putString("key.title", getString(R.string.albums));
        b.putString("key.media.id", "__BY_ALBUM__");
        fragment.setArguments(b);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_main_container, fragment,
                        "FragmentMusicBrowse").addToBackStack(null).commit();
    }

    /**
     * Reconciles the mute flag with the stream. While muted, only a reading above 0 (for example
     * the user raising it to 4) ends the mute and stores that level, and a 0 reading keeps the
     * pre-mute musicVolume. When not muted, the reading is stored and 0 counts as muted.
     */
    private void updateVolumeState() {
        int latestMusicVolume = getSystemVolume();
        AppLogger.debug("FragmentDevice", "latestVolume=" + latestMusicVolume);
        if (muted) {
            if (latestMusicVolume > 0) {
                musicVolume = latestMusicVolume;
                muted = false;
            }
            AppLogger.debug("FragmentDevice",
                    "1.mMuteOn=" + muted + ", mMusicVolume=" + musicVolume);
        } else {
            musicVolume = latestMusicVolume;
            muted = musicVolume == 0;
            AppLogger.debug("FragmentDevice",
                    "2.mMuteOn=" + muted + ", mMusicVolume=" + musicVolume);
        }

        View view = getView();
        updateSeekBar(view);
        updateMuteIcon(view);
    }

    /**
     * Registered in onDeviceConnected and removed by unregisterVolumeObserver in onStop.
     */
    private void registerVolumeObserver() {
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                volumeObserver);
    }

    private void unregisterVolumeObserver() {
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    /**
     * Reads the stream volume without touching muted; refreshVolumeViews derives muted from it
     * afterwards.
     */
    private void refreshMusicVolume() {
        AppLogger.debug("FragmentDevice", "updateMusicVolume");
        musicVolume = getSystemVolume();
        AppLogger.debug("FragmentDevice", "mMusicVolume=" + musicVolume);
    }

    private int getSystemVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private boolean hasStoragePermission() {
        // Below API 23, permissions are granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(),
                "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // Asks for READ_EXTERNAL_STORAGE with request code 1. The music view is not opened by this
        // call.
        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
    }

    /**
     * Uses the named back stack entry FragmentMusicPlay rather than null as the browse screens do.
     */
    private void openMusicPlayer() {
        MusicPlayFragment fragment = new MusicPlayFragment();
        Bundle b = new Bundle();
        b.putString("key.device.address", device.getAddress());
        fragment.setArguments(b);

        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_main_container, fragment, "FragmentMusicPlay")
                .addToBackStack("FragmentMusicPlay").commit();
    }

    /**
     * Each transport call is dropped while no controller is connected, that is while
     * transportControls is null.
     */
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

    private void skipToNext() {
        if (transportControls != null) {
            transportControls.skipToNext();
        }
    }

    private void skipToPrevious() {
        if (transportControls != null) {
            transportControls.skipToPrevious();
        }
    }

    /**
     * Brightness buttons get touch listeners so holding them repeats, and the other buttons get
     * click listeners. The seek bar's maximum comes from maxVolume, which onCreate sets before
     * this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        view.findViewById(R.id.action_bar_back).setOnClickListener(this);

        ColorPicker colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setIndicatorShown(false);
        colorPicker.setOnColorChangedListener(this);
        view.findViewById(R.id.button_increase_light_brightness)
                .setOnTouchListener(this);
        view.findViewById(R.id.button_decrease_light_brightness)
                .setOnTouchListener(this);
        view.findViewById(R.id.button_light_switch).setOnClickListener(this);
        view.findViewById(R.id.button_audio_source_switch)
                .setOnClickListener(this);
        view.findViewById(R.id.button_power_off).setOnClickListener(this);
        view.findViewById(R.id.button_flash).setOnClickListener(this);
        view.findViewById(R.id.button_strobe).setOnClickListener(this);
        view.findViewById(R.id.button_music).setOnClickListener(this);
        view.findViewById(R.id.button_smooth).setOnClickListener(this);
        view.findViewById(R.id.button_fade).setOnClickListener(this);

        view.findViewById(R.id.button_music_artists).setOnClickListener(this);
        view.findViewById(R.id.button_music_songs).setOnClickListener(this);
        view.findViewById(R.id.button_music_albums).setOnClickListener(this);

        view.findViewById(R.id.play_operation).setOnClickListener(this);
        view.findViewById(R.id.previous).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);

        view.findViewById(R.id.button_favorite).setOnClickListener(this);
        view.findViewById(R.id.button_mute).setOnClickListener(this);
        view.findViewById(R.id.layout_song_info).setOnClickListener(this);

        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setMax(maxVolume);
        // The volume is only applied when a drag ends. setProgress from updateSeekBar does not
        // reach changeVolume.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeVolume(seekBar.getProgress());
            }
        });

        return view;
    }

    @Override
    protected String getLogTag() {
        return "FragmentDevice";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    }

    /**
     * Adopts the speaker only if none was available at onCreate and the address matches
     * key.device.address. During first launch, a speaker in state 1 is asked to connect right
     * away.
     */
    @Override
    public void onDeviceAdded(BluetoothDevice2 device) {
        if (this.speaker == null &&
                device.getAddress().equals(getArguments().get("key.device.address"))) {
            this.speaker = (SpeakerDevice) device;
            updateTitle(getView());

            if (this.speaker.getState() == 1
                    && getArguments().getBoolean("key.first_launch", false)) {
                this.speaker.connect();
            }
        }
    }

    /**
     * Events for other devices are ignored. Code 10000 carries an Integer connection state. State
     * 1 connects during first launch. State 3 ends the first-launch wait by removing the timeout
     * and the flag and hiding the progress bar. State 5 goes back unless first launch is still
     * running. Code 10800, logged as A2DP_STATE, re-applies musicVolume while muted.
     */
    @Override
    public void onUpdate(BluetoothDevice2 device, int code, Object value) {
        if (device != this.speaker) {
            return;
        }
        switch (code) {
            case 10000:
                int connectionState = (Integer) value;
                switch (connectionState) {
                    case 1:
                        if (getArguments().getBoolean("key.first_launch", false)) {
                            this.speaker.connect();
                        }
                        break;
                    case 3:
                        handler.removeMessages(0);
                        // With the flag gone, isDeviceDisconnected and later onDeviceConnected
                        // calls follow the normal path.
                        getArguments().remove("key.first_launch");
                        View view = getView();
                        if (view != null) {
                            view.findViewById(R.id.layout_progress_bar).setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        if (!getArguments().getBoolean("key.first_launch", false)) {
                            goBack();
                        }
                        break;
                }
                break;
            case 10800:
                AppLogger.debug("FragmentDevice", "A2DP_STATE");
                if (muted) {
                    changeVolume(musicVolume);
                }
                break;
        }
    }

    // what: 0 = first-launch connection timeout, 1/2 = repeated brightness up/down, 3 = refresh volume
    private static class RepeatHandler extends Handler {
        /**
         * Each message carries the posting DeviceFragment in obj, so the static handler holds no
         * field reference to it.
         */
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    DeviceFragment deviceFragment = (DeviceFragment) message.obj;
                    // Drops first launch before disconnecting, so isDeviceDisconnected returns to
                    // the base check. It then disconnects an adopted speaker and leaves the
                    // screen.
                    deviceFragment.getArguments().remove("key.first_launch");
                    if (deviceFragment.speaker != null) {
                        deviceFragment.speaker.disconnect();
                    }
                    deviceFragment.goBack();
                    break;
                case 1:
                case 2:
                    DeviceFragment fragment = (DeviceFragment) message.obj;
                    // With no speaker the loop ends here, because nothing is re-posted.
                    if (fragment.speaker == null) {
                        break;
                    }
                    if (message.what == 1) {
                        fragment.speaker.increaseBrightness();
                    } else {
                        fragment.speaker.decreaseBrightness();
                    }
                    // Re-posts the same code every 100 ms while the button is held, and onTouch
                    // ends the loop by removing codes 1 and 2. A one-second hold gives about 11
                    // steps: the first one at once, then one every 100 ms.
                    sendMessageDelayed(obtainMessage(message.what, fragment), 100);
                    break;
                case 3:
                    fragment = (DeviceFragment) message.obj;
                    fragment.updateVolumeState();
                    break;
            }
        }
    }

    /**
     * Receives key events as the activity listener registered in onDeviceConnected. A volume key
     * first ends a mute by restoring musicVolume, then steps the stream one notch. Returning true
     * consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.debug("FragmentDevice", "onKeyDown(" + keyCode + ", " + ".)");
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (muted) {
                    muted = false;
                    changeVolume(musicVolume);
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (muted) {
                    muted = false;
                    changeVolume(musicVolume);
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;

            case KeyEvent.KEYCODE_VOLUME_MUTE:
                toggleMute();
                return true;
        }

        // Any other key returns false and is left unhandled here.
        return false;
    }

    @Override
    public void onColorChanged(int color) {
        // Before the device is adopted the colour goes nowhere, as do the light controls.
        if (speaker != null) {
            speaker.setLightColor(color);
        }
    }

    /**
     * The browser connects before the view check, so with no view only that step runs, and the
     * observer and listener are not registered.
     */
    @Override
    protected void onDeviceConnected() {
        mediaBrowser.connect();
        View view = getView();
        if (view == null) {
            return;
        }
        // During first launch the wait runs until state 3. It shows the progress bar, starts the
        // timeout and asks a speaker in state 1 to connect. A speaker already in state 3 ends
        // first launch at once.
        if (getArguments().getBoolean("key.first_launch",
                false) == true) {
            if (speaker == null || speaker.getState() != 3) {
                view.findViewById(R.id.layout_progress_bar).setVisibility(View.VISIBLE);
                // 8 * 1000L = 8000 ms. It is cancelled by state 3, the state-3 branch below, or
                // onStop().
                handler.sendMessageDelayed(handler.obtainMessage(0, this), 8 * 1000L);

                if (speaker != null && speaker.getState() == 1) {
                    speaker.connect();
                }
            } else {
                getArguments().remove("key.first_launch");
                handler.removeMessages(0);
                view.findViewById(R.id.layout_progress_bar).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.layout_progress_bar).setVisibility(View.GONE);
        }
        updateTitle(view);
        registerVolumeObserver();
        ((ActivityMain) getActivity()).setActivityListener(this);
        // Re-derives muted from the current stream volume, replacing any earlier value of the
        // flag.
        refreshVolumeViews(view);
        updateNowPlayingViews(view);
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice2 device) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, because onDeviceConnected and onStop() both dereference it.
        mediaBrowser =
                new MediaBrowserCompat(getContext(),
                        new ComponentName(getContext(), ServiceMusic2.class), browserCallback, null);
    }

    @Override
    protected boolean isDeviceDisconnected() {
        // During first launch this always returns false; otherwise it defers to the base class.
        return !getArguments().getBoolean("key.first_launch", false) && super.isDeviceDisconnected();
    }

    @Override
    public void onStop() {
        // Tears down what onDeviceConnected and the browser connection set up.
        super.onStop();
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
        // Cancels the first-launch timeout and any pending volume refresh, so neither fires after
        // the fragment stops.
        handler.removeMessages(0);
        handler.removeMessages(3);
        unregisterVolumeObserver();
        ((ActivityMain) getActivity()).setActivityListener(null);
    }

    /**
     * Speaker commands need an adopted speaker; with speaker null those clicks fall through the
     * whole chain and do nothing. Music browsing checks storage permission first, and without it
     * only the request is made.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.action_bar_back) {
            goBack();
        } else if (id == R.id.button_increase_light_brightness && speaker != null) {
            speaker.increaseBrightness();
        } else if (id == R.id.button_decrease_light_brightness && speaker != null) {
            speaker.decreaseBrightness();
        } else if (id == R.id.button_light_switch && speaker != null) {
            speaker.toggleLight();
        } else if (id == R.id.button_audio_source_switch && speaker != null) {
            speaker.switchAudioSource();
        } else if (id == R.id.button_power_off && speaker != null) {
            speaker.powerOff();
        } else if (id == R.id.button_flash && speaker != null) {
            speaker.flash();
        } else if (id == R.id.button_strobe && speaker != null) {
            speaker.strobe();
        } else if (id == R.id.button_music && speaker != null) {
            speaker.music();
        } else if (id == R.id.button_smooth && speaker != null) {
            speaker.smooth();
        } else if (id == R.id.button_fade && speaker != null) {
            speaker.fade();
        } else if (id == R.id.button_music_artists) {
            if (hasStoragePermission()) {
                openArtists();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.button_music_songs) {
            if (hasStoragePermission()) {
                openSongs();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.button_music_albums) {
            if (hasStoragePermission()) {
                openAlbums();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.previous) {
            skipToPrevious();
        } else if (id == R.id.next) {
            skipToNext();
        } else if (id == R.id.play_operation) {
            PlaybackStateCompat s = playbackState;
            // A null playbackState counts as STATE_NONE, so a tap before any state arrives calls
            // play(). Playing-like states, including buffering and skipping, pause, and idle-like
            // states play.
            int state = s == null ? PlaybackStateCompat.STATE_NONE : s.getState();
            switch (state) {
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    pause();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_ERROR:
                    play();
                    break;
                // Any other state code is left without action.
                default:
                    break;
            }

        } else if (id == R.id.button_favorite) {
            if (hasStoragePermission()) {
                openFavorites();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.button_mute) {
            toggleMute();
        } else if (id == R.id.layout_song_info) {
            openMusicPlayer();
        }
    }

    /**
     * Only the two brightness buttons are handled, and returning true consumes their whole
     * gesture, so the pressed look is set by hand here. ACTION_DOWN posts code 1 (up) or 2 (down)
     * at once, and RepeatHandler repeats it until UP or CANCEL removes both codes.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        if (id != R.id.button_increase_light_brightness &&
                id != R.id.button_decrease_light_brightness) {
            return false;
        }
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                int what = id == R.id.button_increase_light_brightness ?
                        1 : 2;
                handler.sendMessage(handler.obtainMessage(what, this));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                handler.removeMessages(1);
                handler.removeMessages(2);
                break;
        }

        return true;
    }

    private void refreshVolumeViews(View view) {
        refreshMusicVolume();

        // A volume of 0 is shown as muted.
        muted = musicVolume == 0;

        updateSeekBar(view);
        updateMuteIcon(view);
    }

    private void updateSeekBar(View view) {
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setProgress(musicVolume);
    }

    private void changeVolume(int progress) {
        AppLogger.debug("FragmentDevice", "changeVolume(" + progress + ")");
        // progress is used directly as the stream index; the seek bar's maximum is maxVolume,
        // which keeps it in range.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager
                .FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    private void updateMuteIcon(View view) {
        ImageView icButtonMute = view.findViewById(R.id.button_mute);
        // Level 1 when muted, 0 otherwise. The button's drawable must be a LevelListDrawable, or
        // the cast fails.
        int level = muted ? 1 : 0;
        LevelListDrawable icButtonMuteDrawable = (LevelListDrawable) icButtonMute.getDrawable();
        icButtonMuteDrawable.setLevel(level);
    }

    private void updateTitle(View baseView) {
        if (speaker != null) {
            TextView title = baseView.findViewById(R.id.actoin_bar_title);
            title.setText(speaker.getName());
        }
    }

    private void updateNowPlayingViews(View view) {
        updateAlbumArt(view);
        updateTrackInfo(view);
        updatePlayButton(view);
    }

    /**
     * Groups states the same way as the play_operation click, so the icon matches what a tap will
     * do. It shows level 1 for playing-like states and 0 otherwise, including a null state.
     */
    private void updatePlayButton(View view) {
        boolean isPlaying = false;
        if (playbackState != null) {
            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    isPlaying = true;
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_ERROR:
                    break;
            }
        }
        ImageView playOperation = view.findViewById(R.id.play_operation);
        LevelListDrawable playOperationDrawable = (LevelListDrawable) playOperation.getDrawable();
        playOperationDrawable.setLevel(isPlaying ? 1 : 0);
    }

    private void updateTrackInfo(View view) {
        CharSequence title = "";
        String album = "";

        // With no current item, both text views are cleared to empty strings.
        if (currentQueueItem != null) {
            title = currentQueueItem.getDescription().getTitle();
            album = currentQueueItem.getDescription().getExtras().getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        }

        TextView titleView = view.findViewById(R.id.title);
        TextView albumView = view.findViewById(R.id.album);
        titleView.setText(title);
        albumView.setText(album);
    }

    private void updateAlbumArt(View view) {
        ImageView albumArtView = view.findViewById(R.id.icon);
        if (currentQueueItem != null) {
            // The album art URI from the extras is read as a file path. A path that
            // Drawable.createFromPath cannot decode yields null and leaves the image empty.
            String albumArtPath = currentQueueItem.getDescription().getExtras().getString(MediaMetadataCompat
                    .METADATA_KEY_ALBUM_ART_URI);
            if (albumArtPath != null) {
                Drawable drawable = Drawable.createFromPath(albumArtPath);
                albumArtView.setImageDrawable(drawable);
            } else {
                albumArtView.setImageDrawable(null);
            }
        } else {
            albumArtView.setImageDrawable(null);
        }
    }
}
