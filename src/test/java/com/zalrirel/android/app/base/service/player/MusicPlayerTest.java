/*
 * Robolectric tests for the player package: a prepared and started player reports STOPPED after
 * stop, the music service accepts a property change with no listener attached, and the media
 * button receiver turns a key press into a single broadcast.
 */
package com.zalrirel.android.app.base.service.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.app.speaker.FakeMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private final AppHost host = new AppHost();

    @Test
    public void stoppingAPlayingSongStopsThePlayer() throws Exception {
        // Registers the fake songs and their playable length before the player is given a source;
        // install writes to the cache directory and can throw IOException.
        FakeMediaStore.install(host.app);
        BasicMusicPlayer player = new BasicMusicPlayer(host.app);
        player.setDataSource(1);
        player.prepare();
        // Runs the work waiting on the main looper so that preparation has finished before start
        // is called.
        AppHost.idle();
        player.start();
        player.stop();
        assertEquals(BasicMusicPlayer.PlaybackState.STOPPED, player.getState());
    }

    @Test
    public void theServiceReportsAChangeWithNoListener() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // The test passes as long as this call does not throw.
        service.onPropertyChanged(AdvancedMusicPlayer.PlayerProperty.SONG);
    }

    @Test
    public void oneMediaButtonPressIsPassedOnOnce() {
        AdvancedMusicPlayer.MediaButtonReceiver2 receiver = new AdvancedMusicPlayer.MediaButtonReceiver2();
        // Three intents arrive in all: one with no key event, then the down and up halves of one
        // press. The assertion below allows exactly one broadcast from all three.
        receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON));
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
        }
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
    }
}
