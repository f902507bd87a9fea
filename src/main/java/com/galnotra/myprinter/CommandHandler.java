/*
 * Runs printer operations on the Looper given to it, so reads, writes and connects for one
 * BasePrinter are serialized on that thread. Each Message is dispatched by matching msg.what
 * against the printer's What_ codes. Anything unmatched goes to initMessage.
 */
package com.galnotra.myprinter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class CommandHandler extends Handler {

    public final BasePrinter printer;

    public CommandHandler(BasePrinter printer, Looper looper) {
        super(looper);
        this.printer = printer;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Exceptions from any printer call are printed and swallowed here, so one failing message
        // does not stop the handler's looper.
        try {
            if (msg.what == printer.What_READ)
                printer.read(msg);
            else if (msg.what == printer.What_WRITE)
                printer.sendTask(msg);
            else if (msg.what == printer.What_CONNECT)
                printer.connect(true);
            else if (msg.what == printer.What_RECONNECT)
                printer.connect(false);
            else if (msg.what == printer.What_SPP_REGISTER) {
                // What_SPP_REGISTER registers first and then reads the same message.
                printer.register();
                printer.read(msg);
            } else printer.initMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
