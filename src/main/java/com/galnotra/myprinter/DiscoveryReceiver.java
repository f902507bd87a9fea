package com.galnotra.myprinter;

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
        if (ProtocolUtils.ByteUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
                callback.onStart();
                return;
            case "android.bluetooth.device.action.FOUND":
                final BluetoothDevice blueDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                callback.onFound(DeviceItem.build(blueDevice));
                return;
            case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                callback.onFinished();
                return;
            default:
        }
    }
}
