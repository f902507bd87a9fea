/*
 * Logs each Bluetooth broadcast action and, on an ACL disconnect while the managed printer reports
 * no socket connection, tears that connection down through disconnect_SDK.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final BluetoothPrinterManage printer;

    public BluetoothStateReceiver(BluetoothPrinterManage owner) {
        super();
        printer = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An action that ByteUtils.isEmpty reports as empty is neither logged nor handled.
        if (!ProtocolUtils.ByteUtils.isEmpty(action)) {
            ProtocolUtils.ErrorCodes.log("蓝牙广播", "action = " + action);
            // Only an ACL disconnect is handled
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && !printer.isSocketConnected()) {
                printer.disconnect_SDK("SPP 打印机和手机断开连接触发广播，SDK主动调用disconnect_SDK()");
            }
        }
    }
}
