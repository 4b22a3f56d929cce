package com.zalrirel.android.app.speaker;

import android.media.AudioManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The phone's audio service as the app sees it: a muted stream reads as volume 0, setting a
 * volume above 0 unmutes it, and ADJUST_TOGGLE_MUTE toggles. Robolectric's audio manager keeps
 * mute and volume apart and leaves the toggle out. Each change is written to the system settings,
 * as the phone does, so that observers of Settings.System hear it. Registered for every
 * test in robolectric.properties.
 */
@Implements(AudioManager.class)
public class AudioHost extends ShadowAudioManager {
    @RealObject
    private AudioManager real;

    @Implementation
    protected int getStreamVolume(int streamType) {
        return real.isStreamMute(streamType) ? 0 : super.getStreamVolume(streamType);
    }

    @Implementation
    protected void adjustStreamVolume(int streamType, int direction, int flags) {
        if (direction == AudioManager.ADJUST_TOGGLE_MUTE) {
            direction = real.isStreamMute(streamType) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
        }
        super.adjustStreamVolume(streamType, direction, flags);
        settingsChanged();
    }

    @Implementation
    protected void setStreamVolume(int streamType, int index, int flags) {
        super.setStreamVolume(streamType, index, flags);
        if (index > 0 && real.isStreamMute(streamType)) {
            real.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
        }
        settingsChanged();
    }

    private static void settingsChanged() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    }
}
