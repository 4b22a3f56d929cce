/*
 * Robolectric tests of the main activity against the fake phone from AppHost. They cover the
 * timing of the welcome screen and the sorted speaker list, connecting through the row switch with
 * a cancel dialog, and deleting from the long-press menu. They also cover the permission dialog
 * and grant, the Bluetooth enable request, finishing after the activity stays stopped, and
 * duplicate listener registration. Most tests advertise a speaker and then call startApp, so both
 * services are bound and the welcome delay has passed. Connection changes happen on another
 * thread, so tests wait for them with AppHost.waitFor rather than a single idle.
 */
package com.zalrirel.android.app.speaker.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.base.service.store.DefaultDeviceStore;
import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * The speaker address used by most tests; getDevice looks the speaker up by it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit builds a new test object for each method, so each test starts with Bluetooth on and
     * the permissions granted until it changes either.
     */
    private final AppHost host = new AppHost();

    /**
     * Returns null when no fragment with that tag is added, which the assertNull checks rely on.
     */
    private static Fragment fragment(ActivityMain activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View row(ActivityMain activity, String name) {
        return AppHost.row(activity, R.id.device_list, name);
    }

    @Test
    public void startShowsTheWelcomeScreenThenTheSpeakersByName() {
        // Zeta is advertised before Alpha, so the Alpha-before-Zeta order asserted below is not
        // the order of advertising.
        host.advertise(ADDRESS, "Zeta");
        host.advertise("00:11:22:33:44:66", "Alpha");
        host.bindSpeakerService();
        host.bindMusicService();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertNotNull(fragment(activity, "FragmentWelcome"));
        // The welcome screen runs full screen; the flag is cleared once the device list replaces
        // it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // 2900 ms is just under the welcome delay, so the list is still absent; 100 ms more, 3000
        // ms in all, brings it in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(fragment(activity, "FragmentDeviceList"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(fragment(activity, "FragmentDeviceList"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppHost.layout(activity);
        // Layout comes first so that the list has rows. The shown texts are Speaker, then the two
        // names in alphabetical order, then Version 1.0.
        assertEquals(List.of("Speaker", "Alpha", "Zeta", "Version 1.0"), AppHost.visibleTexts(activity));
        // The scan runs while the activity is started.
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void theSwitchConnectsWithACancellableDialogAndDisconnects() {
        host.advertise(ADDRESS, "Party");
        ActivityMain activity = host.startApp().get();
        final BluetoothDevice2 speaker = activity.getManager().getDevice(ADDRESS);

        // A connection that does not come up: Cancel drops it.
        shadowOf(host.adapter).setEnabled(false);
        ((Switch) row(activity, "Party").findViewById(R.id.connect_switch)).performClick();
        // Runs the posted fragment transaction so that the DialogCancel fragment can be found.
        AppHost.idle();
        DialogFragment connecting = (DialogFragment) fragment(activity, "DialogCancel");
        // The connecting dialog is titled with the speaker's name.
        assertEquals("Party", shadowOf(connecting.getDialog()).getTitle());
        ((AlertDialog) connecting.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the speaker in the same state that the disconnect below waits for, and it
        // removes the dialog.
        AppHost.waitFor("cancelled", () -> speaker.getState() == 1);
        assertNull(fragment(activity, "DialogCancel"));

        shadowOf(host.adapter).setEnabled(true);
        ((Switch) row(activity, "Party").findViewById(R.id.connect_switch)).performClick();
        // With the adapter enabled again, the same switch brings the speaker to state 3. The
        // dialog is gone afterwards, and the switch is both checked and enabled.
        AppHost.waitFor("connected", () -> speaker.getState() == 3);
        AppHost.idle();
        assertNull(fragment(activity, "DialogCancel"));
        Switch connectSwitch = row(activity, "Party").findViewById(R.id.connect_switch);
        assertTrue(connectSwitch.isChecked() && connectSwitch.isEnabled());

        // A last device is stored first so that the check below shows the disconnect clearing it
        // to the empty string.
        LastDevicePrefs.setLastDevice(activity, ADDRESS);
        connectSwitch.performClick();
        AppHost.waitFor("disconnected", () -> speaker.getState() == 1);
        assertEquals("", LastDevicePrefs.getLastDevice(activity));
        // The row that showed the speaker connected no longer opens its screen.
        row(activity, "Party").findViewById(R.id.device_name).performClick();
        AppHost.idle();
        assertEquals("", LastDevicePrefs.getLastDevice(activity));
    }

    @Test
    public void longPressDeleteRemovesTheSpeaker() {
        host.advertise(ADDRESS, "Party");
        ActivityMain activity = host.startApp().get();
        BluetoothDevice2 speaker = activity.getManager().getDevice(ADDRESS);
        speaker.connect();
        AppHost.waitFor("connected", () -> speaker.getState() == 3);
        // Connecting has saved the speaker in the device store, which gives the delete something
        // to remove.
        assertEquals(1, new DefaultDeviceStore(activity).getDevices().size());

        row(activity, "Party").findViewById(R.id.device_name).performLongClick();
        // Robolectric keeps the most recent popup, which here is the long-press menu whose first
        // item is Delete.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", menu.getMenu().getItem(0).getTitle().toString());
        // Calls the menu's listener directly with the first item, which has the same effect as
        // choosing Delete.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AppHost.idle();

        // The removal reaches all three places: the list row, the service's device list and the
        // saved store.
        assertNull(row(activity, "Party"));
        assertTrue(host.speakerService.getDeviceList().isEmpty());
        assertTrue(new DefaultDeviceStore(activity).getDevices().isEmpty());
    }

    @Test
    public void withoutPermissionsTheDialogAsksAndTheGrantStartsTheScan() {
        // Only fine location is withdrawn; the other permissions granted by AppHost stay.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMain activity = host.startApp().get();
        // No scan callback is registered while the permission is missing.
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        DialogFragment dialog = (DialogFragment) fragment(activity, "DialogOk");
        assertEquals(activity.getString(R.string.request_ble_permission_title), shadowOf(dialog.getDialog()).getTitle());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The positive button makes the activity request permissions with request code 1, which
        // the result calls below reuse.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial keeps the scan off; granting everything starts it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Robolectric does not answer the request, so the results are delivered by hand; only the
        // granted result registers a scan callback.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(host.adapter).setEnabled(false);
        ActivityMain activity = host.startApp().get();

        // With the adapter off, the launch in startApp asks for ACTION_REQUEST_ENABLE as an
        // activity for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void theActivityFinishesAfterStayingStoppedForTheQuitDelay() {
        ActivityController<ActivityMain> controller = host.startApp();
        controller.pause().stop();
        // The restart below cancels this stop's timer, so only the second stop counts toward the
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // Coming back in time cancels the quit; the next stop starts the delay again.
        controller.restart().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The activity finishes more than 4 and at most 5 minutes after the latest stop. Had the
        // first stop's timer survived, 8 minutes would already have passed at the assertFalse.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void managerListenersRegisterOnce() {
        DeviceManager manager = host.startApp().get().getManager();
        DeviceManager.DeviceListener listener = new DeviceManager.DeviceListener() {
            @Override
            public void onDeviceAdded(BluetoothDevice2 device) {
            }

            @Override
            public void onUpdate(BluetoothDevice2 device, int code, Object value) {
            }

            @Override
            public void onDeviceRemoved(BluetoothDevice2 device) {
            }
        };
        manager.addListener(listener);
        // A second add of the same listener throws, and so does removing a listener that is no
        // longer registered.
        assertThrows(() -> manager.addListener(listener));
        manager.removeListener(listener);
        assertThrows(() -> manager.removeListener(listener));
    }

    /**
     * Passes on any RuntimeException from the call and fails with an AssertionError when the call
     * returns normally; other throwables propagate.
     */
    private static void assertThrows(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException expected) {
            return;
        }
        throw new AssertionError("no exception");
    }
}
