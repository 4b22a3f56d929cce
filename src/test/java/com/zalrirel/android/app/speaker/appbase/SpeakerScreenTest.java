/*
 * Checks the speaker screen end to end: each control's packet on the device socket, volume
 * handling, reopening the last speaker on launch, and the timeout when that speaker is not found.
 * openSpeakerScreen gives the adapter a shadow A2DP proxy, advertises and connects one speaker,
 * waits for state 3, opens its screen and lays it out. Written bytes are read back in order with
 * AppHost.written, seven per frame, so each assertion consumes the next frame. The last test skips
 * openSpeakerScreen and starts from a saved last device alone.
 */
package com.zalrirel.android.app.speaker.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeakerScreenTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each frame sent to the speaker starts with two of these bytes, as the expected arrays below
     * show.
     */
    private static final byte FA = (byte) 0xFA;

    private final AppHost host = new AppHost();
    private ActivityMain activity;
    private BluetoothDevice2 speaker;

    /**
     * A shadow-backed A2DP proxy; openSpeakerScreen hands it to the adapter, so the app's A2DP
     * queries answer from devices the test adds to it.
     */
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);

    private void openSpeakerScreen() {
        shadowOf(host.adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        host.advertise(ADDRESS, "Party");
        activity = host.startApp().get();
        speaker = activity.getManager().getDevice(ADDRESS);
        speaker.connect();
        AppHost.waitFor("connected", () -> speaker.getState() == 3);
        AppHost.idle();
        AppHost.row(activity, R.id.device_list, "Party").findViewById(R.id.device_name).performClick();
        AppHost.idle();
        // The layout pass gives views real sizes; the colour wheel touches below aim at its centre
        // and need them.
        AppHost.layout(activity);
    }

    private boolean onSpeakerScreen() {
        return activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice") != null;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The same uptime serves as down time and event time; the final 0 is the meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private int musicVolume() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private int muteLevel() {
        return ((LevelListDrawable) ((ImageView) activity.findViewById(R.id.button_mute)).getDrawable()).getLevel();
    }

    @Test
    public void eachControlSendsItsPacketToTheSpeaker() throws Exception {
        openSpeakerScreen();
        assertEquals("Party", ((TextView) activity.findViewById(R.id.actoin_bar_title)).getText().toString());
        // Opening a speaker screen records it as the last device, which the relaunch test relies
        // on.
        assertEquals(ADDRESS, LastDevicePrefs.getLastDevice(activity));
        BluetoothSocket socket = AppHost.socketOf(speaker);

        // buttons and payloads pair up by index; each click must write one frame of command,
        // value, two zero bytes and the byte sum of command and value, e.g. 0x2D and 0x3F give
        // 0x6C.
        int[] buttons = {R.id.button_light_switch, R.id.button_flash, R.id.button_strobe, R.id.button_music,
                R.id.button_smooth, R.id.button_fade, R.id.button_audio_source_switch, R.id.button_power_off};
        byte[][] payloads = {{0x2D, 0x3F}, {0x2D, 0x38}, {0x2D, 0x37}, {0x2D, 0x3E}, {0x2D, 0x3D}, {0x2D, 0x3A},
                {(byte) 0xB1, 0x08}, {(byte) 0xB1, 0x00}};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            byte command = payloads[i][0];
            byte value = payloads[i][1];
            assertArrayEquals(new byte[]{FA, FA, command, value, 0, 0, (byte) (command + value)}, AppHost.written(socket, 7));
        }

        // The colour wheel sends the colour under the finger.
        View wheel = activity.findViewById(R.id.color_picker_background);
        wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f));
        // The checksum is cut to one byte: 0x25 + 100 + 200 = 325 = 0x145, so the last byte is
        // 0x45.
        assertArrayEquals(new byte[]{FA, FA, 0x25, 0, 100, (byte) 200, (byte) (0x25 + 100 + 200)}, AppHost.written(socket, 7));

        // Held brightness repeats every 100 ms until the finger lifts.
        View brighter = activity.findViewById(R.id.button_increase_light_brightness);
        brighter.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        AppHost.idle();
        // The finger is held for 200 ms of looper time; the test expects exactly three identical
        // frames for this hold, and the 500 ms after lifting would expose any repeat still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        brighter.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        byte[] brighten = {FA, FA, 0x2D, 0x40, 0, 0, 0x6D};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(brighten, AppHost.written(socket, 7));
        }
        // A cancelled touch ends the repeat too.
        View dimmer = activity.findViewById(R.id.button_decrease_light_brightness);
        dimmer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        AppHost.idle();
        dimmer.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Only one dimmer frame is expected, as the cancel arrives before a repeat; the empty sink
        // then shows that neither button wrote anything more.
        assertArrayEquals(new byte[]{FA, FA, 0x2D, 0x41, 0, 0, 0x6E}, AppHost.written(socket, 7));
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void theVolumeFollowsTheBarMuteKeysAndA2dp() {
        openSpeakerScreen();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(9);
        // The listener is called directly, as a lifting finger would; the music stream is then
        // expected at the bar's value 9.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.idle();
        assertEquals(9, musicVolume());

        // Muting sets the stream to 0 and the mute icon to level 1; unmuting restores the value
        // held before the mute.
        activity.findViewById(R.id.button_mute).performClick();
        assertEquals(0, musicVolume());
        assertEquals(1, muteLevel());
        // Unmuting brings the volume back.
        activity.findViewById(R.id.button_mute).performClick();
        assertEquals(9, musicVolume());
        assertEquals(0, muteLevel());

        // The key goes straight to the activity's onKeyDown; the test expects one step up, from 9
        // to 10.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppHost.idle();
        assertEquals(10, musicVolume());

        // Muted, the speaker's A2DP link coming up restores the volume.
        activity.findViewById(R.id.button_mute).performClick();
        assertEquals(0, musicVolume());
        BluetoothDevice device = host.adapter.getRemoteDevice(ADDRESS);
        // The device is registered as connected on the proxy before the broadcast is sent; the
        // volume is then expected back at 10, its value before this mute.
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppHost.idle();
        assertEquals(10, musicVolume());
    }

    @Test
    public void theNextLaunchReopensTheSpeakerAndConnects() {
        openSpeakerScreen();
        // The test then waits for state 1, the state it labels disconnected.
        speaker.disconnect();
        AppHost.waitFor("disconnected", () -> speaker.getState() == 1);
        // Losing the link (state 5) left the screen.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
        // The saved last device survives the disconnect, so a fresh launch can find it.
        assertEquals(ADDRESS, LastDevicePrefs.getLastDevice(activity));

        // A new AppHost stands for the next launch and advertises the speaker again, so the
        // reopened screen can connect to it.
        AppHost next = new AppHost();
        next.advertise(ADDRESS, "Party");
        ActivityController<ActivityMain> launch = next.startApp();
        activity = launch.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
        final BluetoothDevice2 restored = activity.getManager().getDevice(ADDRESS);
        AppHost.waitFor("auto-connected", () -> restored.getState() == 3);
        AppHost.idle();
        // Once state 3 is reached the progress overlay, visible at launch in the next test, is
        // expected hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress_bar).getVisibility());
    }

    @Test
    public void aSpeakerOutOfRangeAtLaunchTimesOutAfterEightSeconds() {
        // Only the saved last device is set and nothing is advertised, so the speaker is never
        // found.
        LastDevicePrefs.setLastDevice(host.app, ADDRESS);
        activity = host.startApp().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_progress_bar).getVisibility());
        // Until the speaker is found, its light controls do nothing.
        AppHost.layout(activity);
        // No socket exists here, so nothing is read back; the tap and touch only have to complete.
        activity.findViewById(R.id.button_light_switch).performClick();
        View wheel = activity.findViewById(R.id.color_picker_background);
        wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f));

        // The eight-second limit is checked from both sides: still on the speaker screen after 7
        // s, on the device list after one more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDevice"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentDeviceList"));
    }
}
