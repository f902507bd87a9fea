/*
 * Connects to a printer over a Bluetooth RFCOMM socket and sends data, including firmware update
 * payloads, through the StreamPrinter base. connect opens the socket and the streams that the
 * parent writes through, then posts What_SPP_REGISTER to mHandler. register listens for adapter
 * and ACL broadcasts, and disconnect_SDK tears down the receiver, the streams and the socket
 * before the parent runs. write passes ordinary commands to the parent and frames OTA update types
 * itself through a PrintJob.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.utils.SDKUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothPrinterManage extends StreamPrinter {
    public BluetoothSocket socket;
    public String uuidString;

    public BluetoothStateReceiver socketReceiver;
    /**
     * Calls BluetoothDevice's hidden isConnected by reflection; if the method is absent or
     * inaccessible, if it throws, or if deviceItem or its device is null, the result is false.
     */
    public final boolean isSocketConnected() {
        try {
            Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
            m.setAccessible(true);
            return (boolean) m.invoke(deviceItem.blueDevice);
        } catch (Exception ignored) {
        }
        return false;

    }

    @Override
    public final void disconnect_SDK(String reason) {
        // Each resource is closed separately and its field nulled, so one failure does not stop
        // the rest and a second call finds nothing left to close.
        try {
            if (socketReceiver != null) {
                SDKUtils.getContext().unregisterReceiver(socketReceiver);
                socketReceiver = null;
            }
        } catch (RuntimeException ignored) {
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            inputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        super.disconnect_SDK(reason);
    }



    @Override
    public final void connect(boolean reConnected) {
        // A null or blank uuidString falls back to ProtocolUtils.UuidUtils.getUuid(""), and the
        // chosen value is kept for later connects.
        if (uuidString==null||uuidString.trim().isEmpty()){
            uuidString =  ProtocolUtils.UuidUtils.getUuid("");
        }
       String errMsg;
        try {
            socket = deviceItem.blueDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuidString));
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            if (inputStream != null && outputStream != null) {
                onConnected();
                // Clears pending handler messages, such as a queued reconnect, before asking the
                // handler to register the SPP connection.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessage(What_SPP_REGISTER);
                return;
            }
            errMsg = null;
        } catch (Exception e) {
            ProtocolUtils.ErrorCodes.record(null, "" + e.getMessage());
            errMsg = e.getMessage();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // The connect has failed already; a failed close changes nothing below.
                }
            }
        }
        // On a reconnect attempt the failure is not reported; instead a What_RECONNECT message is
        // posted 2500 ms later, replacing any queued messages.
        if (reConnected) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(What_RECONNECT, 2500);
            return;
        }
        // errMsg is still null when the streams are missing without an exception, or when the
        // exception has no message; both cases get the generic text.
        if (errMsg == null) {
            errMsg = "Socket connection failed";
        }
        onConnectFailed(errMsg);
    }

    @Override
    public final boolean isConnect() {
        // True only when the handler and output stream exist, the default adapter is present,
        // enabled and in STATE_ON, and the socket reports connected.
        if (mHandler != null && outputStream != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON) {
                return false;
            }
            if (socket != null && socket.isConnected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void register() {
        // Registers at most one BluetoothStateReceiver, for adapter state, ACL connect and
        // disconnect, and name changes; any registration exception is dropped.
        if (socketReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            try {
                Context context = SDKUtils.getContext();
                if (socketReceiver == null) {
                    socketReceiver = new BluetoothStateReceiver(this);
                }
                context.registerReceiver(socketReceiver, intentFilter);
            } catch (Exception ignore) {

            }
        }
    }



    @Override
    public final boolean write(CommandInfo info) {
        // Types that do not start with UPDATE_OTA_PRINT_ go to the parent write unchanged.
        if (!info.type.startsWith("UPDATE_OTA_PRINT_")) {
            return super.write(info);
        }
        PrintJob job = new PrintJob();
        // With no content, false is returned before any progress is reported.
        if (info.content == null) {
            return false;
        }
        job.info = info;
        job.connection = this;
        job.lastProgress = 0;
        job.reportProgress(0);
        // MS100 and PC20 share sendWithMode(""); the two _1_ types differ only in the argument to
        // sendChunked; any other OTA type returns false.
        switch (info.type) {
            case "UPDATE_OTA_PRINT_MS100":
            case "UPDATE_OTA_PRINT_PC20":
                return job.sendWithMode("");
            case "UPDATE_OTA_PRINT_1_AT32":
                return job.sendChunked(1);
            case "UPDATE_OTA_PRINT_1_YC3121":
                return job.sendChunked(2);
            case "UPDATE_OTA_PRINT_TSPL":
                byte[] content = job.info.content;

                // Content shorter than 200 bytes is rejected, because the search below tests 200
                // start positions.
                if (content.length < 200) {
                    return false;
                }

                byte[] firstSection = null;

                // Looks for the bytes 7D 0D 0A starting within the first 200 positions and keeps
                // only what follows them; if they are not found, the whole content is sent.
                for (int i = 0; i < 200; i++) {
                    if (content[i] == 0x7D && content[i + 1] == 0x0D
                            && content[i + 2] == 0x0A) {
                        firstSection = new byte[content.length - i - 3];
                        System.arraycopy(content, i + 3, firstSection, 0, firstSection.length);
                        break;
                    }
                }

                if (firstSection != null){
                    content = firstSection;
                }

                // A true result from writeBytes is treated as failure throughout this case. The
                // 10-byte header carries the payload length big-endian in bytes 5 to 8: a length
                // of 70000 (0x00011170) gives 00 01 11 70.
                if (job.writeBytes(new byte[]{0x1, 0x00, 0x1, 0x0, 0x0, (byte) (content.length >> 24), (byte) (content.length >> 16), (byte) (content.length >> 8), (byte) (content.length & 0xFF), 0}, 10)) {
                    return false;
                }

                if (job.writeChunked(content)) {
                    return false;
                }

                // 发送块校验
                long total = 0;
                // Sums the bytes as unsigned values, so {0xFF, 0x02} gives 255 + 2 = 257.
                for (byte c : content) {
                    int value = c;
                    if (value < 0) {
                        value = value + 256;
                    }
                    total += value;
                }

                // Only bytes 5 and 6 of the 10-byte block are set, to total / 256 and total % 256,
                // so 257 gives 01 01; the high byte keeps only 8 bits when the total is 65536 or
                // more.
                byte[] checksum = new byte[10];
                checksum[5] = (byte) (total / 256);
                checksum[6] = (byte) (total % 256);

                if (job.writeBytes(checksum, 10)) {
                    return false;
                }

                // Two zero bytes end the transfer, which counts as successful only if this last
                // write does not report failure.
                byte[] print = new byte[2];

                return !job.writeBytes(print, 0);
            case "UPDATE_OTA_PRINT_2":
                byte[] writeData = job.info.content; // 要发送的数据

                int length = 1024; // 单次发送缓存
                // Splits the data into 1024-byte packets, rounding up: 2500 bytes give remainder
                // 452 and packetCount 3, with sizes 1024, 1024 and 452.
                int remainder = writeData.length % length;
                int packetCount = writeData.length / length;
                if (remainder != 0) {
                    packetCount = packetCount + 1;
                }
                job.writeBytes(new byte[]{}, 0);
                byte[] send = new byte[]{};

                for (int i = 0; i < packetCount; i++) {
                    int size = length;

                    // 最后一次发送的内容大小
                    if (remainder != 0 && i >= packetCount - 1) {
                        size = remainder;
                    }
                    // Each packet starts with 10 FF A0 05 and a 1-based packet number cast to one
                    // byte, then the size low byte first: 1024 gives 00 04 and 452 gives C4 01.
                    byte[] head = new byte[]{0x10, (byte) 0xFF, (byte) 0xA0, 0x05, (byte) (i + 1), (byte) (size % 256), (byte) (size / 256)};
                    byte[] write = new byte[size];
                    byte[] check = new byte[1];
                    check[0] = 0;
                    // The trailing check byte is the payload's byte sum modulo 256.
                    for (int j = 0; j < size; j++) {
                        write[j] = writeData[j + i * length];
                        check[0] = (byte) (check[0] + write[j]);
                    }
                    // All packets are joined into one buffer and sent in a single writeChunked
                    // call.
                    send = ProtocolUtils.ByteUtils.concat(send, head, write, check);
                }
                job.writeChunked(send);

                // Only this final empty write decides the return value; the results of the empty
                // write before the loop and of writeChunked do not affect it.
                return !job.writeBytes(new byte[]{}, 0);
            default:
                return false;

        }
    }

}
