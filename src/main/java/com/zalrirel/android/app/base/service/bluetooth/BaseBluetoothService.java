/*
 * Android service that keeps the Bluetooth LE devices it knows about in a map keyed by address,
 * filled first from a persistent device store and then by scan results, and that notifies
 * registered listeners of additions, removals and updates. Scanning runs only while a client has
 * asked for it and the adapter is on. A broadcast receiver feeds adapter on/off changes into that
 * gate and passes bond changes on to known devices. Subclasses supply the tag, the service UUID
 * filter and the factories that build device objects. onCreate must build the map and the scanner
 * before the receiver or setBluetoothEnabled can use them.
 */
package com.zalrirel.android.app.base.service.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.zalrirel.android.app.base.service.store.DefaultDeviceStore;
import com.zalrirel.android.app.base.service.store.DefaultStoredDevice;
import com.zalrirel.android.app.base.service.store.DeviceStore;
import com.zalrirel.android.app.base.service.store.StoredDevice;
import com.zalrirel.android.bluetooth.le.callback.CallbackHandler;
import com.zalrirel.android.bluetooth.le.callback.DefaultDeviceCallback;
import com.zalrirel.android.bluetooth.le.callback.LooperCallbackHandler;
import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.bluetooth.le.scanner.DefaultDeviceScanner;
import com.zalrirel.android.bluetooth.le.scanner.DeviceScanner;
import com.zalrirel.android.bluetooth.le.util.BluetoothUtil;
import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class BaseBluetoothService extends Service implements BluetoothDevice2.Listener, DeviceScanner.ScanListener {

    /**
     * Hands bound clients this service instance directly, so binding works only within the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BaseBluetoothService getService() {
            return BaseBluetoothService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Guarded by synchronizing on the list itself. Each notify method calls listeners while
     * holding this lock and iterating, so a callback that adds or removes a listener changes the
     * list in the middle of that iteration.
     */
    private final ArrayList<BluetoothServiceListener> listeners = new ArrayList<BluetoothServiceListener>();

    protected DeviceScanner scanner;
    /**
     * Created in loadDevices even when there is no store, so every other method can assume it is
     * non-null.
     */
    protected HashMap<String, BluetoothDevice2> devices;
    protected DeviceStore deviceStore;

    /**
     * Created lazily on the main looper and shared by every connector that createCallback builds.
     */
    private LooperCallbackHandler handler;
    /**
     * scanning records a client's request, and bluetoothEnabled records the last known adapter
     * state. Both start false, so the adapter check in onCreate acts only when Bluetooth is
     * already on.
     */
    private boolean scanning;
    private boolean bluetoothEnabled;

    protected abstract String getTag();

    /**
     * Handles adapter state and bond state broadcasts; the checks below log and drop any broadcast
     * that lacks an intent, action, extras or device.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(getTag(), "onReceive(" + context + ", " + intent + ")");

            if (intent == null) {
                AppLogger.error(getTag(), "intent is null");
                return;
            }

            if (intent.getAction() == null) {
                AppLogger.error(getTag(), "action is null");
                return;
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Bundle states = intent.getExtras();
                if (states == null) {
                    AppLogger.error(getTag(), "bundle is null");
                    return;
                }

                int state = states.getInt(BluetoothAdapter.EXTRA_STATE, -1);
                // STATE_ON enables; TURNING_OFF and OFF both disable, and the OFF that follows
                // TURNING_OFF is a no-op because setBluetoothEnabled ignores repeats. TURNING_ON
                // and a missing state (-1) change nothing.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        setBluetoothEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        setBluetoothEnabled(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        setBluetoothEnabled(false);
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    AppLogger.error(getTag(), "device is null");
                    return;
                }

                // Bond changes reach only devices already in the map, looked up by address. A
                // missing bond-state extra is treated as BOND_NONE.
                BluetoothDevice2 mappedDevice = devices.get(device.getAddress());
                if (mappedDevice != null) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    mappedDevice.onBondStateChanged(state);
                } else {
                    AppLogger.debug(getTag(), "no mapped device found");
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        AppLogger.debug(getTag(), "onCreate()");

        // Order matters: loadDevices creates the map and the scanner must exist before the
        // receiver or setBluetoothEnabled can touch either one.
        loadDevices();
        initScanner();
        registerStateReceiver();
        setBluetoothEnabled(BluetoothUtil.isBluetoothEnabled(this));
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(getTag(), "onDestroy()");

        // The receiver is unregistered first, so no broadcast can reach the scanner or a device
        // after they are released. onCleanup runs before the store is closed, so subclasses can
        // still use it there.
        unregisterStateReceiver();
        scanner.release();

        for (BluetoothDevice2 device : devices.values()) {
            device.close();
        }

        onCleanup();

        if (deviceStore != null) {
            deviceStore.close();
        }
    }

    protected abstract List<UUID> getServiceUuids();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(getTag(), "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is only logged.
        return START_STICKY;
    }

    private CallbackHandler getHandler() {
        if (handler == null) {
            handler = new LooperCallbackHandler(getMainLooper());
        }
        return handler;
    }

    /**
     * Each device gets its own connector, but all of them share the main-looper handler.
     */
    protected Connector createCallback() {
        return new DefaultDeviceCallback(this, getHandler());
    }

    /**
     * When createDeviceStore returns null, nothing is restored, and saveDevice and
     * removeStoredDevice later do nothing. If two stored entries share an address, the later one
     * replaces the earlier in the map.
     */
    protected void loadDevices() {
        devices = new HashMap<String, BluetoothDevice2>();
        deviceStore = createDeviceStore(this);
        if (deviceStore == null) {
            return;
        }

        for (StoredDevice device : deviceStore.getDevices()) {
            BluetoothDevice2 restored = restoreDevice(device);
            devices.put(restored.getAddress(), restored);
        }
    }

    /**
     * Unlike discoverDevice, the restored device's connector is not given a platform
     * BluetoothDevice here.
     */
    private BluetoothDevice2 restoreDevice(StoredDevice device) {
        BluetoothDevice2 restored = createRestoredDevice(this, device, getLooper(), useBackgroundLooper());
        restored.setListener(this);
        restored.setConnector(createCallback());
        return restored;
    }

    protected boolean useBackgroundLooper() {
        return false;
    }

    protected Looper getLooper() {
        return getMainLooper();
    }

    protected abstract BluetoothDevice2 createRestoredDevice(Context context, StoredDevice device, Looper looper, boolean background);

    protected DeviceStore createDeviceStore(Context context) {
        return new DefaultDeviceStore(context);
    }

    protected void onCleanup() {
    }

    protected void initScanner() {
        scanner = new DefaultDeviceScanner(this);
        scanner.setScanListener(this);

        // The UUIDs are copied into a fresh list so that the scanner holds its own list rather
        // than the one the subclass returned.
        List<UUID> serviceFilter = new ArrayList<UUID>();
        serviceFilter.addAll(getServiceUuids());
        scanner.setServiceUuids(serviceFilter);
    }

    protected void registerStateReceiver() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(stateReceiver, filters);
    }

    private void unregisterStateReceiver() {
        unregisterReceiver(stateReceiver);
    }

    /**
     * Acts only on a real change. Disabling stops the scanner but keeps the scanning flag, so
     * scanning resumes by itself when Bluetooth is turned back on, and every device is marked
     * unavailable.
     */
    protected void setBluetoothEnabled(boolean enabled) {
        AppLogger.debug(getTag(), "setBluetoothState(" + enabled + ")");

        if (bluetoothEnabled != enabled) {
            bluetoothEnabled = enabled;

            if (bluetoothEnabled) {
                startScanIfReady();
            } else {
                scanner.stopScan();

                for (BluetoothDevice2 device : devices.values()) {
                    device.setAvailable(false);
                }
            }
        }
    }

    /**
     * Records the request even while Bluetooth is off; the scan then starts from
     * setBluetoothEnabled(true).
     */
    public void startScan() {
        AppLogger.debug(getTag(), "startScan()");

        scanning = true;
        startScanIfReady();
    }

    /**
     * Stops the scanner whatever the adapter state is, and clears the request so that re-enabling
     * Bluetooth does not restart the scan.
     */
    public void stopScan() {
        AppLogger.debug(getTag(), "stopScan()");

        scanning = false;
        scanner.stopScan();
    }

    private void startScanIfReady() {
        if (bluetoothEnabled && scanning) {
            scanner.startScan();
        }
    }

    /**
     * A known address only gets its scan data refreshed. A new address is built, stored under the
     * address the new object reports, and announced to listeners. It is not saved here; saving
     * happens later through onDeviceUpdated.
     */
    @Override
    public void onDeviceFound(android.bluetooth.BluetoothDevice device, UUID serviceUuid, int rssi) {
        if (devices.containsKey(device.getAddress())) {
            devices.get(device.getAddress()).onScanned(device, rssi);
        } else {
            BluetoothDevice2 newDevice = discoverDevice(serviceUuid, device, rssi);
            devices.put(newDevice.getAddress(), newDevice);

            notifyDeviceAdded(newDevice);
        }
    }

    protected BluetoothDevice2 discoverDevice(UUID svcUuid, android.bluetooth.BluetoothDevice device, int rssi) {
        // autoConnect is always passed as true for discovered devices; isAutoConnectEnabled plays
        // no part here.
        BluetoothDevice2 discovered = createDiscoveredDevice(this, svcUuid, device, rssi, true, getLooper(), useBackgroundLooper());
        discovered.setListener(this);

        Connector callback = createCallback();
        callback.setDevice(device);

        discovered.setConnector(callback);
        return discovered;
    }

    protected abstract BluetoothDevice2 createDiscoveredDevice(Context context, UUID svcUuid, android.bluetooth.BluetoothDevice device, int rssi, boolean autoConnect, Looper looper, boolean background);

    protected boolean isAutoConnectEnabled() {
        return false;
    }

    /**
     * For state 10000 with value 3, the device is saved if auto-connect is enabled or it is not
     * saved yet; state 10003 always saves it. With state 10000, value is unboxed as an int, so it
     * must be an Integer. Every update is forwarded to listeners after any save.
     */
    @Override
    public void onDeviceUpdated(BluetoothDevice2 device, int state, Object value) {
        AppLogger.verbose(getTag(), "onUpdate(" + device + ", " + state + ", " + value + ")");

        if (state == 10000) {
            if ((int) value == 3) {
                if (isAutoConnectEnabled() || !device.isSaved()) {
                    saveDevice(device);
                }
            }
        } else if (state == 10003) {
            saveDevice(device);
        }
        notifyUpdate(device, state, value);
    }

    /**
     * Every entry is stored with the DEFAULT type; subclasses override this to store more.
     * removeStoredDevice builds its key with the same method.
     */
    protected StoredDevice toStoredDevice(BluetoothDevice2 device) {
        return new DefaultStoredDevice(device.getName(), device.getAddress(), DefaultStoredDevice.Type.DEFAULT.toString());
    }

    /**
     * The device is marked saved only when a store exists, so with no store every qualifying
     * update tries to save again.
     */
    protected void saveDevice(BluetoothDevice2 device) {
        if (deviceStore != null) {
            StoredDevice stored = toStoredDevice(device);
            deviceStore.addDevice(stored);
            device.setSaved(true);
        }
    }

    private void notifyUpdate(BluetoothDevice2 device, int state, Object value) {
        synchronized (listeners) {
            for (BluetoothServiceListener listener : listeners) {
                listener.onUpdate(device, state, value);
            }
        }
    }

    public void registerListener(BluetoothServiceListener listener) {
        AppLogger.debug(getTag(), "registerListener(" + listener + ")");

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BluetoothServiceListener listener) {
        AppLogger.debug(getTag(), "unregisterListener(" + listener + ")");

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyDeviceAdded(BluetoothDevice2 device) {
        synchronized (listeners) {
            for (BluetoothServiceListener listener : listeners) {
                listener.onDeviceAdded(device);
            }
        }
    }

    protected void removeStoredDevice(BluetoothDevice2 device) {
        if (deviceStore != null) {
            StoredDevice stored = toStoredDevice(device);
            deviceStore.removeDevice(stored);
        }
    }

    /**
     * Does nothing for an address that is not in the map. Otherwise the device is closed, dropped
     * from the map and the store, and announced as removed, in that order.
     */
    public void deleteDevice(BluetoothDevice2 device) {
        AppLogger.debug(getTag(), "deleteDevice(" + device.getAddress() + ")");

        if (devices.containsKey(device.getAddress())) {
            device.close();
            devices.remove(device.getAddress());
            removeStoredDevice(device);
            notifyDeviceRemoved(device);
        }
    }

    private void notifyDeviceRemoved(BluetoothDevice2 device) {
        synchronized (listeners) {
            for (BluetoothServiceListener listener : listeners) {
                listener.onDeviceRemoved(device);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the map; the order follows HashMap iteration and is
     * unspecified.
     */
    public List<BluetoothDevice2> getDeviceList() {
        AppLogger.debug(getTag(), "getDeviceList()");

        List<BluetoothDevice2> deviceList = new ArrayList<BluetoothDevice2>();
        deviceList.addAll(devices.values());
        return deviceList;
    }

}
