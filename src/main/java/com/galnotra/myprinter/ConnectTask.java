/*
 * A Runnable that calls printer.connect(device) when run, so a connection attempt can be posted to
 * a handler or thread.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.DeviceItem;

public final class ConnectTask implements Runnable {
    public final BasePrinter printer;
    public final DeviceItem device;

    public ConnectTask(BasePrinter printer, DeviceItem device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public final void run() {
        printer.connect(device);
    }
}
