package com.zalrirel.android.app.speaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.app.speaker.service.bt.SpeakerService;
import com.zalrirel.android.lib.bluetooth.device.BaseDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: Bluetooth, permissions, the bound services and time.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public AppHost() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public SpeakerService bindSpeakerService() {
        SpeakerService service = Robolectric.buildService(SpeakerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeakerService.class), service.onBind(null));
        return service;
    }

    public ServiceMusic2 bindMusicService() {
        ServiceMusic2 service = Robolectric.buildService(ServiceMusic2.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMusic2.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * A speaker in range: the scans started from now on see it.
     */
    public BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The advertisement carries the speaker's 16-bit service UUID 0x6666.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x66, 0x66});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -40, 0));
        return device;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the connector's thread run until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The RFCOMM socket that the device's BtConnector opened.
     */
    public static BluetoothSocket socketOf(Object device) throws Exception {
        Object connector = ((BaseDevice) device).getConnector();
        Field socket = connector.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(connector);
    }

    /**
     * The next bytes that the app writes on the socket.
     */
    public static byte[] written(BluetoothSocket socket, int count) throws Exception {
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(count + " bytes written", () -> {
            try {
                return sink.available() >= count;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] bytes = new byte[count];
        sink.read(bytes);
        return bytes;
    }
}
