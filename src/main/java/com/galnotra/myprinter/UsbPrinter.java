/*
 * Drives a USB printer through Android's USB host API. connect picks the first printer-class
 * interface that has both a bulk IN and a bulk OUT endpoint, then starts the read loop and reports
 * success. The device connection itself is opened lazily by the first read or write, which also
 * claims the interface. isConnect checks the device and the endpoints, not the open connection.
 * disconnect releases and closes whatever was opened.
 */
package com.galnotra.myprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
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
            UsbInterface candidate = this.deviceItem.usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_PRINTER == candidate.getInterfaceClass()) {
                this.usbInterface = candidate;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            this.outEndpoint = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            this.inEndpoint = endpoint;
                        }
                    }
                }
                // An interface that lacks either endpoint has its endpoints cleared, so the next
                // printer interface is scanned from scratch; usbInterface keeps the last
                // candidate.
                if (this.inEndpoint == null || this.outEndpoint == null || this.usbInterface == null) {
                    this.inEndpoint = null;
                    this.outEndpoint = null;
                } else {
                    sendWhat(What_READ);
                    onConnected();
                    return;
                }
            }
        }
        // Reached when no interface qualifies, including a device with no printer-class interface
        // at all.
        onConnectFailed("connect failed: mUsbEndpointIn == null || mUsbEndpointOut == null");
    }

    @Override
    public final void disconnect() {
        // The base disconnect runs first. Release and close errors are ignored, and connection is
        // nulled so the next read or write opens the device again.
        super.disconnect();
        this.inEndpoint = null;
        this.outEndpoint = null;
        if (this.connection != null) {
            try {
                this.connection.releaseInterface(this.usbInterface);
                this.connection.close();
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    @Override
    public final boolean isConnect() {
        DeviceItem deviceItem = this.deviceItem;
        // deviceItem is tested before its usbDevice is read, so a null item gives false instead of
        // an exception.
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
        // The manager is fetched once and cached, and the interface is claimed with force set to
        // true.
        if (this.connection == null) {
            if (this.usbManager == null) {
                this.usbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
            }
            this.connection = this.usbManager.openDevice(this.deviceItem.usbDevice);
            if (this.connection == null) {
                // When openDevice returns null, onConnectFailed runs here and again just below
                // with a second message.
                onConnectFailed("Unable to connect to the device!");
            } else {
                this.connection.claimInterface(this.usbInterface, true);
            }
        }
        if (this.connection == null) {
            onConnectFailed("UsbDeviceConnection null");
            return null;
        }
        byte[] buffer = new byte[200];
        // Reads at most 200 bytes with a 10 ms timeout. A result of zero or less gives null;
        // otherwise only the bytes received are copied out.
        int received = this.connection.bulkTransfer(this.inEndpoint, buffer, 200, 10);
        if (received <= 0) {
            return null;
        }
        byte[] data = new byte[received];
        System.arraycopy(buffer, 0, data, 0, received);
        return data;
    }

    @Override
    public final boolean write(CommandInfo info) {
        if (this.connection == null) {
            if (this.usbManager == null) {
                this.usbManager = (UsbManager) SDKUtils.getContext().getSystemService(Context.USB_SERVICE);
            }
            this.connection = this.usbManager.openDevice(this.deviceItem.usbDevice);
            if (this.connection == null) {
                onConnectFailed("Unable to connect to the device!");
            } else {
                this.connection.claimInterface(this.usbInterface, true);
            }
        }
        if (this.connection == null) {
            onConnectFailed("UsbDeviceConnection null");
            return false;
        }
        byte[] data = nativeb(info.type, info.content);
        int length = data.length;
        // Example: 15000 bytes go out as transfers of 6144 at offset 0, 6144 at offset 6144 and
        // 2712 at offset 12288, each with a 30 s timeout and a 10 ms pause between them. Empty
        // data makes a single zero-length transfer.
        int chunkSize = 6144;
        while (true) {
            if (length <= chunkSize) {
                chunkSize = length;
            }
            // Any negative result stops the loop with a -1 result, and the final piece ends with a
            // 1 result and true.
            if (this.connection.bulkTransfer(this.outEndpoint, data, data.length - length, chunkSize, 30000) < 0) {
                sendCall(info, -1, "send failed");
                return false;
            } else if (length <= chunkSize) {
                sendCall(info, 1, "");
                return true;
            } else {
                length -= chunkSize;
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
    }
}
