package com.galnotra.myprinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores an image's compressed commands in its session under "PRINT_IMG" and the image name. A last
 * entry of code bytes tells ImageBuildHandler the raster type.
 */
public final class RelayResultTask implements Runnable {
    public final CallbackRelay relay;
    public final List list;
    public final int code;
    public final String name;

    public RelayResultTask(CallbackRelay relay, List list, int code, String name) {
        this.relay = relay;
        this.list = list;
        this.code = code;
        this.name = name;
    }

    @Override
    public void run() {
        List<byte[]> commands = new ArrayList<>(list);
        commands.add(new byte[code]);
        relay.owner.imgCommands.put("PRINT_IMG".concat(String.valueOf(name)), commands);
    }
}
