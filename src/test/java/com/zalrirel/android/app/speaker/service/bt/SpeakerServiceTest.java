/*
 * Tests the speaker Bluetooth service directly: restoring the device list, scanning, connecting
 * and saving, packet writes with keep-alive, deletion, connect retry, write failure and adapter
 * off and on. setUp saves one device in the store before binding the service and registers a
 * listener that records each callback as a string. Tests assert on those strings and on getState
 * values. scan restarts the scan and idles, so repeated calls report the same advertisements
 * again. connectedSpeaker is the common path from an advertised address to a speaker in state 3.
 */
package com.zalrirel.android.app.speaker.service.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.zalrirel.android.app.base.service.bluetooth.BluetoothServiceListener;
import com.zalrirel.android.app.base.service.store.DefaultDeviceStore;
import com.zalrirel.android.app.base.service.store.DefaultStoredDevice;
import com.zalrirel.android.app.base.service.store.DeviceStore;
import com.zalrirel.android.app.base.service.store.StoredDevice;
import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final AppHost host = new AppHost();
    /**
     * Each entry is "name state param" for updates, or "name added" or "name removed", so
     * callbacks can be matched as plain strings.
     */
    private final List<String> events = new ArrayList<>();
    private SpeakerService service;

    private final BluetoothServiceListener listener = new BluetoothServiceListener() {
        @Override
        public void onUpdate(BluetoothDevice2 device, int state, Object param) {
            events.add(device.getName() + " " + state + " " + param);
        }

        @Override
        public void onDeviceAdded(BluetoothDevice2 device) {
            events.add(device.getName() + " added");
        }

        @Override
        public void onDeviceRemoved(BluetoothDevice2 device) {
            events.add(device.getName() + " removed");
        }
    };

    @Before
    public void setUp() {
        // Written before the service is bound, so the service's startup sees it in the store.
        new DefaultDeviceStore(host.app).addDevice(new DefaultStoredDevice("Saved", "AA:BB:CC:DD:EE:01", "DEFAULT"));
        service = host.bindSpeakerService();
        service.registerListener(listener);
    }

    private void scan() {
        // Stopping first makes each call a fresh scan even if one is already running.
        service.stopScan();
        service.startScan();
        AppHost.idle();
    }

    private SpeakerDevice connectedSpeaker() {
        host.advertise(ADDRESS, "Party");
        scan();
        // find returns null when no listed device has the address, so a missed advertisement fails
        // here with a NullPointerException at connect.
        final SpeakerDevice speaker = (SpeakerDevice) find(ADDRESS);
        speaker.connect();
        AppHost.waitFor("connected", () -> speaker.getState() == 3);
        return speaker;
    }

    private BluetoothDevice2 find(String address) {
        // Linear search by exact, case-sensitive address string; the first match wins.
        for (BluetoothDevice2 device : service.getDeviceList()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void sendAdapterState(int state) {
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle();
    }

    @Test
    public void restoresSavedSpeakersAndAddsScannedOnesOnce() {
        BluetoothDevice2 saved = find("AA:BB:CC:DD:EE:01");
        // The restored device is at state 0 until a scan sees it.
        assertEquals(0, saved.getState());

        host.advertise("AA:BB:CC:DD:EE:01", "Saved");
        host.advertise(ADDRESS, "Party");
        scan();
        // The second scan reports both addresses again; the event count of 2 shows neither
        // produced a second callback.
        scan();

        assertEquals(1, saved.getState());
        assertEquals(2, service.getDeviceList().size());
        // The scan reports in no set order.
        assertEquals(2, events.size());
        assertTrue(events.containsAll(List.of("Saved 10000 1", "Party added")));
    }

    /**
     * Returns no store, to check that the service copes with a null store by listing nothing.
     */
    public static class StorelessSpeakerService extends SpeakerService {
        @Override
        protected DeviceStore createDeviceStore(Context context) {
            return null;
        }
    }

    @Test
    public void aServiceWithoutAStoreStartsEmpty() {
        assertTrue(Robolectric.buildService(StorelessSpeakerService.class).create().get().getDeviceList().isEmpty());
    }

    @Test
    public void connectingSavesTheSpeaker() {
        SpeakerDevice speaker = connectedSpeaker();

        // Device states 2 and 3 arrive as the param of onUpdate calls whose state argument is
        // 10000.
        assertTrue(events.containsAll(List.of("Party 10000 2", "Party 10000 3")));
        assertTrue(speaker.isSaved());
        boolean stored = false;
        for (StoredDevice device : new DefaultDeviceStore(host.app).getDevices()) {
            // A device counts as stored only if both its address and the advertised name match.
            stored |= device.address.equals(ADDRESS) && device.name.equals("Party");
        }
        assertTrue(stored);
    }

    @Test
    public void commandsAreFramedPacketsOnTheSocketWithKeepAlive() throws Exception {
        SpeakerDevice speaker = connectedSpeaker();
        BluetoothSocket socket = AppHost.socketOf(speaker);

        speaker.setLightColor(Color.rgb(1, 2, 3));
        speaker.toggleLight();
        speaker.powerOff();
        AppHost.idle();
        // Frames are read in write order: colour bytes 1, 2, 3 sum with 0x25 to 0x2B, and the
        // power-off frame has value 0, so its checksum equals the command 0xB1.
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, 0x25, 1, 2, 3, 0x2B}, AppHost.written(socket, 7));
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, 0x2D, 0x3F, 0, 0, 0x6C}, AppHost.written(socket, 7));
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, (byte) 0xB1, 0, 0, 0, (byte) 0xB1}, AppHost.written(socket, 7));

        // After ten idle seconds with no command, a keep-alive of a single zero byte is expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertArrayEquals(new byte[]{0}, AppHost.written(socket, 1));
    }

    @Test
    public void deleteRemovesTheSpeakerEverywhere() {
        SpeakerDevice speaker = connectedSpeaker();

        service.deleteDevice(speaker);

        assertEquals(null, find(ADDRESS));
        assertTrue(events.contains("Party removed"));
        for (StoredDevice device : new DefaultDeviceStore(host.app).getDevices()) {
            assertFalse(device.address.equals(ADDRESS));
        }
    }

    @Test
    public void failedConnectReportsTheErrorAndIsRetried() {
        host.advertise(ADDRESS, "Party");
        scan();
        final BluetoothDevice2 speaker = find(ADDRESS);
        // With the adapter down the socket cannot be made.
        shadowOf(host.adapter).setEnabled(false);
        speaker.connect();
        AppHost.waitFor("connect error", () -> events.contains("Party 10001 20000"));
        assertEquals(2, speaker.getState());

        shadowOf(host.adapter).setEnabled(true);
        // Re-enabling the adapter and running 20 s of looper time lets the retry happen; waitFor
        // then expects state 3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppHost.waitFor("connected on retry", () -> speaker.getState() == 3);
    }

    @Test
    public void failedWriteTakesTheLinkDown() throws Exception {
        final SpeakerDevice speaker = connectedSpeaker();
        // Closing the sink makes the next write fail.
        shadowOf(AppHost.socketOf(speaker)).getOutputStreamSink().close();

        speaker.flash();

        AppHost.waitFor("disconnected", () -> speaker.getState() == 1);
        // The failed write is expected to report state 5 and then state 1.
        assertTrue(events.containsAll(List.of("Party 10000 5", "Party 10000 1")));
    }

    @Test
    public void bluetoothOffStopsTheScanAndMakesSpeakersUnavailable() {
        SpeakerDevice speaker = connectedSpeaker();

        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(0, speaker.getState());
        // Turning the adapter off must also remove the BLE scan callback; turning it on registers
        // exactly one again.
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
