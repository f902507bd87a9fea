/*
 * Extends BlePrinter so that it waits for the receive characteristic to clear before taking and
 * writing the next queued command.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothGatt;

import com.galnotra.base.bean.CommandInfo;

public abstract class BaseBleWriter extends BlePrinter {

    private int OPEN_STATUS_P44S = 0;
    public final String SERVICE_UUID3 = "";
    public final String CHARACTERISTIC_RX_UUID3 = "";
    public final String CHARACTERISTIC_TX_UUID3 = "";

    public BaseBleWriter() {
        super();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        super.onServicesDiscovered(gatt);

    }

    @Override
    public void receiveData(byte[] data) {
        super.receiveData(data);
    }


    /**
     * Polls up to five times, sleeping 200 ms each, while mRxCharacteristic still holds a value;
     * at count 5 it sends anyway, so the wait lasts at most about one second. It then removes the
     * head of commandInfos and writes it.
     */
    public void write(int count) {
        if (mRxCharacteristic.getValue() != null && count < 5) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            write(count + 1);
            return;
        }
        this.task = commandInfos.remove(0);
        if (this.task != null) {
            write(this.task);
        }
    }

    @Override
    public boolean write(CommandInfo info) {
        return super.write(info);
    }
}
