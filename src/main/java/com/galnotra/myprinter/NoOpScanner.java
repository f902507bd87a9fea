/*
 * A scanner whose scan and stopScan do nothing; PrinterFactory returns it for type 0.
 */
package com.galnotra.myprinter;

public final class NoOpScanner extends ScannerBase {

    @Override
    public final void scan() {

    }

    @Override
    public final void stopScan() {

    }
}
