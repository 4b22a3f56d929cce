/*
 * Drives the music screens of the speaker app through Robolectric, starting each test from the
 * speaker screen of a connected device. The setup installs a fake media store, advertises one
 * speaker, connects it and taps its row, so every test begins on the speaker screen with the fake
 * songs available. The helpers read views by id and read the playback state from the activity's
 * media controller. Each tap idles the main looper so the UI has settled before the next
 * assertion. playBetaFromArtists is the shared path from the artists list to a playing song.
 */
package com.zalrirel.android.app.speaker.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.service.player.MusicConfig;
import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.app.speaker.FakeMediaStore;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final AppHost host = new AppHost();
    private ActivityMain activity;

    @Before
    public void openSpeakerScreen() throws Exception {
        // The fake store goes in before the app starts, so the music lists read its songs rather
        // than an empty library.
        FakeMediaStore.install(host.app);
        host.advertise(ADDRESS, "Party");
        activity = host.startApp().get();
        final BluetoothDevice2 speaker = activity.getManager().getDevice(ADDRESS);
        speaker.connect();
        // Waiting for state 3 first, the state labelled connected, means the row tap below acts on
        // a connected speaker.
        AppHost.waitFor("connected", () -> speaker.getState() == 3);
        AppHost.idle();
        AppHost.row(activity, R.id.device_list, "Party").findViewById(R.id.device_name).performClick();
        AppHost.idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private void waitForText(final String text) {
        // Lays out the activity again on each poll, so rows added since the last check are counted
        // among the visible texts.
        AppHost.waitFor(text, () -> {
            AppHost.layout(activity);
            return AppHost.visibleTexts(activity).contains(text);
        });
    }

    private int level(int id) {
        // Icons whose state is shown as a LevelListDrawable level; for play_operation the tests
        // expect 1 while playing and 0 when paused.
        return ((LevelListDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getLevel();
    }

    private int playbackState() {
        return MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks Artists, then Nina, then Beta, and blocks until the controller reports STATE_PLAYING;
     * the final idle lets the player screen show.
     */
    private void playBetaFromArtists() {
        tap(R.id.button_music_artists);
        waitForText("Nina");
        assertEquals("Artists", text(R.id.actoin_bar_title));
        AppHost.tapItem(activity, "Nina");
        waitForText("Beta");
        AppHost.tapItem(activity, "Beta");
        AppHost.waitFor("playing", () -> playbackState() == PlaybackStateCompat.STATE_PLAYING);
        AppHost.idle();
    }

    @Test
    public void browsingToASongPlaysItAndOpensThePlayer() {
        playBetaFromArtists();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentMusicPlay"));
        AppHost.layout(activity);
        assertEquals("Beta", text(R.id.title));
        assertEquals("Blue", text(R.id.album));
        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());
        assertEquals(1, level(R.id.play_operation));

        // Back on the speaker screen, the song plays on and its controls work.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
        assertEquals("Beta", text(R.id.title));
        assertEquals("Blue", text(R.id.album));
        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());
        tap(R.id.play_operation);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState());
        assertEquals(0, level(R.id.play_operation));
        // The second tap resumes playback so that previous and next step through the queue: from
        // Beta, previous gives Alpha and next returns to Beta.
        tap(R.id.play_operation);
        tap(R.id.previous);
        assertEquals("Alpha", text(R.id.title));
        tap(R.id.next);
        assertEquals("Beta", text(R.id.title));

        tap(R.id.layout_song_info);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentMusicPlay"));
    }

    @Test
    public void albumsFavouritesAndTheStoragePermission() {
        // The favourite is set in the stored config before the list opens; the exact list pins
        // both the header texts and the single marked entry's texts.
        MusicConfig.toggleFavorite(host.app, 3);
        tap(R.id.button_favorite);
        waitForText("Gamma");
        assertEquals(List.of("Back", "Favourites", "Gamma", "Otto", "Red"), AppHost.visibleTexts(activity));

        activity.onBackPressed();
        AppHost.idle();
        tap(R.id.button_music_albums);
        waitForText("Blue");
        AppHost.tapItem(activity, "Blue");
        waitForText("Alpha");
        assertEquals("Songs", text(R.id.actoin_bar_title));
        // With the connection suspended, a tapped song waits for a new controller.
        MediaControllerCompat.setMediaController(activity, null);
        AppHost.tapItem(activity, "Alpha");
        assertEquals("Songs", text(R.id.actoin_bar_title));

        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.idle();
        // With read permission denied, the songs button is expected to request it instead of
        // opening a list, so the speaker screen stays.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(R.id.button_music_songs);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
    }

    @Test
    public void thePlayerCyclesTheLoopMarksTheFavouriteAndSetsTheVolume() {
        playBetaFromArtists();
        AppHost.layout(activity);

        // The loop icon starts at level 0 and each tap advances it: four taps give 1, 2, 3 and
        // then wrap to 0.
        int[] levels = new int[4];
        for (int i = 0; i < 4; i++) {
            tap(R.id.loop_method);
            levels[i] = level(R.id.loop_method);
        }
        assertEquals("[1, 2, 3, 0]", java.util.Arrays.toString(levels));

        tap(R.id.favorite);
        assertEquals(1, level(R.id.favorite));
        // Tapping the favourite in the player is expected to store id 2, the id this test expects
        // for the playing song.
        assertTrue(MusicConfig.isFavorite(host.app, 2));

        tap(R.id.play_operation);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState());
        assertEquals(0, level(R.id.play_operation));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The test calls the bar's listener itself, as a lifting finger would, then expects the
        // music stream at the bar's value 6.
        bar.setProgress(6);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(6, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
