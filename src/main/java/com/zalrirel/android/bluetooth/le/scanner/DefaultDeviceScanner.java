/*
 * Runs one BLE scan at a time, with one filter per configured service UUID, and passes each result
 * to the listener with the matching UUID and the RSSI. scanner doubles as the running flag:
 * startScan sets it and stopScan clears it. setServiceUuids affects only the next startScan, since
 * the filters are built there, and release stops the scan and drops the listener.
 */
package com.zalrirel.android.bluetooth.le.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A BLE scan filtered by the service UUIDs. A result names the first of them that its
 * advertisement carries, or null when it carries none.
 */
public class DefaultDeviceScanner implements DeviceScanner {
    private final BluetoothAdapter adapter;
    private ScanListener listener;
    private List<UUID> serviceUuids = new ArrayList<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (listener != null) {
                // Results that arrive after release are dropped here, since release sets listener
                // to null.
                listener.onDeviceFound(result.getDevice(), findServiceUuid(result.getScanRecord()), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged: scanner stays set, so startScan does nothing until stopScan runs.
            AppLogger.error("DefaultDeviceScanner", "onScanFailed(" + errorCode + ")");
        }
    };

    public DefaultDeviceScanner(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private UUID findServiceUuid(ScanRecord record) {
        if (record != null && record.getServiceUuids() != null) {
            // The configured order decides: with [A, B] and an advertisement that carries both, A
            // is returned.
            for (UUID uuid : serviceUuids) {
                if (record.getServiceUuids().contains(new ParcelUuid(uuid))) {
                    return uuid;
                }
            }
        }
        return null;
    }

    @Override
    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void setServiceUuids(List<UUID> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /**
     * Does nothing while a scan runs.
     */
    @Override
    public void startScan() {
        if (scanner == null) {
            // An empty UUID list gives an empty filter list, which Android treats as no filtering;
            // every result then gets a null UUID.
            List<ScanFilter> filters = new ArrayList<>();
            for (UUID uuid : serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (scanner != null) {
            // Must be the same scanCallback instance that started the scan.
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    @Override
    public void release() {
        stopScan();
        listener = null;
    }
}
