package com.galnotra.myprinter;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.UpdateCallback;

import java.io.OutputStream;

public final class PrintJob {
    public StreamPrinter connection;
    public CommandInfo info;
    public int lastProgress = 0;

    public final boolean sendWithMode(String mode) {
        byte b;
        byte[] content = this.info.content;
        int length = content.length / 1024;
        if (content.length % 1024 != 0) {
            length++;
        }
        int length2 = content.length;
        long j = 0;
        // Sum of all content bytes taken as unsigned values
        for (int i = 0; i < length2; i++) {
            int b2 = content[i];
            if (b2 < 0) {
                b2 += 256;
            }
            j += b2;
        }
        if (mode.equals("")) {
            if (writeBytes(new byte[]{}, 200L)) {
                return false;
            }
            b = -31;
        } else if (!mode.equals("")) {
            return false;
        } else {
            b = -32;
        }
        byte[] bArr2 = new byte[14];
        bArr2[4] = (byte) (content.length >> 24);
        bArr2[5] = (byte) (content.length >> 16);
        bArr2[6] = (byte) (content.length >> 8);
        bArr2[7] = (byte) (content.length & 255);
        bArr2[8] = (byte) (length >> 8);
        bArr2[9] = (byte) (length & 255);
        bArr2[10] = (byte) (j >> 24);
        bArr2[11] = (byte) (j >> 16);
        bArr2[12] = (byte) (j >> 8);
        bArr2[13] = (byte) (j & 255);
        if (writeBytes(bArr2, 1000L)) {
            return false;
        }
        if (writeBytes(new byte[]{16, -1, b, 2}, 6000L)) {
            return false;
        }
        return !writeChunked(content);
    }

    public final boolean sendChunked(int type) {
        byte[] bArr = this.info.content;
        int length = bArr.length % 256;
        int length2 = bArr.length / 256;
        if (length != 0) {
            length2++;
        }
        if (writeBytes(new byte[]{}, 1000L)) {
            return false;
        }
        byte[] bArr10 = new byte[9];
        int i3 = type == 1 ? 134250496 : 16973824;
        int length4 = bArr.length + i3;
        putInt(bArr10, 1, i3);
        putInt(bArr10, 5, length4);
        if (writeBytes(buildPacket((byte) 3, bArr10, 9), 5000L)) {
            return false;
        }
        byte[] bArr6 = new byte[7];
        for (int i4 = 0; i4 < length2; i4++) {
            byte[] bArr7 = (length == 0 || i4 < length2 + -1) ? new byte[256] : new byte[length];
            int i5 = i4 * 256;
            reportProgress((int) (((bArr7.length + i5) * 100.0f) / ((float) bArr.length)));
            putInt(bArr6, 1, i4);
            bArr6[5] = (byte) (bArr7.length / 256);
            bArr6[6] = (byte) (bArr7.length % 256);
            System.arraycopy(bArr, i5, bArr7, 0, bArr7.length);
            byte[] bArr8 = ProtocolUtils.ByteUtils.concat(bArr6, bArr7);
            byte[] buildPacket = buildPacket((byte) 4, bArr8, bArr8.length);
            try {
                OutputStream outputStream = this.connection.outputStream;
                outputStream.write(buildPacket, 0, buildPacket.length);
                this.connection.outputStream.flush();
                Thread.sleep(200L);
                if (!awaitReply(200)) {
                    postResult(this.info, -1, "");
                    return false;
                }
            } catch (Exception e2) {
                int i6 = ProtocolUtils.ErrorCodes.code;
                postResult(this.info, -1, e2.getMessage());
                return false;
            }
        }
        reportProgress(100);
        writeBytes(buildPacket((byte) 7, new byte[0], 0), 0L);
        return true;
    }

    public final boolean awaitReply(int timeout) {
        if (timeout < 0) {
            return false;
        }
        if (timeout > 0) {
            try {
                int available = this.connection.inputStream.available();
                if (available > 0) {
                    byte[] bArr = new byte[available];
                    if (this.connection.inputStream.read(bArr) > 0) {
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
        int length = data.length;
        int length2 = data.length / 100;
        try {
            while (length > 1024) {
                this.connection.outputStream.write(data, data.length - length, 1024);
                this.connection.outputStream.flush();
                length -= 1024;
                reportProgress((data.length - length) / length2);
                Thread.sleep(200L);
            }
            this.connection.outputStream.write(data, data.length - length, length);
            this.connection.outputStream.flush();
            postResult(this.info, 1, "");
            reportProgress(100);
            return false;
        } catch (Exception e) {
            int i = ProtocolUtils.ErrorCodes.code;
            postResult(this.info, -1, e.getMessage());
            return true;
        }
    }

    // Returns true when the write failed
    public final boolean writeBytes(byte[] data, long delayMs) {
        try {
            OutputStream outputStream = this.connection.outputStream;
            outputStream.write(data, 0, data.length);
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
            if (progress != current && current != -1) {
                this.lastProgress = progress;
                ProtocolUtils.MainHandler.getInstance().handler.post(new ProgressTask(this));
            }
        }
    }

    public final void postResult(CommandInfo info, int status, String message) {
        TaskCallBean taskCallBean = new TaskCallBean();
        taskCallBean.setStatus(status);
        taskCallBean.setMsg(message);
        taskCallBean.setTag(info.tag);
        taskCallBean.setType(info.type);
        taskCallBean.data = new byte[0];
        ProtocolUtils.MainHandler.getInstance().handler.post(new ResultTask(this, taskCallBean));
    }

    public static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    // Wraps the payload in an inner frame, then in an outer frame ending with an additive checksum byte
    public static byte[] buildPacket(byte type, byte[] data, int length) {
        if (length > data.length) {
            return new byte[0];
        }
        byte[] bArr2 = new byte[length + 6];
        bArr2[0] = type;
        bArr2[1] = 0;
        bArr2[4] = (byte) (length / 256);
        bArr2[5] = (byte) (length % 256);
        for (int i = 0; i < length; i++) {
            bArr2[i + 6] = data[i];
        }
        byte[] bArr3 = new byte[length + 13];
        bArr3[0] = 27;
        bArr3[1] = 16;
        bArr3[2] = (byte) (bArr2.length / 256);
        bArr3[3] = (byte) (bArr2.length % 256);
        for (int i2 = 0; i2 < bArr2.length; i2++) {
            bArr3[i2 + 6] = bArr2[i2];
        }
        byte b = 0;
        for (int i3 = 0; i3 < length + 12; i3++) {
            b = (byte) (b + bArr3[i3]);
        }
        bArr3[length + 12] = b;
        return bArr3;
    }
}
