/*
 * Runs Bluetooth LE discovery on top of BluetoothScannerBase. scan() prepares the adapter, stops
 * any earlier scan and starts a new one with a fresh BleScanCallback. stopScan() and release() end
 * it. Results and failures reach the base class's onFound/onFailed through that callback.
 */
package com.galnotra.myprinter;

import android.bluetooth.le.BluetoothLeScanner;

public final class BleScanner extends BluetoothScannerBase {

    /**
     * Replaced on each scan(). It is kept so the same instance can be passed to stopScan, because
     * stopping with another callback would not match the running scan.
     */
    public BleScanCallback scanCallback = null;

    public BluetoothLeScanner leScanner = null;

    @Override
    public final void release() {
        // The scan is stopped before the references are cleared, since stopScan needs them.
        stopScan();
        leScanner = null;
        scanCallback = null;
        super.release();
    }

    @Override
    public final void scan() {
        super.initAdapter();
        if (adapter == null) {
            onFailed("BluetoothAdapter null!");
            return;
        }
        // A scan still running from an earlier call is stopped with its own callback.
        if (leScanner != null && scanCallback != null) {
            leScanner.stopScan(scanCallback);
        }
        leScanner = adapter.getBluetoothLeScanner();
        scanCallback = new BleScanCallback(this);
        // If the adapter offers no LE scanner, neither onStart nor onFailed is called, and no scan
        // runs.
        if (leScanner != null) {
            onStart();
            leScanner.startScan(scanCallback);
        }
    }

    @Override
    public final void stopScan() {
        if (leScanner != null)
            leScanner.stopScan(scanCallback);
        // Runs even when no scanner exists, so finishing is reported on every stop.
        onFinished();
    }
}
