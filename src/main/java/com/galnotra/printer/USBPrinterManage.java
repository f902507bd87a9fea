/*
 * Single access point for the USB printer path. It exposes USBPrinterBase's printer and the
 * starting and stopping of the USB server.
 */
package com.galnotra.printer;

import com.galnotra.myprinter.USBPrinterBase;

public class USBPrinterManage extends USBPrinterBase {

    private static USBPrinterManage instance;

    private USBPrinterManage() {
    }

    public static USBPrinterManage getInstance() {
        // Creates the single instance lazily on first call, without locking.
        if (instance == null)
            instance = new USBPrinterManage();
        return instance;
    }

    @Override
    public Printer getPrinter() {
        return super.getPrinter();
    }

    @Override
    public void startUSBServer(String saveInSDCardName, String relativeProcessName) {
        super.startUSBServer(saveInSDCardName, relativeProcessName);
    }

    @Override
    public void stopUSBServer() {
        super.stopUSBServer();
    }
}
