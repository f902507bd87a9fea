/*
 * Sends a CommandInfo's content bytes to a StreamPrinter's streams in one of two framed transfer
 * styles, and reports progress and results on the main handler. sendWithMode writes a 14-byte
 * header with length, packet count and checksum, then a short mode command, then the content in
 * 1024-byte writes through writeChunked. sendChunked sends an address header and each 256-byte
 * chunk inside buildPacket frames, and waits for a device reply after each chunk. writeBytes and
 * writeChunked return true on failure after posting a -1 result, while the send methods return
 * true on success. connection and info must be set before either send method runs.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.UpdateCallback;

public final class PrintJob {
    public StreamPrinter connection;
    public CommandInfo info;
    public int lastProgress = 0;

    public final boolean sendWithMode(String mode) {
        byte modeByte;
        byte[] content = this.info.content;
        // The packet count is the length divided by 1024, rounded up: 2500 bytes give 2 with
        // remainder 452, so 3.
        int packetCount = content.length / 1024;
        if (content.length % 1024 != 0) {
            packetCount++;
        }
        long checksum = 0;
        // Sum of all content bytes taken as unsigned values
        for (int i = 0; i < content.length; i++) {
            int value = content[i];
            // Adding 256 turns a signed byte such as -1 into 255 before it is summed.
            if (value < 0) {
                value += 256;
            }
            checksum += value;
        }
        if (mode.equals("")) {
            // The empty write acts as a 200 ms pause before the header, and a failed write ends
            // the send with false.
            if (writeBytes(new byte[]{}, 200L)) {
                return false;
            }
            modeByte = -31;
        } else if (!mode.equals("")) {
            return false;
        } else {
            modeByte = -32;
        }
        // Bytes 0-3 stay zero, 4-7 hold the content length, 8-9 the packet count and 10-13 the
        // checksum, each with the most significant byte first.
        byte[] header = new byte[14];
        header[4] = (byte) (content.length >> 24);
        header[5] = (byte) (content.length >> 16);
        header[6] = (byte) (content.length >> 8);
        header[7] = (byte) (content.length & 255);
        header[8] = (byte) (packetCount >> 8);
        header[9] = (byte) (packetCount & 255);
        header[10] = (byte) (checksum >> 24);
        header[11] = (byte) (checksum >> 16);
        header[12] = (byte) (checksum >> 8);
        header[13] = (byte) (checksum & 255);
        if (writeBytes(header, 1000L)) {
            return false;
        }
        // Each write is followed by its delay, so the device gets 1 s after the header and 6 s
        // after this mode command before the content starts.
        if (writeBytes(new byte[]{16, -1, modeByte, 2}, 6000L)) {
            return false;
        }
        // writeChunked returns true on failure, so its result is inverted to give true on success.
        return !writeChunked(content);
    }

    public final boolean sendChunked(int type) {
        byte[] content = this.info.content;
        // Content goes out in 256-byte packets: 600 bytes give remainder 88 and 3 packets of 256,
        // 256 and 88.
        int remainder = content.length % 256;
        int packetCount = content.length / 256;
        if (remainder != 0) {
            packetCount++;
        }
        if (writeBytes(new byte[]{}, 1000L)) {
            return false;
        }
        byte[] header = new byte[9];
        // The start address depends on type, and the end address written at offset 5 is the start
        // plus the content length; byte 0 stays zero.
        int startAddress = type == 1 ? 134250496 : 16973824;
        putInt(header, 1, startAddress);
        putInt(header, 5, content.length + startAddress);
        if (writeBytes(buildPacket((byte) 3, header, 9), 5000L)) {
            return false;
        }
        byte[] packetHead = new byte[7];
        for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
            // Only the last packet is shorter, and only when the length is not a multiple of 256.
            byte[] chunk = (remainder == 0 || packetIndex < packetCount - 1) ? new byte[256] : new byte[remainder];
            int offset = packetIndex * 256;
            // Progress counts the bytes up to the end of this packet: for 600 bytes it reports 42,
            // 85 and 100.
            reportProgress((int) (((chunk.length + offset) * 100.0f) / content.length));
            putInt(packetHead, 1, packetIndex);
            // Bytes 1-4 carry the packet index and bytes 5-6 the chunk length, high byte first, so
            // 256 becomes 1 and 0.
            packetHead[5] = (byte) (chunk.length / 256);
            packetHead[6] = (byte) (chunk.length % 256);
            System.arraycopy(content, offset, chunk, 0, chunk.length);
            byte[] payload = ProtocolUtils.ByteUtils.concat(packetHead, chunk);
            byte[] packet = buildPacket((byte) 4, payload, payload.length);
            try {
                this.connection.outputStream.write(packet, 0, packet.length);
                this.connection.outputStream.flush();
                Thread.sleep(200L);
                // After each packet the device must send some reply within awaitReply's polling
                // window, or the transfer stops with a -1 result.
                if (!awaitReply(200)) {
                    postResult(this.info, -1, "");
                    return false;
                }
            } catch (Exception e) {
                postResult(this.info, -1, e.getMessage());
                return false;
            }
        }
        reportProgress(100);
        // The closing type-7 packet has no payload and no wait, and its outcome does not change
        // the returned true.
        writeBytes(buildPacket((byte) 7, new byte[0], 0), 0L);
        return true;
    }

    /**
     * Polls the input stream without blocking, sleeps 50 ms between tries and recurses with the
     * timeout lowered by 2, so 200 allows up to 100 tries, about 5 s. Any bytes read count as a
     * reply and are discarded; a zero or negative timeout, or an exception, gives false.
     */
    public final boolean awaitReply(int timeout) {
        if (timeout < 0) {
            return false;
        }
        if (timeout > 0) {
            try {
                int available = this.connection.inputStream.available();
                if (available > 0) {
                    byte[] reply = new byte[available];
                    if (this.connection.inputStream.read(reply) > 0) {
                        return true;
                    }
                }
                Thread.sleep(50L);
                return awaitReply(timeout - 2);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // Returns true when the write failed
    public final boolean writeChunked(byte[] data) {
        int remaining = data.length;
        // The loop only runs when the length exceeds 1024, so this divisor is then at least 10.
        // Example: 3000 bytes give 30 per percent and reports of 34 and 68 after two full writes;
        // the last 952 bytes then go out and 100 is reported.
        int bytesPerPercent = data.length / 100;
        try {
            while (remaining > 1024) {
                this.connection.outputStream.write(data, data.length - remaining, 1024);
                this.connection.outputStream.flush();
                remaining -= 1024;
                reportProgress((data.length - remaining) / bytesPerPercent);
                Thread.sleep(200L);
            }
            this.connection.outputStream.write(data, data.length - remaining, remaining);
            this.connection.outputStream.flush();
            // The success result is posted before the final progress report of 100.
            postResult(this.info, 1, "");
            reportProgress(100);
            return false;
        } catch (Exception e) {
            postResult(this.info, -1, e.getMessage());
            return true;
        }
    }

    // Returns true when the write failed
    public final boolean writeBytes(byte[] data, long delayMs) {
        // An empty array writes nothing and only flushes, so callers use it with a delay as a
        // pause.
        try {
            this.connection.outputStream.write(data, 0, data.length);
            this.connection.outputStream.flush();
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
            return false;
        } catch (Exception e) {
            postResult(this.info, -1, e.getMessage());
            return true;
        }
    }

    public final void reportProgress(int progress) {
        if (this.info.callback instanceof UpdateCallback) {
            int current = this.lastProgress;
            // A lastProgress of -1 stops all further reports, and a repeated value is dropped, so
            // there is one post per change; because lastProgress starts at 0, an initial report of
            // 0 is dropped too.
            if (progress != current && current != -1) {
                this.lastProgress = progress;
                // The value is stored on the job before the whole job is handed to ProgressTask on
                // the main handler.
                ProtocolUtils.MainHandler.getInstance().handler.post(new ProgressTask(this));
            }
        }
    }

    public final void postResult(CommandInfo info, int status, String message) {
        // Callers here pass 1 for success and -1 for failure. Tag and type are copied from the
        // command, and data is always an empty array.
        TaskCallBean taskCallBean = new TaskCallBean();
        taskCallBean.setStatus(status);
        taskCallBean.setMsg(message);
        taskCallBean.setTag(info.tag);
        taskCallBean.setType(info.type);
        taskCallBean.data = new byte[0];
        ProtocolUtils.MainHandler.getInstance().handler.post(new ResultTask(this, taskCallBean));
    }

    /**
     * Writes value as four bytes, most significant first, at offset through offset+3; the buffer
     * must have room for all four.
     */
    public static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    // Wraps the payload in an inner frame, then in an outer frame ending with an additive checksum byte
    public static byte[] buildPacket(byte type, byte[] data, int length) {
        // A length beyond the data gives an empty array, which a caller then writes as nothing.
        if (length > data.length) {
            return new byte[0];
        }
        // The inner frame is the type, a zero byte, two bytes left at zero, the length in two
        // bytes, and then the payload.
        byte[] inner = new byte[length + 6];
        inner[0] = type;
        inner[1] = 0;
        inner[4] = (byte) (length / 256);
        inner[5] = (byte) (length % 256);
        for (int i = 0; i < length; i++) {
            inner[i + 6] = data[i];
        }
        // The outer frame is 6 header bytes, the inner frame and one checksum byte, so length + 13
        // in all; bytes 4-5 stay zero.
        byte[] frame = new byte[length + 13];
        frame[0] = 27;
        frame[1] = 16;
        frame[2] = (byte) (inner.length / 256);
        frame[3] = (byte) (inner.length % 256);
        for (int i = 0; i < inner.length; i++) {
            frame[i + 6] = inner[i];
        }
        byte checksum = 0;
        // The checksum is the byte sum, modulo 256, of every frame byte before it: for length 9
        // the frame is 22 bytes and the checksum sits at index 21.
        for (int i = 0; i < length + 12; i++) {
            checksum = (byte) (checksum + frame[i]);
        }
        frame[length + 12] = checksum;
        return frame;
    }
}
