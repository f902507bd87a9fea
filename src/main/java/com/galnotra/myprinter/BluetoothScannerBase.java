/*
 * Holds the BluetoothAdapter shared by Bluetooth scanners, fetched lazily from the system
 * BluetoothManager and cleared on release.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galnotra.base.utils.SDKUtils;

public abstract class BluetoothScannerBase extends ScannerBase {
    public BluetoothAdapter adapter = null;

    public void initAdapter() {
        // Fetched at most once per release cycle; if the manager is unavailable, adapter stays
        // null and callers must check it.
        if (adapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) SDKUtils.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                adapter = bluetoothManager.getAdapter();
            }
        }
    }

    @Override
    public void release() {
        // Clearing it makes the next initAdapter() query the system again.
        adapter = null;
        super.release();
    }
}
