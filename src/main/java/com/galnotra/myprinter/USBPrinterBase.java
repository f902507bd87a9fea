/*
 * Finds an attached USB printer, obtains permission for it and connects it through one shared
 * UsbPrinter. startUSBServer stores the name and key, registers a UsbEventReceiver for attach,
 * detach and permission broadcasts, then scans the current device list; stopUSBServer unregisters
 * the receiver and releases the printer. connectFirstUsbDevice puts the stored name and key into
 * the DeviceItem, so it should run after startUSBServer has set them.
 */
package com.galnotra.myprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.printer.Printer;
import com.galnotra.printer.USBPrinterManage;

import java.util.Collection;

public abstract class USBPrinterBase {
    final UsbPrinter printer = new UsbPrinter();

    private UsbManager mUsbManager;
    private BroadcastReceiver mReceiver;
    private final static String usb_permission_action = "android.hardware.usb.action.USB_PERMISSION";


    String name;
    String key;

    /**
     * Static lazy getter for the instance's UsbManager; it shares the field that the instance
     * methods also fill on demand.
     */
    public static UsbManager getUsbManager(USBPrinterBase base) {
        if (base.mUsbManager == null) {
            base.mUsbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
        }
        return base.mUsbManager;
    }

    public final void connectFirstUsbDevice(Collection<UsbDevice> devices) {
        UsbDevice blueDevice = null;
        for (UsbDevice d : devices) {
            // Picks the first non-null device that UsbDeviceHelper accepts as a printer; later
            // matches are ignored, and with no match nothing happens.
            if (d == null || !UsbDeviceHelper.getInstance().isPrinterDevice(d)) {
                continue;
            }
            blueDevice = d;
            break;
        }
        if (blueDevice == null) {
            return;
        }

        if (mUsbManager == null) {
            mUsbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
        }
        // Without permission this only asks for it and does not connect; the answer arrives as a
        // broadcast with usb_permission_action, which the receiver registered in startUSBServer
        // listens for.
        if (!mUsbManager.hasPermission(blueDevice)) {
            Intent intent = new Intent(usb_permission_action);
            intent.setAction(usb_permission_action);
            intent.putExtra(UsbManager.EXTRA_DEVICE, blueDevice);
            PendingIntent pendingIntent;

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // device extra on each request.
            pendingIntent = PendingIntent.getBroadcast(SDKUtils.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (mUsbManager == null)
                mUsbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
            mUsbManager.requestPermission(blueDevice, pendingIntent);
        } else {
            DeviceItem deviceItem = DeviceItem.build(name, key, blueDevice);
            printer.connect(deviceItem);
        }
    }

    public Printer getPrinter() {
        return printer;
    }

    public boolean isConnect() {
        return printer.isConnect();
    }

    public void startUSBServer(String name, String key) {
        this.name = name;
        this.key = key;
        // The receiver is registered only once; later calls only rescan the attached devices.
        if (mReceiver == null) {
            // The cast requires this object to be a USBPrinterManage; any other subclass throws
            // ClassCastException here.
            mReceiver = new UsbEventReceiver((USBPrinterManage) this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(usb_permission_action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SDKUtils.getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                SDKUtils.getContext().registerReceiver(mReceiver, filter);
            }
        }
        if (mUsbManager == null)
            mUsbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
        connectFirstUsbDevice(mUsbManager.getDeviceList().values());
    }

    public void stopUSBServer() {
        // Runtime exceptions from unregistering or from release are swallowed; if unregistering
        // throws, release is skipped.
        try {
            if (mReceiver != null) {
                SDKUtils.getContext().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            printer.release();
        } catch (RuntimeException ignore) {
        }
    }

}
