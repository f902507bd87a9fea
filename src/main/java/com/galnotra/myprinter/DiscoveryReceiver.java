/*
 * Turns Bluetooth discovery broadcasts into BluetoothScanner calls: discovery start, each found
 * device wrapped by DeviceItem.build, and discovery end.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnotra.base.bean.DeviceItem;

public final class DiscoveryReceiver extends BroadcastReceiver {
    public final BluetoothScanner callback;

    public DiscoveryReceiver(BluetoothScanner callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions that ProtocolUtils.ByteUtils.isEmpty reports as empty are skipped; a null action
        // reaching the string switch would throw NullPointerException.
        if (ProtocolUtils.ByteUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                callback.onStart();
                return;
            case BluetoothDevice.ACTION_FOUND:
                // Each ACTION_FOUND broadcast produces one onFound call, so a device found again
                // in a later broadcast is reported again.
                final BluetoothDevice blueDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                callback.onFound(DeviceItem.build(blueDevice));
                return;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                callback.onFinished();
                return;
            // Any other action is ignored.
            default:
        }
    }
}
