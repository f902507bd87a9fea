package com.galnotra.myprinter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.printer.Printer;

public final class UsbPrinter extends Printer {
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public UsbManager usbManager;
    public UsbInterface usbInterface;

    @Override
    public final void connect(boolean isReconnect) {
        int interfaceCount = this.deviceItem.usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface3 = this.deviceItem.usbDevice.getInterface(i);
            // Interface class 7 is the USB printer class
            if (7 == usbInterface3.getInterfaceClass()) {
                this.usbInterface = usbInterface3;
                for (int i2 = 0; i2 < usbInterface3.getEndpointCount(); i2++) {
                    UsbEndpoint endpoint = usbInterface3.getEndpoint(i2);
                    if (endpoint.getType() == 2) {
                        if (endpoint.getDirection() == 0) {
                            this.outEndpoint = endpoint;
                        } else if (endpoint.getDirection() == 128) {
                            this.inEndpoint = endpoint;
                        }
                    }
                }
                if (this.inEndpoint == null || this.outEndpoint == null || this.usbInterface == null) {
                    this.inEndpoint = null;
                    this.outEndpoint = null;
                } else {
                    sendWhat(102);
                    onConnected();
                    return;
                }
            }
        }
        onConnectFailed("connect failed: mUsbEndpointIn == null || mUsbEndpointOut == null");
    }

    @Override
    public final void disconnect() {
        super.disconnect();
        this.inEndpoint = null;
        this.outEndpoint = null;
        UsbDeviceConnection usbDeviceConnection = this.connection;
        if (usbDeviceConnection != null) {
            try {
                usbDeviceConnection.releaseInterface(this.usbInterface);
                this.connection.close();
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    @Override
    public final boolean isConnect() {
        DeviceItem deviceItem = this.deviceItem;
        Object[] parts = {deviceItem, deviceItem == null ? null : deviceItem.usbDevice, this.inEndpoint, this.outEndpoint};
        for (Object part : parts) {
            if (part == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final byte[] read() {
        if (this.connection == null) {
            if (this.usbManager == null) {
                this.usbManager = (UsbManager) SDKUtils.getContext().getSystemService("usb");
            }
            this.connection = this.usbManager.openDevice(this.deviceItem.usbDevice);
            UsbDeviceConnection usbDeviceConnection = this.connection;
            if (usbDeviceConnection == null) {
                onConnectFailed("Unable to connect to the device!");
            } else {
                usbDeviceConnection.claimInterface(this.usbInterface, true);
            }
        }
        if (this.connection == null) {
            onConnectFailed("UsbDeviceConnection null");
            return null;
        }
        byte[] bArr = new byte[200];
        int bulkTransfer = this.connection.bulkTransfer(this.inEndpoint, bArr, 200, 10);
        if (bulkTransfer <= 0) {
            return null;
        }
        byte[] bArr2 = new byte[bulkTransfer];
        System.arraycopy(bArr, 0, bArr2, 0, bulkTransfer);
        return bArr2;
    }

    @Override
    public final boolean write(CommandInfo info) {
        if (this.connection == null) {
            if (this.usbManager == null) {
                this.usbManager = (UsbManager) SDKUtils.getContext().getSystemService("usb");
            }
            this.connection = this.usbManager.openDevice(this.deviceItem.usbDevice);
            UsbDeviceConnection usbDeviceConnection = this.connection;
            if (usbDeviceConnection == null) {
                onConnectFailed("Unable to connect to the device!");
            } else {
                usbDeviceConnection.claimInterface(this.usbInterface, true);
            }
        }
        if (this.connection == null) {
            onConnectFailed("UsbDeviceConnection null");
            return false;
        }
        byte[] data = nativeb(info.type, info.content);
        int length = data.length;
        int i = 6144;
        while (true) {
            if (length <= i) {
                i = length;
            }
            if (this.connection.bulkTransfer(this.outEndpoint, data, data.length - length, i, 30000) < 0) {
                sendCall(info, -1, "send failed");
                return false;
            } else if (length <= i) {
                sendCall(info, 1, "");
                return true;
            } else {
                length -= i;
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
    }
}
