/*
 * Adapts Android's BLE scan callbacks to the owning BleScanner. A scan failure becomes a text
 * message passed to onFailed. Each scan result is turned into a DeviceItem from its
 * BluetoothDevice and passed to onFound.
 */
package com.galnotra.myprinter;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.galnotra.base.bean.DeviceItem;

public final class BleScanCallback extends ScanCallback {

    /**
     * Receives every failure and found device. One callback is bound to one scanner for its whole
     * life.
     */
    public final BleScanner listener;

    public BleScanCallback(BleScanner listener) {
        this.listener = listener;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        listener.onFailed("errorCode = " + errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        listener.onFound(DeviceItem.build(result.getDevice()));
    }
}
