/*
 * Base host activity for Bluetooth LE screens. onCreate builds a DeviceManager through
 * createManager, then either calls onSetupComplete or runs the welcome path at once, then binds
 * the service from getServiceClass, whose binder hands the service to the manager. The welcome
 * path checks permissions, asking through an OK dialog and then a runtime request, and then asks
 * for Bluetooth to be enabled. setReady(true) is called only once the permissions are held. Start,
 * stop and destroy are forwarded to the manager, and onStop schedules the activity to finish after
 * getQuitDelayMinutes unless it starts again first.
 */
package com.zalrirel.android.app.base.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrirel.android.app.base.service.bluetooth.BaseBluetoothService;
import com.zalrirel.android.bluetooth.le.util.BluetoothUtil;
import com.zalrirel.android.util.AppLogger;

public abstract class BaseBleActivity extends ActivityListeners implements WelcomeFragment.WelcomeTimeoutListener, OkDialogFragment.OkListener {

    private static final String TAG = "ActivityMain";

    /**
     * Static nested handler, so it keeps no implicit reference to the activity; the activity to
     * finish travels in msg.obj, and what 0 is the only message acted on.
     */
    private static class QuitHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AppLogger.debug(TAG, "receive MSG_QUIT");
                ((ActivityListeners) msg.obj).finish();
            }
        }
    }

    protected boolean initialized;
    protected DeviceManager manager;
    /**
     * Created during construction, so it is tied to the looper of the thread that builds the
     * activity.
     */
    private Handler handler = new QuitHandler();
    private OkDialogFragment permissionDialog;
    private boolean bound;
    /**
     * onServiceDisconnected runs onDestroy, which clears the manager's service so that the next
     * onServiceConnected is accepted again.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the service's LocalBinder; any other binder type fails here with
            // ClassCastException.
            manager.setService(((BaseBluetoothService.LocalBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manager.onDestroy();
        }
    };

    /**
     * Minutes to wait after onStop before finishing; a negative value turns the automatic quit
     * off.
     */
    protected int getQuitDelayMinutes() {
        return 5;
    }

    public DeviceManager getManager() {
        return manager;
    }

    protected DeviceManager createManager(AppCompatActivity activity) {
        return new DeviceManagerDefault(activity);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    protected abstract boolean isSetupComplete();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass restores no saved
        // fragment state, so each creation starts from scratch.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        // The manager must exist before the branch below and before binding, because
        // onWelcomeTimeout and onServiceConnected both use it.
        manager = createManager(this);

        if (isSetupComplete()) {
            onSetupComplete();
        } else {
            onWelcomeTimeout();
        }
        startDeviceService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeMessages(0);

        // The manager is destroyed before unbinding so that its onDestroy can still stop the scan
        // and unregister from the service.
        manager.onDestroy();
        unbindDeviceService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Starts false for an empty result array, which is what an interrupted request
                // delivers, so that case counts as a denial. Any denied permission also leaves
                // ready unset, and nothing further happens.
                boolean isAllGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    // Marking ready first lets setReady start a scan that was requested earlier,
                    // before the Bluetooth enable request runs.
                    manager.setReady(true);
                    onPermissionGranted();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starting again before the delay ends cancels the pending quit.
        handler.removeMessages(0);

        manager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (getQuitDelayMinutes() >= 0) {
            // The delay is computed in int milliseconds: the default 5 gives 5 * 60 * 1000 =
            // 300000 ms, and values above 35791 minutes overflow. A value of 0 finishes the
            // activity as soon as the message is handled.
            handler.sendMessageDelayed(handler.obtainMessage(0, this), getQuitDelayMinutes() * 60 * 1000);
        }

        manager.onStop();
    }

    protected abstract void onSetupComplete();

    @Override
    public void onWelcomeTimeout() {
        initContent();
        // Ready is set here only when all permissions are already held; otherwise it waits for
        // onRequestPermissionsResult.
        if (hasBlePermissions()) {
            manager.setReady(true);
            requestEnableBluetooth();
        } else {
            showPermissionDialog();
        }

        initialized = true;
    }

    protected boolean hasBlePermissions() {
        // Below API 23, permissions are granted at install time. From API 29 on, fine location is
        // checked instead of coarse location, and all three permissions must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            } else {
                return (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    protected void showPermissionDialog() {
        // Stored so that onOk can dismiss it; the activity itself is the listener, so pressing OK
        // leads to requestBlePermissions.
        permissionDialog = new OkDialogFragment();

        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.request_ble_permission_title));
        args.putString("key.content", getString(R.string.request_ble_permission_description));
        permissionDialog.setArguments(args);
        permissionDialog.setListener(this);
        permissionDialog.show(getSupportFragmentManager(), "DialogOk");

    }

    @Override
    public void onOk() {
        permissionDialog.dismiss();

        requestBlePermissions();
    }

    private void requestBlePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Request code 1 is the one onRequestPermissionsResult handles, and both permission
            // sets match those that hasBlePermissions checks.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    protected void onPermissionGranted() {
        requestEnableBluetooth();
    }

    protected abstract void initContent();

    protected void startDeviceService() {
        bindDeviceService();
    }

    protected void bindDeviceService() {
        if (!bound) {
            try {
                // BIND_AUTO_CREATE creates the service if needed; any exception is rethrown
                // unchecked and leaves bound false.
                bindService(new Intent(this, getServiceClass()), connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            bound = true;
        }
    }

    protected abstract Class getServiceClass();

    protected void requestEnableBluetooth() {
        if (!BluetoothUtil.isBluetoothEnabled(this)) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
        }
    }

    private void unbindDeviceService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
}
