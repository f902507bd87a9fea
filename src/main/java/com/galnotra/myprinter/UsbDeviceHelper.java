/*
 * Holds one shared helper instance and a static test for whether a USB device is a printer.
 */
package com.galnotra.myprinter;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceHelper {

    public static volatile UsbDeviceHelper instance = null;

    public static UsbDeviceHelper getInstance() {
        // Double-checked locking on a volatile field, so only one instance is created even when
        // threads race.
        if (instance == null) {
            synchronized (UsbDeviceHelper.class) {
                if (instance == null) {
                    instance = new UsbDeviceHelper();
                }
            }
        }
        return instance;
    }

    public static boolean isPrinterDevice(UsbDevice usbDevice) {
        // The constant is compared first, so a null product name gives false instead of throwing.
        return "Y35".equals(usbDevice.getProductName()) || "Printer".equals(usbDevice.getProductName());
    }
}
