/*
 * Keeps the devices reported by a BaseBluetoothService, keyed by address. Each device is wrapped
 * in a DeviceEntry, which turns update codes into toasts and dialogs and then passes the update to
 * every DeviceListener. Service callbacks are moved to the UI thread before they touch entries.
 * Dialogs are shown only between onStart and onStop; a request made while stopped sets a pending
 * flag, which refreshDialogs replays on the next onStart. Scanning starts only once a scan is
 * requested, ready is true and a service is set, in whichever order those happen.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrirel.android.app.base.service.bluetooth.BaseBluetoothService;
import com.zalrirel.android.app.base.service.bluetooth.BluetoothServiceListener;
import com.zalrirel.android.app.base.service.bluetooth.FirmwareUpdateHelper;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.ble.core.device.secure.SecureDevice;
import com.zalrirel.android.ble.core.device.secure.SecurityPreferences;
import com.zalrirel.android.util.AppLogger;
import com.zalrirel.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManagerDefault implements DeviceManager, BluetoothServiceListener {

    /**
     * Per-device dialog state: each dialog kind keeps the fragment currently shown and a pending
     * flag for a request made while stopped. pendingErrorCode is shared by the create and verify
     * dialogs, so a later pending request overwrites the earlier one's error.
     */
    protected class DeviceEntry {

        protected BluetoothDevice2 device;
        private OkCancelDialogFragment securityDialog;
        private boolean pendingSecurity;
        private PasswordCreateDialogFragment passwordCreateDialog;
        private boolean pendingCreate;
        private PasswordVerifyDialogFragment passwordVerifyDialog;
        private boolean pendingVerify;
        private OkDialogFragment okDialog;
        private boolean pendingOk;
        private int pendingErrorCode;
        private int pendingOkMessage;

        public DeviceEntry(BluetoothDevice2 device) {
            this.device = device;
        }

        /**
         * error is a string resource id stored as key.error; a negative value, as from
         * retryPasswordCreate, adds no error. While a dialog is already showing, the call does
         * nothing, so its error text is not updated.
         */
        private void showPasswordCreateDialog(int error) {
            if (started) {
                pendingCreate = false;
                if (passwordCreateDialog == null) {
                    passwordCreateDialog = new PasswordCreateDialogFragment();

                    Bundle args = new Bundle();
                    args.putString("key.title", device.getName());
                    if (error >= 0) {
                        args.putInt("key.error", error);
                    }
                    passwordCreateDialog.setArguments(args);
                    passwordCreateDialog.setListener(new PasswordCreateDialogFragment.PasswordCreateListener() {
                        @Override
                        public void onCancel() {
                            // Dismissing first clears the dialog field, so a later request can
                            // show a fresh dialog; cancelling also disconnects the device.
                            dismissPasswordCreateDialog();

                            device.disconnect();
                        }

                        @Override
                        public void onPasswordCreated(String password) {
                            // The device must be a SecureDevice, or the cast in the next call
                            // fails with ClassCastException.
                            dismissPasswordCreateDialog();

                            ((SecureDevice) device).createPassword(password);
                        }
                    });
                    passwordCreateDialog.show(activity.getSupportFragmentManager(), "DialogPasswordCreate");
                }
            } else {
                pendingCreate = true;
                pendingErrorCode = error;
            }
        }

        private void retryPasswordCreate() {
            showPasswordCreateDialog(-1);
        }

        /**
         * While stopped, the fragment is left in place and only the pending flag is cleared. The
         * reference stays so that refreshDialogs can dismiss it after the next onStart if the
         * device has left state 2.
         */
        private void dismissPasswordCreateDialog() {
            if (started && passwordCreateDialog != null) {
                passwordCreateDialog.dismiss();
                passwordCreateDialog = null;
            }
            pendingCreate = false;
        }

        private void showPasswordVerifyDialog(int error) {
            if (started) {
                pendingVerify = false;
                if (passwordVerifyDialog == null) {
                    passwordVerifyDialog = new PasswordVerifyDialogFragment();

                    Bundle args = new Bundle();
                    args.putString("key.title", device.getName());
                    if (error >= 0) {
                        args.putInt("key.error", error);
                    }
                    passwordVerifyDialog.setArguments(args);
                    passwordVerifyDialog.setListener(new PasswordVerifyDialogFragment.PasswordVerifyListener() {
                        @Override
                        public void onCancel() {
                            dismissPasswordVerifyDialog();

                            device.disconnect();
                        }

                        @Override
                        public void onPasswordEntered(String password) {
                            dismissPasswordVerifyDialog();

                            ((SecureDevice) device).verifyPassword(password);
                        }
                    });
                    passwordVerifyDialog.show(activity.getSupportFragmentManager(), "DialogPasswordVerify");
                }
            } else {
                pendingVerify = true;
                pendingErrorCode = error;
            }
        }

        private void retryPasswordVerify() {
            showPasswordVerifyDialog(-1);
        }

        private void dismissPasswordVerifyDialog() {
            if (started && passwordVerifyDialog != null) {
                passwordVerifyDialog.dismiss();
                passwordVerifyDialog = null;
            }
            pendingVerify = false;
        }

        /**
         * messageCode is a string resource id, resolved through the activity for the dialog body.
         */
        private void showOkDialog(int messageCode) {
            if (started) {
                pendingOk = false;
                if (okDialog == null) {
                    okDialog = new OkDialogFragment();

                    Bundle args = new Bundle();
                    args.putString("key.title", device.getName());
                    args.putString("key.content", activity.getString(messageCode));

                    okDialog.setArguments(args);
                    okDialog.setListener(new OkDialogFragment.OkListener() {
                        @Override
                        public void onOk() {
                            dismissOkDialog();
                        }
                    });
                    okDialog.show(activity.getSupportFragmentManager(), "DialogOk");
                }
            } else {
                pendingOk = true;
                pendingOkMessage = messageCode;
            }
        }

        private void dismissOkDialog() {
            if (started && okDialog != null) {
                okDialog.dismiss();
                okDialog = null;
            }
        }

        private void showSecurityDialog() {
            if (started) {
                pendingSecurity = false;
                if (securityDialog == null) {
                    securityDialog = new OkCancelDialogFragment();

                    Bundle args = new Bundle();
                    args.putCharSequence("key.title", device.getName());
                    args.putCharSequence("key.content", activity.getString(R.string.device_compatibility_issue_reduce_security_level));
                    securityDialog.setArguments(args);
                    securityDialog.setListener(new OkCancelDialogFragment.OkCancelListener() {
                        @Override
                        public void onPositive() {
                            // Accepting stores the reduce-security preference before closing;
                            // declining only closes.
                            SecurityPreferences.setReduceSecurityLevel(activity, true);

                            dismissSecurityDialog();
                        }

                        @Override
                        public void onNegative() {
                            dismissSecurityDialog();
                        }
                    });
                    securityDialog.show(activity.getSupportFragmentManager(), "DialogOkCancel");
                }
            } else {
                pendingSecurity = true;
            }
        }

        private void dismissSecurityDialog() {
            if (started && securityDialog != null) {
                securityDialog.dismiss();
                securityDialog = null;
            }
        }

        /**
         * Runs on each onStart. Stale password dialogs are closed first when the device is no
         * longer in state 2, and then every pending request is replayed; each show call clears its
         * own pending flag.
         */
        public void refreshDialogs() {
            if (passwordCreateDialog != null && device.getState() != 2) {
                dismissPasswordCreateDialog();
            }
            if (passwordVerifyDialog != null && device.getState() != 2) {
                dismissPasswordVerifyDialog();
            }

            if (pendingCreate) {
                showPasswordCreateDialog(pendingErrorCode);
            }
            if (pendingVerify) {
                showPasswordVerifyDialog(pendingErrorCode);
            }
            if (pendingOk) {
                showOkDialog(pendingOkMessage);
            }
            if (pendingSecurity) {
                showSecurityDialog();
            }
        }

        /**
         * Any state other than 2 closes both password dialogs, or only clears their pending flags
         * while stopped.
         */
        protected void onStateChanged(int newState) {
            if (newState != 2) {
                dismissPasswordCreateDialog();
                dismissPasswordVerifyDialog();
            }
        }

        /**
         * Every code, including codes not matched below, is passed to the listeners after its own
         * handling.
         */
        public void onDeviceUpdated(final int code, final Object value) {
            AppLogger.verbose(TAG, "[" + device.getAddress() + "].onDeviceUpdated(" + code + ", " + value + ")");

            switch (code) {
                // firmware update notice
                case 10007:
                    showFirmwareUpdateNotice();
                    break;
                // state change, value holds the new state
                case 10000:
                    // value must be an Integer for this code, or the cast throws
                    // ClassCastException.
                    int newState = (Integer) value;

                    onStateChanged(newState);
                    break;
                // password creation requested
                case 10100:
                    // Shown only while the device is in state 2, and with no error message.
                    if (device.getState() == 2) {
                        retryPasswordCreate();
                    }
                    break;
                // password verification requested
                case 10101:
                    if (device.getState() == 2) {
                        retryPasswordVerify();
                    }
                    break;
                // error, value holds the error code
                case 10001:
                    int errorCode = (Integer) value;
                    // Each error code picks one reaction. For example, 20100 opens the create
                    // dialog with password_create_error, while 20102 opens it with password_wrong.
                    // Codes not listed cause nothing beyond the listener call.
                    switch (errorCode) {
                        case 20000:
                            CommonUtils.showToast(activity, R.string.connect_error, Toast.LENGTH_LONG);
                            break;
                        case 20100:
                        case 20102:
                            // Unlike the verify case below, the create dialog opens whatever state
                            // the device is in.
                            showPasswordCreateDialog(errorCode == 20100 ? R.string.password_create_error : R.string.password_wrong);
                            break;
                        case 20101:
                            CommonUtils.showToast(activity, R.string.password_create_error_partial);
                            break;
                        case 20103:
                        case 20104:
                            if (device.getState() == 2) {
                                showPasswordVerifyDialog(errorCode == 20103 ? R.string.password_verify_error : R.string.password_wrong);
                            }
                            break;
                        case 20111:
                        case 20114:
                            showSecurityDialog();
                            break;
                        case 20004:
                            showOkDialog(R.string.device_compatibility_issue_when_connect);
                            break;
                        case 20003:
                            CommonUtils.showToast(activity, activity.getString(R.string.device_recognition_error));
                            break;
                    }
                    break;
            }

            notifyDeviceUpdated(getDevice(), code, value);
        }

        /**
         * Run for every entry from onStop. It does nothing here; subclasses may override it.
         */
        public void onAttached() {
        }

        public BluetoothDevice2 getDevice() {
            return device;
        }

        public void onDeviceAdded() {
            AppLogger.verbose(TAG, "[" + device.getAddress() + "].onDeviceAdded()");

            notifyDeviceAdded(device);
        }

        protected void showFirmwareUpdateNotice() {
            if (FirmwareUpdateHelper.hasUpdate(device)) {
                CommonUtils.showToast(activity, activity.getString(R.string.firmware_update_notification, device.getName()), Toast.LENGTH_LONG);
            }
        }

        public void onDeviceDeleted() {
            AppLogger.verbose(TAG, "[" + device.getAddress() + "].onDeviceDeleted()");

            notifyDeviceRemoved(getDevice());
        }
    }

    private static final String TAG = "DeviceManagerDefault";

    /**
     * Mirrors the host activity's onStart and onStop; dialogs are shown only while it is true.
     */
    protected boolean started;
    protected AppCompatActivity activity;
    protected List<DeviceListener> listeners = new ArrayList<>();
    protected Map<String, DeviceEntry> entries = new HashMap<>();
    protected BaseBluetoothService service;

    /**
     * scanRequested records what callers asked for, while scanning records whether the service was
     * actually told to scan, so stopScan calls the service only after a real start.
     */
    private boolean ready;
    private boolean scanRequested;
    private boolean scanning;

    public DeviceManagerDefault(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public BluetoothDevice2 getDevice(String id) {
        DeviceEntry entry = entries.get(id);
        return entry != null ? entry.getDevice() : null;
    }

    @Override
    public void startScan() {
        AppLogger.debug(TAG, "startScan()");

        scanRequested = true;
        // Example: startScan called before permissions are granted only sets scanRequested. A
        // later setReady(true), with the service set, calls this again, and the scan starts then.
        if (!scanning && ready && service != null) {
            service.startScan();
            scanning = true;
        }
    }

    @Override
    public void removeDevice(BluetoothDevice2 device) {
        // Requires a connected service; while service is null, this throws NullPointerException.
        service.deleteDevice(device);
    }

    @Override
    public void onUpdate(final BluetoothDevice2 device, final int code, final Object value) {
        // Service callbacks are posted to the UI thread, where entries and the dialogs are used.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.verbose(TAG, "onDeviceUpdated(...)");

                DeviceEntry entry = entries.get(device.getAddress());
                // Updates for addresses that have no entry are dropped without notifying
                // listeners.
                if (entry != null) {
                    entry.onDeviceUpdated(code, value);
                }
            }
        });
    }

    @Override
    public void addListener(DeviceListener listener) {
        AppLogger.debug(TAG, "registerListener(" + listener + ")");

        // A duplicate, found through equals, throws instead of being added twice.
        if (listeners.contains(listener)) {
            throw new RuntimeException("duplicate listener " + listener);
        }

        listeners.add(listener);
    }

    @Override
    public void setService(BaseBluetoothService service) {
        AppLogger.debug(TAG, "onCreate(...)");

        // Only the first service is taken until onDestroy clears it. Devices load before a
        // pending scan starts.
        if (this.service == null) {
            this.service = service;
            // Registering routes the service's add, update and remove callbacks to this manager.
            this.service.registerListener(this);

            loadDevices();

            if (scanRequested && ready) {
                startScan();
            }
        }
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
        // Calling this with false does not stop a scan that is already running; it only keeps a
        // new one from starting.
        if (scanRequested && service != null) {
            startScan();
        }
    }

    /**
     * Subclasses override this to attach their own DeviceEntry type.
     */
    protected DeviceEntry createDeviceEntry(BluetoothDevice2 device) {
        return new DeviceEntry(device);
    }

    @Override
    public void stopScan() {
        AppLogger.debug(TAG, "stopScan()");

        scanRequested = false;
        if (scanning && service != null) {
            service.stopScan();
            scanning = false;
        }
    }

    protected void notifyDeviceUpdated(BluetoothDevice2 device, int code, Object value) {
        // Listeners are called in registration order. Adding or removing a listener from inside a
        // callback can make the iterator throw ConcurrentModificationException.
        for (DeviceListener listener : listeners) {
            listener.onUpdate(device, code, value);
        }
    }

    @Override
    public void removeListener(DeviceListener listener) {
        AppLogger.debug(TAG, "unregisterListener(" + listener + ")");

        if (!listeners.contains(listener)) {
            throw new RuntimeException("inexistent listener " + listener);
        }

        listeners.remove(listener);
    }

    @Override
    public Map<String, BluetoothDevice2> getDevices() {
        // Returns a new map, so changing it does not change entries.
        Map<String, BluetoothDevice2> devices = new HashMap<>();
        for (String id : entries.keySet()) {
            devices.put(id, entries.get(id).getDevice());
        }
        return devices;
    }

    @Override
    public void onDeviceAdded(final BluetoothDevice2 device) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.verbose(TAG, "onDeviceAdded(...)");

                // put replaces any entry for the same address, which drops that entry's dialog
                // state, and listeners are told about the device again.
                entries.put(device.getAddress(), createDeviceEntry(device));
                entries.get(device.getAddress()).onDeviceAdded();
            }
        });
    }

    @Override
    public void onStart() {
        AppLogger.debug(TAG, "onStart()");

        // Repeated calls do nothing until onStop runs.
        if (!started) {
            started = true;

            for (String id : entries.keySet()) {
                entries.get(id).refreshDialogs();
            }
        }
    }

    protected void notifyDeviceAdded(BluetoothDevice2 device) {
        for (DeviceListener listener : listeners) {
            listener.onDeviceAdded(device);
        }
    }

    @Override
    public void onStop() {
        AppLogger.debug(TAG, "onStop()");

        if (started) {
            // Clearing started first means that dialogs requested from now on are queued as
            // pending.
            started = false;

            for (String id : entries.keySet()) {
                entries.get(id).onAttached();
            }
        }
    }

    @Override
    public void onDeviceRemoved(final BluetoothDevice2 device) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.verbose(TAG, "onDeviceDeleted(...)");

                // An unknown address gives null and no listener call.
                DeviceEntry entry = entries.remove(device.getAddress());
                if (entry != null) {
                    entry.onDeviceDeleted();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy(...)");

        if (service != null) {
            // The scan stops while service is still set, because stopScan needs it. This also
            // clears scanRequested, so a later setService does not restart the scan.
            stopScan();

            // Unregistered after stopping, so no further service callbacks reach this manager;
            // setting service to null lets the next setService be accepted.
            service.unregisterListener(this);

            service = null;
        }
    }

    protected void notifyDeviceRemoved(BluetoothDevice2 device) {
        for (DeviceListener listener : listeners) {
            listener.onDeviceRemoved(device);
        }
    }

    protected void loadDevices() {
        // Listeners are notified synchronously for each device in the service's list, and an
        // existing entry with the same address is replaced.
        for (BluetoothDevice2 entry : service.getDeviceList()) {
            entries.put(entry.getAddress(), createDeviceEntry(entry));
            notifyDeviceAdded(entry);
        }
    }

}
