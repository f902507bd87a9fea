package com.galnotra.base.bean;

import com.galnotra.base.listen.TaskCallback;

/**
 * One queued command: its type, tag, whether the printer-wide callback hears of it, its bytes (the
 * reply once read) and its own callback.
 */
public class CommandInfo {
    public String type;
    public String tag;
    public boolean hasCall;
    public byte[] content;
    public TaskCallback callback;

    public CommandInfo(String type, String tag, boolean hasCall, byte[] content, TaskCallback callback) {
        this.type = type;
        this.tag = tag;
        this.hasCall = hasCall;
        this.content = content;
        this.callback = callback;
    }
}
