package com.galnotra.base.bean;

import ProtocolUtils.ByteUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.galnotra.base.utils.NativeUtil;
import com.galnotra.myprinter.UsbDeviceHelper;

/**
 * @ClassName DeviceItem
 * @Description Data Entity Class
 */
public class DeviceItem {
    /**
     * Set by every build; Bluetooth-derived items get the MAC here, the USB build leaves it null.
     */
    public String name;
    public String address;
    /**
     * Only the USB build sets this; the other builds leave it null.
     */
    public String modelKey;
    //Only use when bluetooth
    public BluetoothDevice blueDevice;
    //Only use when USB
    public UsbDevice usbDevice;

    /**
     * build DeviceItem
     */
    public static DeviceItem build(BluetoothDevice device) {
        if (device != null) {
            // make sure the helper singleton is created before the name check
            UsbDeviceHelper.getInstance();
            // Only names accepted by the mode 0 key match become items; other devices yield null
            // rather than an item.
            if(NativeUtil.test3(0, device.getName())) {
                DeviceItem item = new DeviceItem();
                item.address = device.getAddress();
                item.name = device.getName();
                item.blueDevice = device;
                return item;
            }else {
                return  null;
            }
        }
        return null;
    }


    /**
     * build DeviceItem
     */
    public static DeviceItem build(String name, String mac) {

        // Both name and MAC are required; the item carries no BluetoothDevice, so blueDevice stays
        // null.
        if (ByteUtils.isEmpty(name) || ByteUtils.isEmpty(mac)) {
            return null;
        }
        // make sure the helper singleton is created before the name check
        UsbDeviceHelper.getInstance();
        if(!NativeUtil.test3(0, name)) {
            return  null;
        }
        DeviceItem item = new DeviceItem();
        item.name = name;
        item.address = mac;
        return item;
    }

    /**
     * build DeviceItem
     */
    public static DeviceItem build(String mac) {
        if(ByteUtils.isEmpty(mac)) {
            return null;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC, so mac must already
        // be a valid address.
        return build(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }

    /**
     * build DeviceItem
     */
    public static DeviceItem build(String name, String modelKey, UsbDevice usbDevice) {
        // USB items skip the name check entirely; name and modelKey may be null.
        if(usbDevice == null) {
            return null;
        }
        DeviceItem item = new DeviceItem();
        item.usbDevice = usbDevice;
        item.name = name;
        item.modelKey = modelKey;
        return item;
    }
}
