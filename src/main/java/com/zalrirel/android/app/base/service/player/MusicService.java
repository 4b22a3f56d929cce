/*
 * An Android Service that owns one AdvancedMusicPlayer, created in onCreate with this service as
 * its state listener. Each player property change is turned into the PlayerEvent of the same name
 * and sent to every registered Listener. onStartCommand returns START_STICKY, so the system
 * recreates the service if it is killed, and onDestroy stops the player.
 */
package com.zalrirel.android.app.base.service.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service
        implements AdvancedMusicPlayer.StateListener {
    public interface Listener {
        void onEvent(PlayerEvent event);
    }

    public enum PlayerEvent {
        SONG, LOOP_METHOD, PLAY_STATE
    }

    /**
     * dispatchEvent iterates while holding this list's monitor, so code that adds or removes
     * listeners must lock the same list to avoid a ConcurrentModificationException.
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    private AdvancedMusicPlayer player;
    private IBinder binder;

    /**
     * Listeners run one by one on the thread that reported the change, while the list lock is
     * held.
     */
    private void dispatchEvent(PlayerEvent event) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    @Override
    public void onPropertyChanged(AdvancedMusicPlayer.PlayerProperty property) {
        // Each PlayerProperty maps to the PlayerEvent of the same name; any other value sends
        // nothing.
        switch (property) {
            case LOOP_METHOD:
                dispatchEvent(PlayerEvent.LOOP_METHOD);
                break;
            case SONG:
                dispatchEvent(PlayerEvent.SONG);
                break;
            case PLAY_STATE:
                dispatchEvent(PlayerEvent.PLAY_STATE);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        AppLogger.debug("ServiceMusic", "onCreate()");
        // The player gets the application context, not the service itself.
        player = new AdvancedMusicPlayer(getApplicationContext());
        player.setStateListener(this);
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("ServiceMusic", "onDestroy()");
        player.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("ServiceMusic", "onStartCommand(" + intent +", " + flags + ", " + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
