/*
 * Handles the connect-time check exchange for a CommandPrinter. A failed read status, or any
 * exception while checking the reply, retries the same bytes through retryTask. A reply that
 * NativeUtil.test3 accepts reports onConnected, and a rejected reply does nothing. A failed send
 * status reports onConnectFailed and then disconnects.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.ConnectListener;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.base.utils.NativeUtil;

public final class ConnectTaskCallback extends TaskCallback {
    public final ConnectListener callback;
    public final byte[] bytes;
    public final CommandPrinter printer;

    public ConnectTaskCallback(CommandPrinter commandPrinter, byte[] bytes, ConnectListener connectListener) {
        super();
        printer = commandPrinter;
        callback = connectListener;
        this.bytes = bytes;
    }

    @Override
    public final void readCall(TaskCallBean call) {
        // Any status other than 1 counts as failure and resends the same check bytes.
        if (call.status != 1) {
            CommandPrinter.retryTask(printer, bytes, callback);
            return;
        }
        try {
            String data = ProtocolUtils.ByteUtils.bytesToString(call.data);
            UsbDeviceHelper.getInstance();
            // The reply bytes are converted to a string and checked; onConnected is reached only
            // when this returns true.
            if (NativeUtil.test3(1, data)) {
                ((BleConnectListener) callback).owner.onConnected();
            }
        } catch (Exception exception) {
            CommandPrinter.retryTask(printer, bytes, callback);
        }
    }

    @Override
    public final void sendStatus(TaskCallBean sendCall) {
        // A send failure ends the attempt without a retry: the listener is notified first and the
        // connection is closed second.
        if (sendCall.status != 1) {
            String msg = "connect failed! Unable to interact with the printer.";
            ((BleConnectListener) callback).owner.onConnectFailed(msg);
            ((BleConnectListener) callback).owner.disconnect_SDK("校验设备名称失败，SDK主动断开连接. msg :" + msg);
        }
    }

    @Override
    public final int timeOut() {
        return 500;
    }
}
