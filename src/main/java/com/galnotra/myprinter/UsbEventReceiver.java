/*
 * Reacts to USB broadcasts for the printer manager. On attach it connects the first listed device
 * unless the printer is already connected. On a permission result it connects or reports the
 * denial. On detach it compares the vendor IDs of devices still attached with the connected
 * printer's, to choose between disconnect_SDK and a full disconnect. Other actions are ignored.
 */
package com.galnotra.myprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.printer.USBPrinterManage;

import java.util.Collection;

//Java类，用于监听USB 设备的连接和断开事件
public final class UsbEventReceiver extends BroadcastReceiver {
    //USB 打印机管理器
    public final USBPrinterBase printerManage;

    public UsbEventReceiver(USBPrinterManage printerManage) {
        this.printerManage = printerManage;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //如果为空则退出
        if (ProtocolUtils.ByteUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // The device list is read before the connection check; when the printer is already
                // connected, nothing more happens.
                Collection<UsbDevice> deviceList = USBPrinterBase.getUsbManager(printerManage).getDeviceList().values();
                if (printerManage.printer.isConnect()) {
                    return;
                }
                printerManage.connectFirstUsbDevice(deviceList);
                break;
            case "android.hardware.usb.action.USB_PERMISSION":
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Permission is checked again with UsbManager.hasPermission instead of reading a
                // granted flag from the intent. On success, a DeviceItem is built from the
                // manager's name and key.
                if (USBPrinterBase.getUsbManager(printerManage).hasPermission(usbDevice)) {
                    printerManage.printer.connect(DeviceItem.build(printerManage.name, printerManage.key, usbDevice));
                } else {
                    printerManage.printer.onConnectFailed("User denied permission");
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                // If any device still attached has the connected printer's vendor ID, only
                // disconnect_SDK is called; the full disconnect runs only when none matches, or
                // when no printer has been connected.
                DeviceItem connected = printerManage.printer.getDeviceItem();
                for (UsbDevice item : USBPrinterBase.getUsbManager(printerManage).getDeviceList().values()) {
                    if (connected != null && item.getVendorId() == connected.usbDevice.getVendorId()) {
                        printerManage.printer.disconnect_SDK("打印机未断开");
                        return;
                    }
                }
                // Also reached when no USB devices remain attached, because the loop then has
                // nothing to match.
                printerManage.printer.disconnect();
                break;
        }
    }
}
