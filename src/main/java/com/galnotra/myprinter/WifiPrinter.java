/*
 * Connects to a network printer over a TCP socket and hands its streams to StreamPrinter's read
 * and write. Once the socket opens, connect either sends a device-name query at once or schedules
 * a delayed check under retryMessageWhat. initMessage repeats that check until the input is quiet.
 * A failure during a reconnect is retried after 1.5 s through What_RECONNECT; any other failure
 * tears everything down through disconnect_SDK and is reported. isConnect also requires Wi-Fi to
 * be enabled and its state readable.
 */
package com.galnotra.myprinter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.utils.SDKUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class WifiPrinter extends StreamPrinter {
    public Socket socket;
    // What_RECONNECT is the handler's reconnect code, so the delayed name check goes under a code
    // of its own.
    public final int retryMessageWhat = 105;

    /**
     * Joins three nativeb-converted parts in order: an encoded prefix, the deviceName query from
     * the TSPL command builder, and an encoded tail. commandApi must be a TsplCommandBuilder, or
     * the cast throws.
     */
    public final byte[] buildDeviceQuery() {
        printer.command.TsplCommandBuilder commandBuilder = (printer.command.TsplCommandBuilder) this.commandApi;
        byte[][] parts = new byte[2][];
        byte[][] queryParts = {nativeb("", ProtocolUtils.TsplHelper.encode("")),
                nativeb("", commandBuilder.selectStringCommand("deviceName", "", "", "", new String[]{"", "", "", null}))};
        byte[] tail = nativeb("", ProtocolUtils.TsplHelper.encode(""));
        parts[0] = ProtocolUtils.ByteUtils.concatAll(queryParts);
        parts[1] = tail;
        return ProtocolUtils.ByteUtils.concatAll(parts);
    }

    @Override
    public final void connect(boolean isReconnect) {
        String message;
        if (this.deviceItem == null || ProtocolUtils.ByteUtils.isNullOrEmpty(this.deviceItem.address)) {
            onConnectFailed("device info error!");
            return;
        }
        try {
            this.socket = new Socket();
            // The port comes from the system property printer.wifi.port and falls back to 9100.
            // Connecting waits up to 5 s, and each later read waits up to 5 s.
            this.socket.connect(new InetSocketAddress(this.deviceItem.address, Integer.getInteger("printer.wifi.port", 9100)), 5000);
            this.socket.setSoTimeout(5000);
            this.outputStream = this.socket.getOutputStream();
            this.inputStream = this.socket.getInputStream();
            if (this.outputStream == null || this.inputStream == null) {
                // Null streams lead to the generic failure message below.
                message = null;
            } else {
                // Asks for a send buffer of 52428800 bytes, which is 50 MiB.
                this.socket.setSendBufferSize(52428800);
                // One branch starts the read loop and sends the query at once; the other waits 3 s
                // and lets initMessage check the input first.
                if (this.deviceItem.name == null || !this.deviceItem.name.contains("")) {
                    sendWhat(What_READ);
                    checkDevName(buildDeviceQuery());
                    return;
                }
                this.mHandler.sendEmptyMessageDelayed(this.retryMessageWhat, 3000);
                return;
            }
        } catch (Exception e) {
            // During a reconnect the failure is not reported, and the handler tries again after
            // 1.5 s.
            if (isReconnect) {
                this.mHandler.sendEmptyMessageDelayed(What_RECONNECT, 1500);
                return;
            } else {
                disconnect_SDK("PrinterWifi connect()连接失败，SDK主动调用disconnect_SDK()");
                message = e.getMessage();
            }
        }
        // An exception without a message also falls back to this default text.
        if (message == null) {
            message = "Socket connection failed";
        }
        onConnectFailed(message);
    }

    @Override
    public final void disconnect_SDK(String reason) {
        // Closes the output stream, then the input stream, then the socket, ignoring close errors.
        // Each field is nulled so isConnect reports false before the base class runs.
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
            }
            this.outputStream = null;
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
            }
            this.inputStream = null;
        }
        if (this.socket != null) {
            if (!this.socket.isClosed()) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                }
            }
            this.socket = null;
        }
        super.disconnect_SDK(reason);
    }

    @Override
    public final void initMessage(Message msg) {
        if (msg.what == this.retryMessageWhat) {
            // read() consumes any waiting bytes, so each retry drains leftover input. Only when
            // nothing is waiting do the read loop and the name query start; otherwise the check
            // repeats after 1 s.
            if (read() == null) {
                sendWhat(What_READ);
                checkDevName(((printer.command.TsplCommandBuilder) this.commandApi).selectStringCommand("deviceName", "", "", "", new String[]{"", "", "", null}));
                return;
            }
            this.mHandler.sendEmptyMessageDelayed(this.retryMessageWhat, 1000);
        }
    }

    @Override
    public final boolean isConnect() {
        boolean wifiState;
        // Without ACCESS_WIFI_STATE, or if the Wi-Fi service call throws, the printer counts as
        // disconnected even with an open socket.
        if (SDKUtils.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                wifiState = ((WifiManager) SDKUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
            } catch (Exception e) {
                wifiState = false;
            }
        } else {
            wifiState = false;
        }
        if (!wifiState) {
            return false;
        }
        if (this.outputStream == null || this.inputStream == null || this.socket == null || this.socket.isClosed() || !this.socket.isConnected()) {
            return false;
        }
        return true;
    }
}
