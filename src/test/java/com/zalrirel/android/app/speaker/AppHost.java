/*
 * Sets up the phone side for Robolectric tests: the constructor switches Bluetooth on and grants
 * the permissions, the bind methods create the real services and register their binders, and
 * startApp chains these into a launched main activity. advertise feeds LE scan results, and the
 * view helpers lay the window out and search its shown texts. waitFor alternates main-looper
 * idling with sleeps so the connector's thread can progress, and socketOf and written read what
 * the app sent over a device's socket. The static helpers keep no state; only the two service
 * fields change, and only in the bind methods.
 */
package com.zalrirel.android.app.speaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.app.speaker.appbase.ActivityMain;
import com.zalrirel.android.app.speaker.service.bt.SpeakerService;
import com.zalrirel.android.lib.bluetooth.device.BaseDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: Bluetooth, permissions, the bound services and time.
 */
public class AppHost {
    /**
     * The Robolectric application, used as the context for every service, permission and broadcast
     * in a test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Stays null until bindSpeakerService or startApp runs; tests read it to inspect the service
     * the activity bound to.
     */
    public SpeakerService speakerService;
    public ServiceMusic2 musicService;

    public AppHost() {
        // Tests that need Bluetooth off or a permission missing undo these afterwards, as
        // setEnabled(false) and denyPermissions do in ActivityMainTest.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public SpeakerService bindSpeakerService() {
        SpeakerService service = Robolectric.buildService(SpeakerService.class).create().get();
        Intent intent = new Intent(app, SpeakerService.class);
        // Registers the binder of this exact instance for the intent, so when the app binds to
        // SpeakerService it gets the service built here rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        speakerService = service;
        return service;
    }

    public ServiceMusic2 bindMusicService() {
        ServiceMusic2 service = Robolectric.buildService(ServiceMusic2.class).create().get();
        // The action and component match what a media browser uses to bind, so the app's
        // connection receives the binder registered here.
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(app, ServiceMusic2.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        musicService = service;
        return service;
    }

    /**
     * Starts the app with both services bound and lets the welcome screen pass.
     */
    public ActivityController<ActivityMain> startApp() {
        bindSpeakerService();
        bindMusicService();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Three seconds of main-looper time covers the welcome screen: ActivityMainTest sees no
        // device list at 2900 ms and sees it 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    /**
     * A speaker in range: the scans started from now on see it.
     */
    public BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The advertisement carries the speaker's 16-bit service UUID 0x6666.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x66, 0x66});
        // The ScanResult arguments are the device, the record, an RSSI of -40 and a timestamp of 0
        // ns.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -40, 0));
        return device;
    }

    /**
     * The texts that a person sees on the activity's screen.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one under a hidden parent, so its whole subtree is
        // skipped and its texts never count as visible.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels do not appear in the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Lays the window out on a phone-sized screen, so that lists make their rows.
     */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 480 x 800 specs force a full measure and layout; without them a ListView has no
        // child rows for row to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * The row of a list that shows this text.
     */
    public static View row(Activity activity, int listId, String text) {
        layout(activity);
        ListView list = activity.findViewById(listId);
        // Only the rows the ListView created during layout are searched, so an item beyond the
        // 800-pixel height is not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taps the item of the music list that shows this text.
     */
    public static void tapItem(Activity activity, String text) {
        ListView list = activity.findViewById(android.R.id.list);
        View row = row(activity, android.R.id.list, text);
        // getPositionForView turns the found row into its adapter position, and idle runs whatever
        // the click handler posted before the test continues.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    /**
     * Saves what the activity's window shows as target/screenshots/NAME.png.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // is drawn into a 1 x 1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use so that the FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the connector's thread run until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Runs at most 1000 rounds of idling plus a 10 ms sleep, about 10 s of wall time. The
        // sleep lets the connector's own thread run, which idling the main looper alone does not.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than as a silent early
                // return.
                throw new AssertionError(e);
            }
        }
        // Checks the condition once more so that the failure message names what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The RFCOMM socket that the device's BtConnector opened.
     */
    public static BluetoothSocket socketOf(Object device) throws Exception {
        Object connector = ((BaseDevice) device).getConnector();
        // Reads the connector's private field named socket by reflection; if that field is
        // renamed, this throws NoSuchFieldException.
        Field socket = connector.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(connector);
    }

    /**
     * The next bytes that the app writes on the socket.
     */
    public static byte[] written(BluetoothSocket socket, int count) throws Exception {
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until at least count bytes are in the sink; any bytes beyond count are left there
        // for the next call.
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
