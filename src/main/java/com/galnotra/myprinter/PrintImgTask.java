/*
 * Sends the next queued image-print command to the printer and records it. Each run handles at
 * most one command, and only when the head of printer.commandInfos has the type "PRINT_IMG".
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.CommandInfo;

import java.util.List;

public final class PrintImgTask implements Runnable {

    /**
     * Collects commands that were written successfully. The list is supplied and owned by the
     * caller.
     */
    public final List<CommandInfo> infoList;

    public final BasePrinter printer;

    public PrintImgTask(BasePrinter printer, List<CommandInfo> infoList) {
        this.printer = printer;
        this.infoList = infoList;
    }

    @Override
    public final void run() {
        if (!printer.commandInfos.isEmpty()
                && printer.commandInfos.get(0).type.equals("PRINT_IMG")) {
            // The command is removed before writing, so it leaves the queue whether or not the
            // write succeeds.
            CommandInfo info = printer.commandInfos.remove(0);
            if (!printer.write(info)) {
                // A failed write drops the connection and is not retried.
                printer.disconnect_SDK("sendTask() SDK写入数据异常，" +
                        " 主动调用disconnect_SDK()");
            } else infoList.add(info);
        }
    }
}
