/*
 * Base for device scanners: subclasses implement scan and stopScan and report progress through
 * onStart, onFound, onFailed and onFinished. Each of these forwards to the registered ScanListener
 * only when one is set, and onFound also ignores null devices.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.listen.ScanListener;

public abstract class ScannerBase {
    protected ScanListener scanListener;
    public abstract void scan();

    public abstract void stopScan();

    public void setListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void onStart() {
        if (scanListener != null) {
            scanListener.onStart();
        }
    }

    public void onFound(DeviceItem deviceItem) {
        if (deviceItem != null && scanListener != null) {
            scanListener.onFound(deviceItem);
        }
    }

    public void onFailed(String msg) {
        if (scanListener != null) {
            scanListener.onFailed(msg);
        }
    }

    public void onFinished() {
        if (scanListener != null) {
            scanListener.onFinished();
        }
    }

    /**
     * After release, all events are silently ignored until setListener is called again.
     */
    public void release() {
        scanListener = null;
    }
}
