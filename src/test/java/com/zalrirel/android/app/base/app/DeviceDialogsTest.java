/*
 * Checks how the main activity turns device updates into dialogs and toasts. Each test sends codes
 * through the device manager's onUpdate as the speaker's listener would, lets the main looper run,
 * then finds dialogs by fragment tag and drives their fields and buttons. The speaker only records
 * the passwords it is given and the disconnect call, so the tests read what the dialogs passed on.
 */
package com.zalrirel.android.app.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.app.base.service.bluetooth.FirmwareUpdateHelper;
import com.zalrirel.android.app.speaker.AppHost;
import com.zalrirel.android.app.speaker.appbase.ActivityMain;
import com.zalrirel.android.app.speaker.service.bt.SpeakerDevice;
import com.zalrirel.android.ble.core.device.secure.SecureDevice;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {

    /**
     * A speaker that guards its link with a password, held in state 2 while it asks.
     */
    static class LockedSpeaker extends SpeakerDevice implements SecureDevice {
        String created;
        String verified;
        boolean disconnected;

        LockedSpeaker(Context context) {
            // Built as a saved device on the main looper; the name Locked is what the dialogs and
            // toasts show.
            super(context, "00:11:22:33:44:66", "Locked", Looper.getMainLooper(), false);
        }

        @Override
        public int getState() {
            // Reports connecting (2) until disconnect is called, then disconnected (1), without
            // any link work.
            return disconnected ? 1 : 2;
        }

        @Override
        public void disconnect() {
            disconnected = true;
        }

        @Override
        public void createPassword(String password) {
            created = password;
        }

        @Override
        public void verifyPassword(String password) {
            verified = password;
        }
    }

    private final AppHost host = new AppHost();
    private ActivityController<ActivityMain> controller;
    private DeviceManagerDefault manager;
    private LockedSpeaker speaker;

    @Before
    public void setUp() {
        controller = host.startApp();
        manager = (DeviceManagerDefault) controller.get().getManager();
        speaker = new LockedSpeaker(host.app);
        manager.onDeviceAdded(speaker);
        // Lets work posted while the app started and the device was added finish before a test
        // begins.
        AppHost.idle();
    }

    private void report(BluetoothDevice2 device, int code, Object value) {
        // Runs posted work after the update so dialog fragments are committed before they are
        // looked up.
        manager.onUpdate(device, code, value);
        AppHost.idle();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, which the tests use to check that a dialog was not
        // shown or was dismissed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void passwordCreateValidatesThenHandsThePasswordToTheDevice() {
        report(speaker, 10100, null);
        AlertDialog create = dialog("DialogPasswordCreate");
        // Code 10100 opens the create dialog, titled with the device name.
        assertEquals("Locked", shadowOf(create).getTitle());

        type(create, R.id.new_password, "1234");
        type(create, R.id.new_password_confirm, "1235");
        // Each rejected entry leaves the same dialog open with the error on the first field, so
        // the test keeps typing into it: 1234 against 1235 do not match, 3 characters are too
        // short and 9 too long.
        click(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The passwords do not match.", ((EditText) create.findViewById(R.id.new_password)).getError().toString());
        type(create, R.id.new_password, "123");
        type(create, R.id.new_password_confirm, "123");
        click(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The password is too short.", ((EditText) create.findViewById(R.id.new_password)).getError().toString());
        type(create, R.id.new_password, "123456789");
        type(create, R.id.new_password_confirm, "123456789");
        click(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The password is too long.", ((EditText) create.findViewById(R.id.new_password)).getError().toString());

        type(create, R.id.new_password, "12345678");
        type(create, R.id.new_password_confirm, "12345678");
        // Eight matching characters are accepted: the password reaches createPassword and the
        // dialog goes away.
        click(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("12345678", speaker.created);
        assertNull(dialog("DialogPasswordCreate"));
    }

    @Test
    public void aWrongPasswordAsksAgainWithTheErrorAndCancelDisconnects() {
        // A connect error 10001 with 20104 opens the verify dialog already showing the
        // wrong-password error.
        report(speaker, 10001, 20104);
        AlertDialog verify = dialog("DialogPasswordVerify");
        assertEquals("Wrong password.", ((EditText) verify.findViewById(R.id.password)).getError().toString());
        type(verify, R.id.password, "0000");
        click(verify, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0000", speaker.verified);

        // 10101 asks for the password again without an error; cancelling that dialog calls
        // disconnect on the device.
        report(speaker, 10101, null);
        click(dialog("DialogPasswordVerify"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(speaker.disconnected);
    }

    @Test
    public void dialogsAskedForWhileStoppedShowOnTheNextStart() {
        // While the activity is stopped the requests are held; after the restart both the verify
        // dialog and the compatibility notice for 20004 appear.
        controller.pause().stop();
        report(speaker, 10101, null);
        report(speaker, 10001, 20004);
        assertNull(dialog("DialogPasswordVerify"));

        controller.restart().resume();
        AppHost.idle();
        assertNotNull(dialog("DialogPasswordVerify"));
        assertEquals(controller.get().getString(R.string.device_compatibility_issue_when_connect),
                shadowOf(dialog("DialogOk")).getMessage());
    }

    @Test
    public void errorsAndNoticesReachThePerson() {
        report(speaker, 10001, 20111);
        click(dialog("DialogOkCancel"), AlertDialog.BUTTON_POSITIVE);
        // The positive button of the 20111 question stores key.reduce_security_level as true in
        // security.conf.
        assertTrue(host.app.getSharedPreferences("security.conf", Context.MODE_PRIVATE).getBoolean("key.reduce_security_level", false));

        // A plain connect failure, 20000, which is what BaseDevice.reportStatus sends, only shows
        // a toast.
        report(speaker, 10001, 20000);
        assertEquals("Could not connect to the speaker.", ShadowToast.getTextOfLatestToast());

        // The checker decides which devices have an update; here only this speaker does, so 10007
        // shows the update toast with its name.
        FirmwareUpdateHelper.setChecker(device -> device == speaker);
        report(speaker, 10007, null);
        assertEquals("A firmware update is available for Locked.", ShadowToast.getTextOfLatestToast());
    }
}
