/*
 * Base class for printers reached through a pair of Java streams. read collects whatever bytes are
 * already waiting. write sends converted command bytes in pieces and reports the outcome through
 * sendCall. Subclasses must set outputStream and inputStream, as WifiPrinter does from its socket.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.printer.Printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamPrinter extends Printer {
    public OutputStream outputStream = null;
    public InputStream inputStream = null;

    @Override
    public final byte[] read() {
        try {
            int available = this.inputStream.available();
            // Checking available() lets the call return null at once instead of blocking when
            // nothing is waiting.
            if (available <= 0) {
                return null;
            }
            byte[] buffer = new byte[available];
            if (this.inputStream.read(buffer) > 0) {
                return buffer;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean write(CommandInfo info) {
        byte[] data = nativeb(info.type, info.content);
        int length = data.length;
        try {
            // Example: 15000 bytes go out as 6144, 6144 and 2712, with a 10 ms pause after each
            // full piece.
            while (length > 6144) {
                this.outputStream.write(data, data.length - length, 6144);
                this.outputStream.flush();
                length -= 6144;
                Thread.sleep(10);
            }
            this.outputStream.write(data, data.length - length, length);
            this.outputStream.flush();
            sendCall(info, 1, "");
            return true;
        } catch (Exception e) {
            sendCall(info, -1, e.getMessage());
            return false;
        }
    }
}
