/*
 * Drives BLE writes one command at a time by polling with message 102 on the given Looper. While
 * printer.task is pending, it rechecks every 20 ms until a timeout. On timeout it calls
 * readTimeOut and clears the task. It then takes the next command from printer.commandInfos and
 * writes it, or polls again after 100 ms when the queue is empty.
 */
package com.galnotra.myprinter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.PrinterConstantPool;
import com.galnotra.base.listen.TaskCallback;

public final class WriteTimeoutHandler extends Handler {

    public final BlePrinter printer;

    public WriteTimeoutHandler(BlePrinter printer, Looper looper) {
        super(looper);
        this.printer = printer;
    }


    @Override
    public final void handleMessage(Message msg) {
        // Only message code 102 is handled; every other code is ignored.
        if (msg.what == 102) {
            if (!printer.isConnect()) {
                printer.disconnect_SDK("BLE sendTask()," +
                        "SDK查询连接状态异常，主动调用" +
                        "disconnect_SDK()");
                return;
            }
            CommandInfo command = printer.task;

            if (command != null) {
                int time_out;
                TaskCallback callback = command.callback;
                // A command's own callback may set its timeout; without one, the shared default
                // applies.
                if (callback == null) time_out = PrinterConstantPool.PTINT_TIME_OUT;
                else time_out = callback.timeOut();
                // 未超时则每20ms重新检查一次
                if (msg.arg1 <= time_out) {
                    Message msg1 = obtainMessage();
                    msg1.arg1 = msg.arg1 + 20;
                    msg1.what = 102;
                    // Pending messages are cleared first, so only one polling chain runs at a
                    // time.
                    removeCallbacksAndMessages(null);
                    sendMessageDelayed(msg1, 20);
                    return;
                } else {
                    printer.readTimeOut(printer.task);
                    printer.task = null;
                }
            }
            for (; ; ) {
                // A new command is taken only when no task is pending, so this loop runs at most
                // once.
                if (printer.task != null || printer.commandInfos.isEmpty()) break;
                printer.task = printer.commandInfos.remove(0);
            }
            command = printer.task;
            if (command == null) {
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(102, 100);
            } else if (!printer.write(command)) {
                // When the write fails, the task stays set and the case is handed to
                // sendWhat_write.
                printer.sendWhat_write();
            }
        }
    }
}
