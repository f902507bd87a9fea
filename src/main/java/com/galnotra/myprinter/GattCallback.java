/*
 * Drives the BLE connection sequence for a BlePrinter. Once connected it requests an MTU of 185;
 * after the MTU callback it starts service discovery, and on success the gatt goes to the printer.
 * Write completions report status through sendCall and advance the printer's write step. Read
 * results and change notifications pass raw characteristic values to receiveData.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.galnotra.base.bean.CommandInfo;

//处理 BLE 连接状态、服务发现、特征读写等回调
public final class GattCallback extends BluetoothGattCallback {
    public final BlePrinter printer;

    public GattCallback(BlePrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        //连接建立后先请求 MTU，MTU 变更后再发现服务
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Service discovery is not started here; it starts in onMtuChanged, which calls
            // discoverServices whatever status it receives.
            gatt.requestMtu(185);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//连接断开
            // Any other connection state is ignored.
            printer.disconnect_SDK("BLE 连接异常，onConnectionStateChange newState == BluetoothProfile.STATE_DISCONNECTED，SDK主动调用disconnect_SDK()");
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery, failure is reported first and the SDK then disconnects.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            printer.onConnectFailed("Connet Failed! status = " + status);
            printer.disconnect_SDK("BLE 连接异常，onServicesDiscovered status != BluetoothGatt.GATT_SUCCESS，SDK主动调用disconnect_SDK()");
            return;
        }
        printer.onServicesDiscovered(gatt);
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        gatt.discoverServices();//开始 BLE 服务发现,发现后，通过回调函数 onServicesDiscovered 处理发现的服务。
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // printer.task is the command being written; when it is null, nothing is reported or
        // advanced.
        CommandInfo task = printer.task;
        if (task != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                printer.sendCall(task, 1, "写入成功 Write Success");
                // Re-read after sendCall. A task expecting no callback of either kind is cleared
                // now; one that expects a callback stays set.
                task = printer.task;
                if (!task.hasCall && task.callback == null) {
                    printer.task = null;
                }

            } else {
                printer.sendCall(task, -1, "写入失败 Write Failed");
                // A failed write always clears the task.
                printer.task = null;
            }
            // Runs after both success and failure, so the printer's write step continues after
            // every reported write.
            printer.sendWhat_write();
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are dropped without any notification.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            printer.receiveData(characteristic.getValue());//读取特征值，将数据传递给打印机处理。
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        printer.receiveData(characteristic.getValue());
    }
}
