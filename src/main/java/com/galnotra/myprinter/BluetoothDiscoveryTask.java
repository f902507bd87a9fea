/*
 * Runnable that starts discovery on the owning scanner's Bluetooth adapter when the adapter is
 * enabled, and otherwise reports failure through the scanner's onFailed.
 */
package com.galnotra.myprinter;

public final class BluetoothDiscoveryTask implements Runnable {
    public final BluetoothScanner owner;

    public BluetoothDiscoveryTask(BluetoothScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.adapter.isEnabled()) {
            this.owner.adapter.startDiscovery();
        } else {
            this.owner.onFailed("Bluetooth not available!");
        }
    }
}
