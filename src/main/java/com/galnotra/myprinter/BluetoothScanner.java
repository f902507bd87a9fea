/*
 * Runs classic Bluetooth discovery. scan() gets the adapter lazily and registers one
 * DiscoveryReceiver for device-found, discovery-started and discovery-finished broadcasts. It then
 * starts discovery, or cancels a discovery already running and retries it. stopScan() only cancels
 * a running discovery. release() cancels discovery, unregisters the receiver and, through the base
 * class, drops the adapter.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.galnotra.base.utils.SDKUtils;

public final class BluetoothScanner extends BluetoothScannerBase {

    /**
     * Null until the first scan(). release() sets it back to null, so the next scan registers a
     * new receiver.
     */
    public DiscoveryReceiver receiver;

    @Override
    public final void scan() {
        initAdapter();
        // Registration happens before the adapter check, so the receiver stays registered even
        // when scan() then fails on a null adapter.
        if (receiver == null) {
            receiver = new DiscoveryReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            try {
                SDKUtils.getContext().registerReceiver(receiver, filter);
            } catch (Exception ignored) {
            }
        }
        if (adapter == null) {
            onFailed("BluetoothAdapter null!");
            return;
        }

        // A running discovery is cancelled and scanning is retried by posting
        // BluetoothDiscoveryTask to the main handler 500 ms later, instead of starting discovery
        // at once.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            ProtocolUtils.MainHandler.getInstance().handler.postDelayed(new BluetoothDiscoveryTask(this), 500L);
            return;
        }

        if (adapter.isEnabled()) {
            adapter.startDiscovery();
            return;
        }
        // Reached only when an adapter exists but is not enabled.
        onFailed("Bluetooth not available!");
    }

    @Override
    public final void stopScan() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public final void release() {
        stopScan();
        try {
            // receiver is cleared only if unregistering did not throw; a thrown exception leaves
            // the old reference in place.
            SDKUtils.getContext().unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception ignored) {
        }
        super.release();
    }
}
