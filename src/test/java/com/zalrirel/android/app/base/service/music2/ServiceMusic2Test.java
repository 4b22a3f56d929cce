/*
 * Drives the music service the way a media app would: through a MediaBrowserCompat connected to
 * ServiceMusic2 and a MediaControllerCompat on its session, over songs from FakeMediaStore. The
 * tests browse the category tree, play a song from a category, send transport commands and custom
 * actions, and check metadata, queue and playback state after letting the main looper run.
 * Advancing the looper past FakeMediaStore.SONG_MILLIS ends a song.
 */
package com.zalrirel.android.app.base.service.music2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.zalrirel.android.app.base.service.player.MusicConfig;
import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.app.speaker.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMusic2Test {
    private final AppHost host = new AppHost();
    private ServiceMusic2 service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // The fake store goes in before the service is bound, so the service sees its songs from
        // the start.
        FakeMediaStore.install(host.app);
        service = host.bindMusicService();
        browser = new MediaBrowserCompat(host.app, new ComponentName(host.app, ServiceMusic2.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The session token is read only once the browser is connected, so the controller is built
        // after this wait.
        AppHost.waitFor("browser connected", () -> browser.isConnected());
        controller = new MediaControllerCompat(host.app, browser.getSessionToken());
    }

    private List<String> children(String parentId) {
        final List<String> items = new ArrayList<>();
        final boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) {
                    // Category items carry no extras and show only id and title; songs add artist
                    // and album, and an album entry without an album key prints null.
                    String extra = child.getDescription().getExtras() == null ? ""
                            : " " + child.getDescription().getExtras().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                            + " " + child.getDescription().getExtras().getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    items.add(child.getMediaId() + " " + child.getDescription().getTitle() + extra);
                }
                loaded[0] = true;
            }
        });
        AppHost.waitFor("children of " + parentId, () -> loaded[0]);
        // Unsubscribing after each load lets the next call for the same parent start a fresh
        // subscription.
        browser.unsubscribe(parentId);
        return items;
    }

    private String playing() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private void play(String mediaId) {
        // Waits for the song list to load before asking for the id, then waits until playback
        // starts.
        children("__ALL__");
        controller.getTransportControls().playFromMediaId(mediaId, null);
        AppHost.waitFor("playing", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private String customAction(String action) {
        for (PlaybackStateCompat.CustomAction custom : controller.getPlaybackState().getCustomActions()) {
            if (custom.getAction().equals(action)) {
                // The action's label carries its current value, such as ONCE or true; null means
                // the action is not offered.
                return custom.getName().toString();
            }
        }
        return null;
    }

    private void sendCustomAction(String action) {
        controller.getTransportControls().sendCustomAction(action, null);
        AppHost.idle();
    }

    @Test
    public void browsesArtistsAlbumsSongsAndFavourites() {
        // Marks song 3 as a favourite before browsing, so the favourites list holds Gamma.
        MusicConfig.toggleFavorite(host.app, 3);

        // The root lists the four categories in this order; artist and album folders are path ids
        // under their category, and songs add '|' and their song id.
        assertEquals(List.of("__BY_ARTIST__ Artists", "__BY_ALBUM__ Albums", "__ALL__ Songs", "__FAVORITE__ Favourites"),
                children(browser.getRoot()));
        assertEquals(List.of("__BY_ARTIST__/Nina Nina", "__BY_ARTIST__/Otto Otto"), children("__BY_ARTIST__"));
        assertEquals(List.of("__BY_ARTIST__/Nina|1 Alpha Nina Blue", "__BY_ARTIST__/Nina|2 Beta Nina Blue"),
                children("__BY_ARTIST__/Nina"));
        assertEquals(List.of("__BY_ALBUM__/Blue Blue Nina null", "__BY_ALBUM__/Red Red Otto null"), children("__BY_ALBUM__"));
        assertEquals(List.of("__BY_ALBUM__/Red|3 Gamma Otto Red"), children("__BY_ALBUM__/Red"));
        assertEquals(3, children("__ALL__").size());
        assertEquals(List.of("__FAVORITE__/favorite|3 Gamma Otto Red"), children("__FAVORITE__"));
    }

    @Test
    public void playsTheQueueOfTheTappedSong() {
        // Playing Beta from Nina's folder makes Nina's two songs the queue, titled Nina, with Beta
        // at queue id 1.
        play("__BY_ARTIST__/Nina|2");

        assertEquals("Beta", playing());
        assertTrue(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).endsWith("blue.png"));
        assertEquals("Nina", controller.getQueueTitle());
        assertEquals(2, controller.getQueue().size());
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());

        controller.getTransportControls().pause();
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        controller.getTransportControls().play();
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controller.getTransportControls().skipToPrevious();
        AppHost.idle();
        assertEquals("Alpha", playing());
        // At the end of a song the repeat mode (ONCE) plays the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FakeMediaStore.SONG_MILLIS + 100));
        assertEquals("Beta", playing());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
    }

    @Test
    public void customActionsCycleTheLoopAndToggleTheFavourite() {
        // A newly played song starts in ONCE and is not a favourite.
        play("__ALL__/all|1");
        assertEquals("ONCE", customAction("CMD_LOOP_METHOD"));
        assertEquals("false", customAction("CMD_FAVORITE"));

        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            sendCustomAction("CMD_LOOP_METHOD");
            modes.add(customAction("CMD_LOOP_METHOD"));
        }
        // Four presses cycle through all four modes and come back to ONCE.
        assertEquals(List.of("ALWAYS", "CURRENT_SONG", "RANDOM", "ONCE"), modes);

        sendCustomAction("CMD_FAVORITE");
        assertEquals("true", customAction("CMD_FAVORITE"));
        // Marking song 1 puts it in the favourites list; the second press clears it again.
        assertEquals(List.of("__FAVORITE__/favorite|1 Alpha Nina Blue"), children("__FAVORITE__"));
        sendCustomAction("CMD_FAVORITE");
        assertFalse(MusicConfig.isFavorite(host.app, 1));
    }

    @Test
    public void mediaButtonsA2dpLossAndTheDelayedStop() {
        play("__ALL__/all|1");

        // A pause key arriving as a media-button intent pauses playback the same way the
        // controller does.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), 0, 2);
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // After a pause the service has not stopped itself at 29 seconds but has at 30, the two
        // waits added together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        play("__ALL__/all|2");
        // An A2DP disconnect broadcast stops playback outright rather than pausing it.
        service.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    @Test
    public void skipsFollowTheRepeatMode() {
        // Gamma, id 3, is the last of the three songs in __ALL__.
        play("__ALL__/all|3");
        // ONCE stays on the last song.
        controller.getTransportControls().skipToNext();
        AppHost.idle();
        assertEquals("Gamma", playing());

        // One press moves ONCE to ALWAYS, so skipping from the last song wraps to Alpha.
        sendCustomAction("CMD_LOOP_METHOD");
        controller.getTransportControls().skipToNext();
        AppHost.idle();
        assertEquals("Alpha", playing());

        // CURRENT_SONG does not skip.
        sendCustomAction("CMD_LOOP_METHOD");
        controller.getTransportControls().skipToPrevious();
        AppHost.idle();
        assertEquals("Alpha", playing());
    }

    @Test
    public void anIdMissingFromItsQueuePlaysNothing() {
        children("__ALL__");
        // Song 99 is not in the __ALL__ queue, so nothing plays and the state stays NONE.
        controller.getTransportControls().playFromMediaId("__ALL__/all|99", null);
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_NONE, controller.getPlaybackState().getState());

        MusicLibrary library = new MusicLibrary(host.app);
        AppHost.waitFor("library", library::isInitialized);
        // The Blue album holds songs 1 and 2, so song 2 sits at index 1. An id from another
        // category is not found (-1), and index 2 is past the end of the two-item queue.
        List<android.support.v4.media.session.MediaSessionCompat.QueueItem> queue = QueueHelper.getPlayingQueue("__BY_ALBUM__/Blue|2", library);
        assertEquals(1, QueueHelper.getMusicIndexOnQueue(queue, "__BY_ALBUM__/Blue|2"));
        assertEquals(-1, QueueHelper.getMusicIndexOnQueue(queue, "__ALL__/all|2"));
        // An unknown category gives an empty queue.
        assertTrue(QueueHelper.getPlayingQueue("__UNKNOWN__/x|1", library).isEmpty());
        assertFalse(QueueHelper.isIndexPlayable(2, queue));
    }
}
