/*
 * Keeps a reference to the CommandPrinter that receives the connect-check result.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.ConnectListener;

public final class BleConnectListener implements ConnectListener {
    public final CommandPrinter owner;

    public BleConnectListener(CommandPrinter printer) {
        super();
        owner = printer;
    }

}
