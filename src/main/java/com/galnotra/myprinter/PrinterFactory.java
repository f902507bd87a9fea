/*
 * Caches one Printer and one ScannerBase per integer type code, creating each on first request,
 * and lists bonded Bluetooth devices as DeviceItems. Printer types are 0 UsbPrinter, 1
 * BluetoothPrinterManage, 2 BlePrinter and 5 WifiConfig; other codes give null. Scanners are
 * BleScanner for 2, NoOpScanner for 0 and BluetoothScanner for anything else.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.printer.Printer;
import com.galnotra.printer.WifiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PrinterFactory {
    private final Map<Integer, Printer> printerMap = new HashMap<>();
    private final Map<Integer, ScannerBase> scannerMap = new HashMap<>();


    public List getBondedDevices() {
        BluetoothManager bluetoothManager = (BluetoothManager) SDKUtils.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null, not an empty list, when the Bluetooth service or adapter is unavailable.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            return null;
        }
        Set<BluetoothDevice> devices = bluetoothManager.getAdapter().getBondedDevices();
        List<DeviceItem> ret = new ArrayList<>();
        for (BluetoothDevice item : devices) {
            ret.add(DeviceItem.build(item));
        }
        return ret;
    }

    /**
     * With enable false only the cache is consulted, so the result is null for a type not yet
     * created.
     */
    public Printer getPrinter(int type, boolean enable) {
        Printer ret = printerMap.get(type);
        if (ret == null && enable) {
            switch (type) {
                case 0:
                    ret = new UsbPrinter();
                    break;
                case 1:
                    ret = new BluetoothPrinterManage();
                    break;
                case 2:
                    ret = new BlePrinter();
                    break;
                case 5:
                    ret = new WifiConfig();
                    break;
                default:
                    // Unknown types are not cached, so every later call with them returns null
                    // again.
                    return null;
            }

            printerMap.put(type, ret);
            return ret;
        }
        return ret;
    }

    public ScannerBase getScanner(int type) {
        ScannerBase ret = scannerMap.get(type);
        if (ret == null) {
            switch (type) {
                case 2:
                    ret = new BleScanner();
                    break;
                case 0:
                    ret = new NoOpScanner();
                    break;
                default:
                    // Unlike getPrinter, every type gets a scanner. Each code is cached on its
                    // own, so types 1 and 5 get separate BluetoothScanner instances.
                    ret = new BluetoothScanner();
            }
            scannerMap.put(type, ret);
        }
        return ret;
    }
}
