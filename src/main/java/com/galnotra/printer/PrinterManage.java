/*
 * Single access point for getting printers, scanners and bonded devices, built on PrinterFactory.
 * Most methods only delegate to it.
 */
package com.galnotra.printer;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.utils.LogCall;
import com.galnotra.myprinter.PrinterFactory;
import com.galnotra.myprinter.ScannerBase;

import java.util.List;

public class PrinterManage extends PrinterFactory {

    /**
     * Shared by all callers because it is static; it is not set in this class.
     */
    public static LogCall log;

    private static PrinterManage instance;

    private PrinterManage() {
    }

    public static PrinterManage getInstance() {
        // Creates the single instance on first call. There is no locking here.
        if (instance == null) instance = new PrinterManage();
        return instance;
    }

    /**
     * 获取打印机
     *
     * @param type 连接类型
     * @return 打印机
     */
    public Printer getPrinter(int type) {
        // Always passes true as the second argument of the factory's two-argument getPrinter.
        return getPrinter(type, true);
    }

    @Override
    public List<DeviceItem> getBondedDevices() {
        return super.getBondedDevices();
    }

    @Override
    public ScannerBase getScanner(int type) {
        return super.getScanner(type);
    }
}
