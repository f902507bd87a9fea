package com.galnotra.base.listen;

import com.galnotra.base.bean.DeviceItem;

/**
 * Hears a device scan start, find a printer, finish and fail.
 */
public interface ScanListener {
    void onStart();

    void onFound(DeviceItem deviceItem);

    void onFinished();

    void onFailed(String msg);
}
