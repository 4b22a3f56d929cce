package com.zalrirel.android.app.speaker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrirel.android.app.speaker.appbase.ActivityMain;
import com.zalrirel.android.app.speaker.appbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the app as the phone does: Bluetooth on, the permissions granted, one speaker in range,
 * and time passing; switches the speaker on and opens it and its player. Prints what each screen shows and saves it under target/screenshots/.
 * Run it with: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.advertise("00:11:22:33:44:55", "Party Speaker");
        host.bindSpeakerService();
        host.bindMusicService();

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        System.out.println("welcome screen: " + AppHost.visibleTexts(activity) + " -> " + AppHost.screenshot(activity, "welcome"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("device list: " + AppHost.visibleTexts(activity) + " -> " + AppHost.screenshot(activity, "device-list"));

        // Switches the speaker on, opens it, then opens its player.
        AppHost.row(activity, R.id.device_list, "Party Speaker").findViewById(R.id.connect_switch).performClick();
        AppHost.waitFor("connected", () -> activity.getManager().getDevice("00:11:22:33:44:55").getState() == 3);
        AppHost.row(activity, R.id.device_list, "Party Speaker").findViewById(R.id.device_name).performClick();
        AppHost.idle();
        AppHost.layout(activity);
        System.out.println("speaker: " + AppHost.visibleTexts(activity) + " -> " + AppHost.screenshot(activity, "speaker"));
        activity.findViewById(R.id.layout_song_info).performClick();
        AppHost.idle();
        AppHost.layout(activity);
        System.out.println("player: " + AppHost.visibleTexts(activity) + " -> " + AppHost.screenshot(activity, "player"));
    }
}
