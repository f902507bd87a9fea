package com.galnotra.myprinter;

/**
 * One step of a print build: the command type and its value.
 */
public final class PrintCommand {
    public final String name;
    public final Object extra;

    public PrintCommand(String name, Object extra) {
        this.name = name;
        this.extra = extra;
    }
}
