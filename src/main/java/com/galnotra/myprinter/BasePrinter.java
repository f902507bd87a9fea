/*
 * Drives a connected label printer through one background message loop that alternates between
 * writing queued commands and polling for replies, and converts images and settings into printer
 * bytes. connect validates the device in connectBefore, builds commandApi from the device model,
 * and init starts the loop by posting What_CONNECT to a handler on a HandlerThread. addTask
 * appends to commandInfos. sendTask writes the head of that queue, and when a reply is expected,
 * requery and read keep re-posting What_READ messages until a reply is matched or the command
 * times out. bmp2Gray, data2Str, encryCompress and getData all return null or fall back when
 * commandApi has not been set by connect. disconnect_SDK and release clear the queue and the
 * pending messages shared by all of these steps.
 */
package com.galnotra.myprinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.bean.PrinterConstantPool;
import com.galnotra.base.listen.OnCallback;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.base.utils.NativeUtil;
import com.galnotra.libnative.NativeManage;
import com.galnotra.printer.Command;
import com.galnotra.printer.PrintImgHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply the transport through write and read. Everything else here builds on those two
 * calls and on the connection flags inherited from CommandPrinter.
 */
public abstract class BasePrinter extends CommandPrinter {
    /**
     * Message codes for mHandler. sendWhat delays a What_WRITE message by 10 ms and every other
     * code by speed ms.
     */
    protected final int What_CONNECT = 100;
    protected final int What_WRITE = 101;
    protected final int What_READ = 102;
    protected final int What_RECONNECT = 103;
    protected final int What_SPP_REGISTER = 104;
    /**
     * Name given to the handler thread. initHandler fills it from a hex string only when it is
     * still null.
     */
    public String SOCKET;
    /**
     * Delay in milliseconds before a new connection is attempted after connectBefore closes an
     * existing one.
     */
    protected int time = 1_000;
    protected DeviceItem deviceItem;
    protected Handler mHandler = null;
    /**
     * FIFO of commands waiting to be written. addTask appends to it, sendTask removes from the
     * front, and clearTask empties it on disconnect.
     */
    protected List<CommandInfo> commandInfos = new ArrayList<>();
    /**
     * Delay in milliseconds between read polls; requery also uses it to schedule each What_READ.
     */
    int speed = 20;
    /**
     * Rebuilt on every connect from the device model. Many getData branches and the settings
     * lookups cast it to TsplCommandBuilder.
     */
    protected printer.command.PrinterCommandBase commandApi;
    protected PrintImgSession helper;
    /**
     * Created once and reused on later connects; initHandler starts a new thread only when this is
     * null.
     */
    protected HandlerThread thread;

    public void connect(DeviceItem device) {
        if (connectBefore(device)) {
            return;
        }
        getHelper().initHandler();
        deviceItem = device;
        // A new builder is created for each connect, so switching to a device with a different
        // modelKey also switches the command set.
        commandApi = new printer.command.TsplCommandBuilder(device.modelKey);

        init();
    }

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    /**
     * 连接之前先判断
     */
    public boolean connectBefore(DeviceItem deviceItem) {
        // A true result tells connect to stop. Every validation failure is reported through
        // onConnectFailed before returning true.
        if (deviceItem == null) {
            onConnectFailed("device null");
            return true;
        }
        if (ProtocolUtils.ByteUtils.isEmpty(deviceItem.name)) {
            onConnectFailed("device name error!");
            return true;
        }

        // The singleton is obtained only so that it exists before the native name check; the
        // returned instance is not used.
        UsbDeviceHelper.getInstance();
        // A native check on the device name. A false result rejects the device as unsupported.
        if (!NativeUtil.test3(0, deviceItem.name)) {
            onConnectFailed("checkBTName failed! The SDK does not support this device!");
            return true;
        }

        //根据当前连接的是usb还是蓝牙来判断下发的设备对象是否正常
        if (deviceItem.blueDevice != null) {
            // A Bluetooth device must carry an address. Without a Bluetooth device, a USB device
            // must be present.
            if (ProtocolUtils.ByteUtils.isEmpty(deviceItem.address)) {
                onConnectFailed("device info error!");
                return true;
            }
        } else if (deviceItem.usbDevice == null) {
            onConnectFailed("device null!");
            return true;
        }

        //------校验设备基本信息结束----------

        //------下面是连接前的动作校验

        //连接之前判断一下，当前设备的连接状态
        if (isConnect) {
            //如果当前是已经连接，则先关闭，再稍微延时后，再尝试创建新链接
            disconnect_SDK("connectBefore 正在创建新的链接，SDK主动调用disconnect_SDK()");
            // The new connection is started later on the main thread by ConnectTask, giving the
            // closed link time (1000 ms by default) to shut down. Returning true stops the current
            // connect call.
            ProtocolUtils.MainHandler.getInstance().handler.postDelayed(new ConnectTask(this, deviceItem), time);
            return true;
        }

        //------校验基本信息结束-------
        return false;
    }

    public void connect(boolean isBLE) {
    }

    @Override
    public void disconnect_SDK(String reason) {
        // onClosed fires only on the change from connected to disconnected, so repeated calls
        // report the close once. The queue, pending messages and image helper are still cleared on
        // every call, while mHandler and thread are kept for reuse.
        if (isConnect) {
            isConnect = false;
            onClosed();
        }
        clearTask();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (helper != null) {
            helper.release();
        }

    }

    /**
     * A false result makes sendTask disconnect.
     */
    public abstract boolean write(CommandInfo command);

    /**
     * A null or empty result means no reply is available yet. read(Message) and sendTask both
     * treat it that way.
     */
    public abstract byte[] read();

    public void register() {

    }

    /**
     * 添加数据
     */
    @Override
    public void addTask(byte[] data, String type, String txt, boolean hasCall, TaskCallback callback) {
        // A command with null or empty data is never queued; its callback receives -1 right away
        // through sendCall.
        CommandInfo command = new CommandInfo(type, txt, hasCall, data, callback);
        if (data == null || data.length == 0) {
            sendCall(command, -1, "data == null");
            return;
        }
        commandInfos.add(command);
    }

    public void clearTask() {
        commandInfos.clear();
    }

    /**
     * Any type above 1 selects a fixed encoding: 5 gives packed 5-bit gray, and every other value
     * gives 2-bit levels. For types 0 and 1, the builder setting "bmp2Gray" chooses mode "1", "2"
     * or "3", and any other value falls through to plain threshold binarisation. Null is returned
     * when commandApi is null.
     */
    public byte[] bmp2Gray(Bitmap bitmap, int type, int threshold) {
        if (commandApi == null) {
            return null;
        }
        if (type > 1) {
            if (type == 5) {
                // 每像素5位灰度，每8个像素打包为5个字节
                int width = bitmap.getWidth();
                // Gray is inverted so that darker pixels get larger values, then shifted into the
                // range 0 to 31. For example, white (255) gives 0 and black (0) gives 255 >> 3 =
                // 31.
                int height = bitmap.getHeight();
                byte[] grays = new byte[height * width];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = bitmap.getPixel(x, y);
                        int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                        grays[width * y + x] = (byte) ((255 - gray) >> 3);
                    }
                }
                // Eight 5-bit values fill exactly 40 bits, or 5 bytes. For a width of 16,
                // packedWidth is 16 * 5 / 8 = 10, lineWidth is 10, and two groups of eight pixels
                // fill the row.
                int packedWidth = width * 5 / 8;
                int lineWidth = width % 8 + packedWidth;
                byte[] packed = new byte[height * lineWidth];
                for (int y = 0; y < height; y++) {
                    for (int group = 0; group < packedWidth / 5; group++) {
                        int dst = y * lineWidth + group * 5;
                        int src = width * y + group * 8;
                        // Bits are packed from the most significant end. This byte holds all five
                        // bits of pixel 0 and the top three bits of pixel 1, and each following
                        // byte continues where the previous one stopped.
                        packed[dst] = (byte) ((grays[src] << 3) + (grays[src + 1] >> 2));
                        packed[dst + 1] = (byte) ((grays[src + 1] << 6 & 0xc0)
                                + (grays[src + 2] << 1 & 0x3e) + (grays[src + 3] >> 4));
                        packed[dst + 2] = (byte) ((grays[src + 3] << 4 & 0xf0) + (grays[src + 4] >> 1));
                        packed[dst + 3] = (byte) ((grays[src + 4] << 7 & 0x80)
                                + (grays[src + 5] << 2 & 0x7c) + (grays[src + 6] >> 3));
                        packed[dst + 4] = (byte) ((grays[src + 6] << 5 & 0xe0) + grays[src + 7]);
                    }
                }
                // The last width % 8 pixels of each row are not packed. Each is copied after the
                // packed bytes as one 5-bit value per byte, so a row takes lineWidth bytes.
                if (width % 8 != 0) {
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width % 8; x++) {
                            packed[y * lineWidth + packedWidth + x] = grays[width - width % 8 + width * y + x];
                        }
                    }
                }
                return packed;
            }
            // 每像素2位，每4个像素打包为1个字节
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int remainder = width % 4;
            int alignedWidth;
            if (remainder > 0) {
                // The width is rounded up to a multiple of 4, for example 30 becomes 32, which
                // sizes the level buffer.
                alignedWidth = width + 4 - remainder;
            } else {
                alignedWidth = width;
            }
            byte[] levels = new byte[alignedWidth * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < alignedWidth; x++) {
                    if (x < width) {
                        int pixel = bitmap.getPixel(x, y);
                        int red = Color.red(pixel);
                        int green = Color.green(pixel);
                        int blue = Color.blue(pixel);
                        int average = (red + green + blue) / 3;
                        int channel = red;
                        if (type != 2) {
                            channel = type == 3 ? green : blue;
                        }
                        // A channel below 160 gives level 3. A channel below 255 with an average
                        // below 210 gives level 1. Anything else gives 0. For example, a pixel of
                        // (200, 200, 200) has a channel of 200 and an average of 200, so it gets
                        // level 1.
                        if (channel < 160) {
                            levels[y * width + x] = 3;
                        } else if (channel < 255 && average < 210) {
                            levels[y * width + x] = 1;
                        } else {
                            levels[y * width + x] = 0;
                        }
                    }
                }
            }
            // Four levels go into each byte, with the first pixel in the top two bits. The integer
            // division drops the remainder, so a width of 30 gives 7 bytes covering 28 pixels.
            int bytesPerLine = width / 4;
            byte[] result = new byte[bytesPerLine * height];
            for (int y = 0; y < height; y++) {
                for (int column = 0; column < bytesPerLine; column++) {
                    int src = y * width + column * 4;
                    result[y * bytesPerLine + column] = (byte) ((byte) (levels[src] << 6 & 0xc0)
                            + (byte) (levels[src + 1] << 4 & 0x30)
                            + (byte) (levels[src + 2] << 2 & 0xc)
                            + (byte) (levels[src + 3] & 3));
                }
            }
            return result;
        }
        // connect always creates commandApi as a TsplCommandBuilder, which this cast relies on. A
        // null or empty setting skips all three modes.
        String mode = (String) ((printer.command.TsplCommandBuilder) commandApi).settings.get("bmp2Gray");
        if (!ProtocolUtils.ByteUtils.isEmpty(mode)) {
            if (mode.equals("1")) {
                // 局部均值二值化，每像素1位
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The row is padded to a whole number of bytes, for example 30 becomes 32, so that
                // bit packing can run across the buffer without resetting at each row.
                int remainder = width % 8;
                int alignedWidth;
                if (remainder == 0) {
                    alignedWidth = width;
                } else {
                    alignedWidth = 8 - remainder + width;
                }
                int size = alignedWidth * height;
                int[] pixels = new int[size];
                // Using alignedWidth as the stride places each row at the start of its padded slot
                // and leaves the padding entries at 0.
                bitmap.getPixels(pixels, 0, alignedWidth, 0, 0, width, height);
                int[] grays = new int[size];
                for (int i = 0; i < size; i++) {
                    int pixel = pixels[i];
                    // Fully transparent pixels count as opaque white (-1 is 0xFFFFFFFF). The
                    // padding slots at the end of each aligned row stay 0 and so also count as
                    // white.
                    if ((pixel & 0xff000000) == 0) {
                        pixel = -1;
                    }
                    // Luminance uses the usual 0.299, 0.587 and 0.114 weights for red, green and
                    // blue, read from bits 16, 8 and 0.
                    grays[i] = (int) ((pixel & 0xff) * 0.114
                            + ((pixel >> 8 & 0xff) * 0.587 + (pixel >> 16 & 0xff) * 0.299));
                }
                // Each window averages the gray values as they were before any pixel was set.
                int[] source = grays.clone();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int sum = 0;
                        int count = 0;
                        // The 11 by 11 window around each pixel is clipped to the bitmap. count is
                        // never zero, because the pixel itself is always inside; a corner pixel
                        // sees 6 * 6 = 36 neighbours.
                        for (int dy = -5; dy <= 5; dy++) {
                            for (int dx = -5; dx <= 5; dx++) {
                                int ny = y + dy;
                                int nx = x + dx;
                                if (ny >= 0 && ny < height && nx >= 0 && nx < width) {
                                    sum += source[ny * alignedWidth + nx];
                                    count++;
                                }
                            }
                        }
                        // A pixel becomes white (255) when it is brighter than its local mean
                        // minus 2, and black (0) otherwise. For example, a mean of 120 gives a
                        // limit of 118, so a gray of 119 turns white. Padding columns are not
                        // thresholded.
                        int limit = sum / count - 2;
                        int index = y * alignedWidth + x;
                        grays[index] = grays[index] > limit ? 255 : 0;
                    }
                }
                // One bit per pixel, most significant bit first, with a set bit for every value
                // below 255. Because alignedWidth is a multiple of 8, each row occupies exactly
                // alignedWidth / 8 bytes.
                byte[] data = new byte[alignedWidth / 8 * height];
                int index = 0;
                int bit = 0;
                for (int i = 0; i < size; i++) {
                    int gray = grays[i];
                    bit++;
                    if (bit > 8) {
                        index++;
                        bit = 1;
                    }
                    // Subtraction binds tighter than the shift, so bit 1 gives mask 0x80 and bit 8
                    // gives mask 0x01.
                    int mask = 1 << 8 - bit;
                    if (gray < 255) {
                        data[index] |= mask;
                    }
                }
                return data;
            }
            if (mode.equals("2")) {
                // 每16个像素采样一个点，每像素1位
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                ProtocolUtils.LogUtils.log(null, "width = " + width);
                ProtocolUtils.LogUtils.log(null, "height = " + height);
                int columns = width / 16;
                int bytesWidth;
                if (columns % 8 == 0) {
                    bytesWidth = columns / 8;
                } else {
                    bytesWidth = columns / 8 + 1;
                }
                int rows = height / 16;
                ProtocolUtils.LogUtils.log(null, "bytesWidth = " + bytesWidth);
                ProtocolUtils.LogUtils.log(null, "h = " + rows);
                int dataLength = bytesWidth * rows;
                try {
                    byte[] data = new byte[dataLength];
                    int index = 0;
                    for (int row = 0; row < rows; row++) {
                        int y = row * 16;
                        ProtocolUtils.LogUtils.log(null, "j = " + y);
                        int[] line = new int[width];
                        bitmap.getPixels(line, 0, width, 0, y, width, 1);
                        // Both index guards stop writing past dataLength and return what has been
                        // filled so far.
                        if (index >= dataLength) {
                            ProtocolUtils.LogUtils.log(null, "bmpData.length = " + dataLength);
                            return data;
                        }
                        int bit = 0;
                        for (int column = 0; column < columns; column++) {
                            bit++;
                            int pixel = line[column * 16];
                            if (bit > 8) {
                                index++;
                                bit = 1;
                            }
                            if (index >= dataLength) {
                                ProtocolUtils.LogUtils.log(null, "bmpData.length = " + dataLength);
                                break;
                            }
                            // Opaque white (-1) is skipped, leaving its bit clear. Other pixels
                            // set their bit when their weighted luminance is below threshold.
                            if (pixel != -1) {
                                int mask = 1 << 8 - bit;
                                int red = Color.red(pixel);
                                int green = Color.green(pixel);
                                if ((int) ((float) Color.blue(pixel) * 0.11 + ((float) green * 0.59 + (float) red * 0.3))
                                        < threshold) {
                                    data[index] |= mask;
                                }
                            }
                        }
                        // Moves from the last byte used in this row to the first byte of the next
                        // row, so each row begins on a byte boundary. With 24 columns, the row
                        // ends on byte 2 and the next row starts at byte 3.
                        index++;
                    }
                    return data;
                } catch (Exception e) {
                    return null;
                }
            }
            if (mode.equals("3")) {
                // 每像素1个字节的灰度
                int width = bitmap.getWidth();
                // One byte per pixel holds the plain RGB average, which is not inverted. The row
                // stride is rounded up to a multiple of 4, so a width of 30 uses 32 bytes per row.
                int height = bitmap.getHeight();
                int lineWidth = (width + 3) / 4 * 4;
                int size = lineWidth * height;
                byte[] data = new byte[size];
                for (int i = 0; i < size; i++) {
                    // The buffer starts as all 0xFF, so padding bytes and skipped opaque-white
                    // pixels read as white.
                    data[i] = -1;
                }
                for (int y = 0; y < height; y++) {
                    int[] line = new int[width];
                    bitmap.getPixels(line, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int pixel = line[x];
                        if (pixel != -1) {
                            data[lineWidth * y + x] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
                        }
                    }
                }
                return data;
            }
        }
        // 按阈值二值化，每像素1位
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        try {
            // Bytes per row are rounded up. A width of 10 needs 2 bytes, with pixels 8 and 9 in
            // the top two bits of the second byte.
            int bytesWidth = width % 8 == 0 ? width / 8 : width / 8 + 1;
            byte[] data = new byte[height * bytesWidth];
            Arrays.fill(data, (byte) 0);
            int y = 0;
            int index = 0;
            while (y < height) {
                int[] line = new int[width];
                bitmap.getPixels(line, 0, width, 0, y, width, 1);
                int bit = 0;
                for (int x = 0; x < width; x++) {
                    if (++bit > 8) {
                        index++;
                        bit = 1;
                    }
                    int pixel = line[x];
                    // Fully transparent pixels and opaque white leave their bits clear.
                    if ((pixel & 0xff000000) != 0 && pixel != -1) {
                        int red = Color.red(pixel);
                        int green = Color.green(pixel);
                        int blue = Color.blue(pixel);
                        int mask = 1 << 8 - bit;
                        if ((int) ((float) blue * 0.11 + ((float) green * 0.59 + (float) red * 0.3)) < threshold) {
                            data[index] |= mask;
                        }
                    }
                }
                y++;
                // index is reset from the row number rather than carried on, so each row starts on
                // its own byte even when the width is not a multiple of 8.
                index = bytesWidth * y;
            }
            return data;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Formats a device reply for display according to the query type that produced it. Without
     * commandApi or data, the result is null.
     */
    public String data2Str(String type, byte[] data) {
        if (commandApi == null) {
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        // Replies that the status parser classes as "SYSTEM" are shown as hex with a "0X" prefix
        // and space separators, whatever type was asked for.
        if ("SYSTEM".equals(printer.command.PrinterCommandBase.parseStatus(data))) {
            return ProtocolUtils.ByteUtils.bytesToHex(data, "0X", " ");
        }
        if (ProtocolUtils.ByteUtils.isEmpty(type)) {
            return ProtocolUtils.ByteUtils.bytesToString(data);
        }
        switch (type) {
            case "BATTERVOL":
                // Only the second byte is used. For example, a reply of {x, 80} gives "80%".
                return String.valueOf(data[1]) + "%";
            case "RFID_UID":
                return ProtocolUtils.ByteUtils.bytesToHex(data, "", "");
            case "BT_MAC":
                return ProtocolUtils.ByteUtils.bytesToHex(data, "", ":");
            case "BT_VERSION":
                return ProtocolUtils.ByteUtils.bytesToHex(data, "0X", " ");
            case "DENSITY":
            case "LID":
                try {
                    // The byte is read as unsigned, so 0xC8 gives "200" rather than "-56". An
                    // exception breaks out of the switch and returns "未知".
                    return String.valueOf(data[0] & 0xff);
                } catch (Exception e) {
                    break;
                }
            case "SHUT_TIME":
                try {
                    int high = data[0] & 0xff;
                    // Two bytes are read big-endian. For example, {0x01, 0x2C} gives 256 + 44 =
                    // 300, shown as "300 分钟"; a one-byte reply uses that byte alone. This matches
                    // the encoding used by SET_SHUT_TIME in getData.
                    return (data.length >= 2 ? high * 256 + (data[1] & 0xff) : high) + " 分钟";
                } catch (Exception e) {
                    break;
                }
            case "STATUS":
                // Only 1- or 2-byte replies are decoded, and only the first byte is tested. A zero
                // byte gives 0. Otherwise bits 0x02, 0x04, 0x08 and 0x10 are tested in that order
                // and the first one set wins, so 0x06 gives -2. If none is set, bit 0 decides:
                // 0x21 keeps -1 and 0x20 gives -99. Longer replies also give -99.
                int status = -1;
                if (data.length != 0 && data.length <= 2) {
                    byte flags = data[0];
                    if (flags == 0) {
                        status = 0;
                    } else if ((flags & 2) == 2) {
                        status = -2;
                    } else if ((flags & 4) == 4) {
                        status = -3;
                    } else if ((flags & 8) == 8) {
                        status = -4;
                    } else if ((flags & 0x10) == 0x10) {
                        status = -5;
                    } else if ((flags & 1) != 1) {
                        status = -99;
                    }
                } else {
                    status = -99;
                }
                return String.valueOf(status);
            case "WIFI_MAC":
            default:
                return ProtocolUtils.ByteUtils.bytesToString(data);
        }
        // Reached only through the break in a catch block above.
        return "未知";
    }

    /**
     * The native transform is applied to every type whose name does not contain "PRINT_IMG". Image
     * data and null data are returned as they are.
     */
    public byte[] nativeb(String type, byte[] data) {
        if (!type.contains("PRINT_IMG") && data != null) {
            return NativeManage.b(data);
        }
        return data;
    }

    /**
     * Reports through call.onCallback(device, mode, list), where the list holds header bytes
     * followed by the compressed payload. Without commandApi, the callback gets rotate and null.
     */
    public void encryCompress(String device, int rotate, byte[] data, int width, int height, OnCallback call) {
        if (commandApi == null) {
            call.onCallback(device, rotate, null);
            return;
        }
        String printType = (String) ((printer.command.TsplCommandBuilder)
                commandApi).settings.get("printType");
        // Without a printType setting, the raw data goes to the native processor, which forwards
        // its result to call through ProcessedDataForwarder. Exceptions there are ignored, and
        // nothing more is done here.
        if (ProtocolUtils.ByteUtils.isEmpty(printType)) {
            try {
                NativeManage.dataprocesser(data, width, height, new printer.command.ProcessedDataForwarder(call, device));
            } catch (Exception ignored) {
            }
            return;
        }
        String compressType = (String) ((printer.command.TsplCommandBuilder)
                commandApi).settings.get("compressType");
        if (ProtocolUtils.ByteUtils.isEmpty(compressType)) {
            compressType = "0";
        }
        int type2;
        // rotate 2, 3 or 4 selects header 101 and rotate 5 selects header 102. Any other value
        // takes the header from printType, which must parse as an integer.
        if (rotate == 2 || rotate == 3 || rotate == 4) {
            type2 = 101;
        } else if (rotate == 5) {
            type2 = 102;
        } else {
            type2 = Integer.parseInt(printType);
        }
        int compress = Integer.parseInt(compressType);
        if (data == null) {
            // The mode passed to the callback is 2 for header 101 and 1 for every other header,
            // both here and at the end.
            call.onCallback(device, type2 == 101 ? 2 : 1, null);
            return;
        }
        List<byte[]> array = new ArrayList<>();
        // Bytes per printed row, rounded up. For example, 384 pixels give 48 bytes. Header types 1
        // to 5 use this value, while 101 and 102 use the width in pixels.
        int printWidth = width % 8 == 0 ? width / 8 : width / 8 + 1;
        // The payload is compressed before any header is built, because types 2, 3, 4, 5, 101 and
        // 102 all embed its length.
        byte[] printData = NativeManage.code(compress, data);
        byte[] command = null;
        if (type2 == 1) {
            // Width and height are written low byte first. For example, 48 bytes by 300 rows gives
            // 48, 0, 44, 1.
            command = new byte[]{29, 118, 48, 0, (byte) (printWidth % 256),
                    (byte) (printWidth / 256), (byte) (height % 256), (byte) (height / 256)};
        } else if (type2 == 2) {
            // Width and height are written high byte first, followed by the payload length as four
            // big-endian bytes.
            command = new byte[]{0x1f, 0x10,
                    (byte) (printWidth / 256), (byte) (printWidth % 256),
                    (byte) (height / 256), (byte) (height % 256),
                    (byte) ((printData.length >> 24) & 0xff),
                    (byte) ((printData.length >> 16) & 0xff),
                    (byte) ((printData.length >> 8) & 0xff),
                    (byte) (printData.length & 0xff),};
        } else if (type2 == 3) {
            command = new byte[]{
                    (byte) ((printData.length >> 24) & 0xff),
                    (byte) ((printData.length >> 16) & 0xff),
                    (byte) ((printData.length >> 8) & 0xff),
                    (byte) (printData.length & 0xff),};
        } else if (type2 == 4) {
            // A text header carrying the byte width, the height, mode 3 and the payload length,
            // ending with a comma so that the payload follows directly.
            command = ("BITMAP 0,0," + printWidth + "," + height + ",3," +
                    printData.length + ",").getBytes();
        } else if (type2 == 5) {
            // This type adds two list entries ahead of the payload: the text header, then the
            // four-byte length.
            command = ("ZG " + printWidth + " " + height + " 0 0 ").getBytes();
            array.add(command);
            command = new byte[]{
                    (byte) ((printData.length >> 24) & 0xff),
                    (byte) ((printData.length >> 16) & 0xff),
                    (byte) ((printData.length >> 8) & 0xff),
                    (byte) (printData.length & 0xff),};
        } else if (type2 == 101) {
            // Here the width is in pixels, rounded up to a multiple of 4 (30 becomes 32), and is
            // written big-endian together with the height.
            if (width % 4 > 0) {
                width = width + (4 - (width % 4));
            }
            command = new byte[]{0x1F, (byte) 0xFF, 0x01, (byte) (width / 256),
                    (byte) (width % 256), (byte) (height / 256),
                    (byte) (height % 256),
                    (byte) ((printData.length >> 24) & 0xff),
                    (byte) ((printData.length >> 16) & 0xff),
                    (byte) ((printData.length >> 8) & 0xff),
                    (byte) (printData.length & 0xff)};
        } else if (type2 == 102) {
            // Width and height are in pixels and written low byte first, while the payload length
            // that follows is big-endian.
            command = new byte[]{
                    0x1D, 0x76, 0x32, 0x00,
                    (byte) (width % 256),
                    (byte) (width / 256),
                    (byte) (height % 256),
                    (byte) (height / 256),
                    (byte) ((printData.length >> 24) & 0xff),
                    (byte) ((printData.length >> 16) & 0xff),
                    (byte) ((printData.length >> 8) & 0xff),
                    (byte) (printData.length & 0xff)};
        }
        // When type2 matches no branch, command is still null and that null is added ahead of the
        // payload.
        array.add(command);
        array.add(printData);
        call.onCallback(device, type2 == 101 ? 2 : 1,
                array);
    }

    public byte[] getData(Command command) {
        if (command == null) return null;
        return getData(command.type, command.value);
    }

    /**
     * Maps a command type to the bytes that request or set it. Null is returned for an empty or
     * unknown type and for any exception, such as obj not being of the class a branch casts it to.
     */
    public byte[] getData(String type, Object obj) {
        if (ProtocolUtils.ByteUtils.isEmpty(type)) return null;
        try {
            switch (type) {
                /**
                 * 基础指令
                 */
                case "OPEN":
                    return ProtocolUtils.HexUtils.decodeBytes("b421e2b7b607365bb068777bb4ea5795ec6781a56fae9df4");
//关闭
                case "CLOSE":
                    return ProtocolUtils.HexUtils.decodeBytes("6cf42f69de3383f7b068777bb4ea5795ec6781a56fae9df4");
// 设置打印状态为可打印
                case "ENABLE":
                    // The builder's selectStringCommand receives a settings key and several hex
                    // candidates, some of them null, and returns the bytes for the current model.
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("enablePrint",
                            "7db3294ecb13447e", null, null, new String[]{
                                    "6fc9ebf1e4c2747a"
                                    , "129ef4cc2cda1c46",
                                    "f837a02ebbba6039",
                                    "5540c43f316b174b",
                                    "22002ecfb7077b75",
                                    "f2ee7fc74caa81a3",
                                    "be47543fae9448a7",
                                    "67a82602d7514875",
                                    "2767c69227c1b447",
                                    "d8c0c58fe11f1ef5"
                            });
// 设置打印状态为不可打印
                case "DISENABLE":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("disenablePrint",
                            "0e70ed6a24caa05c", null, null, new String[]{
                                    "a60f38116d1711bc"
                            });
                case "ENABLE_RB":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("enablePrint_RB",
                            null, null, null, new String[]{
                                    "2be28d1e0d62c54b"
                                    , "c7b63464c9084944"
                            });
// 设置打印状态为不可打印
                case "DISENABLE_RB":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("disenablePrint_RB",
                            null, null, null, new String[]{
                                    "e5b2d8c6bf9ee5ca"
                                    , "e5b2d8c6bf9ee5ca"
                            });
//设置打印机进行自检打印
                case "SELFTEST":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("SELFTEST",
                            "3dc8439a3501123c", null, "6a943bf4dc34f848ca1b1265419ff1b9", new String[]{
                                    "6a943bf4dc34f848ca1b1265419ff1b9"
                                    , "643e5639f28aae7aca1b1265419ff1b9",
                                    "6ebfd22d52a2e959"
                            });
//唤醒设备
                case "WAKEUP":
                    return ProtocolUtils.HexUtils.decodeBytes("acf61295583dd9afcf13e0037fe6c0f4");
// 回纸
                case "BACKOFF":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("backoffPaper",
                            "1643725d77162177", null, null, new String[]{
                                    "500f3756c0a579f9"
                            });
// 前进纸
                case "FORWARD":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("forwardPaper",
                            "9dc46cff4066a141", "9dc46cff4066a141", null, new String[]{
                                    "ff503ddef015bafe"
                            });
// 打印N行空白行
                case "LINE_DOTS":
                    // obj must be an Integer, and only its low 8 bits reach the device, so 300 is
                    // sent as 44.
                    return ((printer.command.TsplCommandBuilder) commandApi).selectByteCommand("printLinedots",
                            new byte[]{0x1B, 0x4A, (byte) ((int) obj)},
                            new byte[]{0x1B, 0x4A, (byte) ((int) obj)},
                            null, new byte[][]{
                                    new byte[]{0x1f, 0x11, (byte) 0x00, (byte) ((int) obj)},
                            });
                case "SET_DENSITY":
                    return commandApi.buildDensityCommand((int) obj);

                case "SET_DENSITY_X":
                    return commandApi.buildDensityCommandAlt((int) obj);
//调速
                case "SET_SPEED":
                    return commandApi.buildSpeedCommand((float) obj);

//设置关机时间
                case "SET_SHUT_TIME":
                    // This local variable shadows the time field. The value is split into a high
                    // and a low byte, so 300 is sent as 1, 44, the same layout that data2Str
                    // decodes for SHUT_TIME.
                    int time = (int) obj;
                    int high = time / 256;
                    int low = time % 256;
                    return new byte[]{0x10, (byte) 0xFF, 0x12, (byte) high, (byte) low};
//设置纸张类型
                case "SET_PAPER_TYPE":
                    return commandApi.buildGapCommand((int) obj);

//设置纸张类型2
                case "SET_PAPER_TYPE_X":
                    return commandApi.buildFeedCommand((int) obj);
                case "COUTINUE_FLAG":
                    return ProtocolUtils.HexUtils.decodeBytes("c88b5606a39883f7");
                case "PAPER_TYPE":
                    return ProtocolUtils.HexUtils.decodeBytes("c10685b4943c7477");
                case "NAME":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("deviceName",
                            "2e9824425d0e23fb", "2e9824425d0e23fb",
                            "0c99275bde2f19f5", new String[]{"e0122a567d95444c9c78c4149f689810",
                                    "1d8da097419855a9", "4af489fae59b5b0e5a3265ff37ae267e", null});
                case "BT_NAME":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("btName",
                            "fed9215c85299a6f", "e85fc51fc069b06f", "e85fc51fc069b06f", null);
//读取SN 序列号
                case "SN":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("SN",
                            "259d7c5c3cf3d92b", "259d7c5c3cf3d92b",
                            "b144d9855ac75eeaeac08aa0709a16eb67aa5e742d2921ce", new String[]{
                                    "996df83a89a2c8b46b2302faf2ab3737",
                                    "ed41b58a5575b5fc6b2302faf2ab3737",
                                    "1a0d928faca2c33a"
                            });
// 获取固件版本
                case "VERSION":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("version",
                            "45845f239e31750e", "45845f239e31750e",
                            "ea02085763068638ee087c3e4edcae74", new String[]{
                                    "aed23acec86df32431541d72beb2de16", "3e64cd2d7c64e26a31541d72beb2de16"
                            });
// 获取蓝牙版本
                case "BT_VERSION":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("btVersion",
                            "faff1c87405b9c14", "faff1c87405b9c14",
                            "e152fa11c8b41c55", null);
// 是否已经合盖
                case "LID":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("LID",
                            "05577326f06f8daa", "05577326f06f8daa",
                            null, new String[]{
                                    "da1156601fba848167aa5e742d2921ce", "9cf2b2aeb7cd2def4a079c001caacbb7"
                            });
                case "PAPER":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("PAPER_STATUS",
                            null, null,
                            null, new String[]{
                                    "5cd57e2da48d3ba2f8893ace89580ba9",
                                    "ea9714df3cf23aaac22fa154db9691a0"
                            });
//获取蓝牙 MAC 地址
                case "BT_MAC":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("btMAC",
                            "2eb8343c3c05d8bc", "2036504318a52984", "2036504318a52984", null);
//获取 WIFI MAC 地址
                case "WIFI_MAC":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("wifiMAC",
                            null, null, null, new String[]{
                                    "2c7e5dae915a2ce18b504b14178a0dbc", "d1bfbf8f3af1bf7c8b504b14178a0dbc"
                            });
                case "WIFI_IP":
                    return ProtocolUtils.HexUtils.decodeBytes("d1bfbf8f3af1bf7c8f812ca9f76b1652f8893ace89580ba9");
                case "WIFI_SSID":
                    return ProtocolUtils.HexUtils.decodeBytes("d1bfbf8f3af1bf7c8dd5577a1292085867aa5e742d2921ce");
// 读取打印浓度
                case "DENSITY":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("DENSITY",
                            "65f76544092755b2", "65f76544092755b2",
                            "0f035b5f65c0b1d2", new String[]{"59854e3c839518f698761cc0c28b81ba"});
// 读取打印速度
                case "SPEED":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("SPEED",
                            null, null, "a58f4f42c290120a", new String[]{"8bb705e8ab941e587ede3d6a0d7d8b1d"});
//获取电池电量
                case "BATTERVOL":
                    return ProtocolUtils.HexUtils.decodeBytes("fc743217d6d62197");
// 获取关机时间
                case "SHUT_TIME":
                    return ProtocolUtils.HexUtils.decodeBytes("69338ca46cfc4e4e");
//查询打印机当前的工作状态
                case "STATUS":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("status",
                            "166607551984956d", "166607551984956d",
                            "da145fcf82030dfe", new String[]{"bc36456bd4da22d8", null});
                case "MILEAGE":
                    return ProtocolUtils.HexUtils.decodeBytes("c56a32aba6a60ff9");

//设置打印尺寸
                case "SET_PAPER_SIZE":
                    return commandApi.buildPageCommand((int[]) obj);

//读取打印机信息
                case "INFO":
                    return ProtocolUtils.HexUtils.decodeBytes("e1ebf240526ffb96");
                case "RFID":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("RFID",
                            "1b79c9c1771c4da4", "1b79c9c1771c4da4", null, new String[]{"d8c0c58fe11f1ef5"});
                case "RFID_ENCRY":
                    return ProtocolUtils.HexUtils.decodeBytes("89b7c103232c2d49db47a2ca62bef323");
                case "RFID_UID":
                    return ProtocolUtils.HexUtils.decodeBytes("38076d27a9544a84");
                case "CALIBRATION":
                    return ProtocolUtils.HexUtils.decodeBytes("08892ecab650f15b");
                case "DPI":
                    return ProtocolUtils.HexUtils.decodeBytes("d97a859ff8db9a21");
                case "HARDWARE_VERSION":
                    return ProtocolUtils.HexUtils.decodeBytes("dd1121705be9bfa4");
                case "FACTORY_RESET":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("FACTORY_RESET",
                            null, null, "d4342b5c61ff4a78515a1c3798fd1e46",
                            new String[]{"89609dee07ea8211"});
                case "LEARN_LABEL":
                    return ProtocolUtils.HexUtils.decodeBytes("90a5f6bbb749921d");
                case "FIXED POINT":
                    return ((printer.command.TsplCommandBuilder) commandApi).selectStringCommand("fixedPoint",
                            "69a41e27bc883f73", "b7f18a6607918460e4b498c026d9b44c67aa5e742d2921ce",
                            "017b8697d3fc38ea88d770bb1905de30", new String[]{"31814260f83b87d7f5ed60040be6f0e2bd3646751286cd0f",
                                    "805016faf50fd69b"});
                case "CLS":
                    return ProtocolUtils.HexUtils.decodeBytes("0f81779aea3b1e5e");
                case "PAGE_NUM":
                    // Sends "PRINT 1,n" between CRLF pairs, where n is the Integer in obj.
                    return ((printer.command.TsplCommandBuilder) commandApi).selectByteCommand("PrintPage",
                            null, null, ("\r\nPRINT 1," + (int) obj + "\r\n").getBytes(), null);
                case "UPDATE_OTA_PRINT_TSPL":
                case "UPDATE_OTA_PRINT_2":
                case "UPDATE_OTA_PRINT_1_AT32":
                case "UPDATE_OTA_PRINT_1_YC3121":
                case "UPDATE_OTA_PRINT_MS100":
                case "UPDATE_OTA_PRINT_PC20":
                    // Firmware update payloads are passed through unchanged and must already be a
                    // byte array.
                    return obj == null ? null : (byte[]) obj;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public PrintImgHelper getHelper() {
        // Returns null when no helper has been set. Otherwise the stored session is cast to
        // PrintImgHelper.
        if (helper == null) {
            return null;
        }
        return (PrintImgHelper) helper;
    }

    public void init() {
        initHandler(What_CONNECT);
    }

    /**
     * Creates the thread and handler only on first use. Every call then drops any queued messages
     * and posts what, so the loop restarts from that step.
     */
    public void initHandler(int what) {
        if (mHandler == null) {
            if (SOCKET == null) {
                // The thread name comes from a hex string decoded once and kept in SOCKET.
                SOCKET = ProtocolUtils.HexUtils.decodeString("9a4e22316fae6ebb");
            }
            if (thread == null) {
                thread = new HandlerThread(SOCKET);
                thread.start();
            }
            // CommandHandler runs on the background thread's looper, so every step it triggers
            // runs off the main thread, one message at a time.
            mHandler = new CommandHandler(this, thread.getLooper());
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(what);
    }

    public void initMessage(Message message) {
    }

    /**
     * msg.obj holds the list of commands still waiting for replies, or null for an idle poll. arg1
     * and arg2 carry the start time split at 10,000. For example, 1700000012345 travels as
     * 170000001 and 2345 and is rebuilt as arg1 * 10000 + arg2, so the timeout counts from the
     * original send.
     */
    public void read(Message msg) {
        if (!isConnect()) {
            disconnect_SDK("read() SDK查询连接状态异常， 主动调用disconnect_SDK()");
            return;
        }
        byte[] reply = read();
        Object obj = msg.obj;
        // An idle poll carries no command list. Any bytes go to systemData, and control goes back
        // to writing.
        if (obj == null) {
            if (reply != null && reply.length > 0) {
                systemData(reply);
            }
            sendWhat(What_WRITE);
            return;
        }
        List<CommandInfo> commands = (List<CommandInfo>) obj;
        if (reply == null || reply.length == 0) {
            // With no reply yet, the wait continues with the original start time, so repeated
            // empty reads still end in a timeout.
            requery(commands, msg.arg1 * 10_000L + msg.arg2);
            return;
        }
        //一些比较容易混淆的指令，只能在这里做屏蔽
        String backType = commandApi != null ? printer.command.PrinterCommandBase.parseStatus(reply) : "OTHER";
        if (backType.equals("SYSTEM")) {
            systemData(reply);//回调一些系统数据
            // Unsolicited system data does not answer the pending command. The wait restarts with
            // the current time.
            requery(commands, System.currentTimeMillis());
            return;
        } else if (commands.get(0).type.equals("PRINT_IMG") && !backType.equals("ERROR")) {
            // 判断返回数据是否为打印结束的返回码（0xAA、0xFE 开头的两字节或 OK）
            boolean missingEndCode = false;
            // For an image job, a reply counts as the end of printing when it is a single 0xAA
            // (-86), a 3-byte reply with 0xAA first or last, a 2-byte reply starting with 0xFE
            // (-2), or any reply containing the bytes "OK" (79, 75). Any other reply is passed to
            // systemData and the wait continues from the original start time.
            if (reply.length == 1) {
                if (reply[0] != -86)
                    missingEndCode = true;
            } else if (reply.length == 3) {
                if (!(reply[0] == -86 || reply[2] == -86))
                    missingEndCode = true;
            } else if (reply.length == 2 && reply[0] == -2) {

            } else {
                for (int i = 0; i < reply.length - 1; i++) {
                    missingEndCode = true;
                    if ((reply[i] == 79 && reply[i + 1] == 75)) { //包含OK返回码
                        missingEndCode = false;
                        break;
                    }
                }
            }
            if (missingEndCode) {
                systemData(reply);//回调一些系统数据
                requery(commands, msg.arg1 * 10_000L + msg.arg2);
                return;
            }
        }

        // The reply is attached to the command at the head of the list, and that command is
        // removed from the shared list before its result is reported.
        CommandInfo command = commands.remove(0);
        command.content = reply;
        if (backType.equals("ERROR")) {
            readError(command);
        } else {
            readOK(command);
        }
        // When no command is left waiting, the loop goes back to writing. Otherwise the next
        // command waits with a fresh start time.
        if (commands.size() == 0) {
            sendWhat(What_WRITE);
            return;
        }
        requery(commands, System.currentTimeMillis());
    }


    /**
     * Clears pending messages, so this scheduled read becomes the only step in the loop. The
     * timeout comes from the head command's callback, from PrinterConstantPool.PTINT_TIME_OUT when
     * there is no callback, or stays at 3000 ms if timeOut throws.
     */
    public void requery(List<CommandInfo> commands, long time) {
        mHandler.removeCallbacksAndMessages(null);
        CommandInfo info = commands.get(0);
        int timeout = 3000;
        try {
            timeout = info.callback == null ? PrinterConstantPool.PTINT_TIME_OUT : info.callback.timeOut();
        } catch (Exception e) {
        }
        if (System.currentTimeMillis() - time < timeout) { //没有超时
            // For image commands, PrintImgTask is started on its own thread each time this path
            // runs, while this loop keeps polling for the end code.
            if (info.type.equals("PRINT_IMG")) {//打印图片时另起线程处理
                new Thread(new PrintImgTask(this, commands)).start();
            }
            Message msg = mHandler.obtainMessage();
            msg.obj = commands;
            // The start time is split so that it fits in the two int arguments; read(Message)
            // joins them again.
            msg.arg1 = (int) (time / 10_000);
            msg.arg2 = (int) (time % 10_000);
            msg.what = What_READ;
            mHandler.sendMessageDelayed(msg, speed);
        } else {
            //超时
            readTimeOut(info);
            // After a timeout, readTimeOut reports the head command, and the loop returns to
            // writing with the rest of the queue.
            sendWhat(What_WRITE);
        }
    }


    /**
     * A write step. It writes at most one command, and only when no unread reply is waiting.
     */
    public void sendTask(Message msg) {
        if (!isConnect()) {
            disconnect_SDK("sendTask() SDK查询连接状态异常， 主动调用disconnect_SDK()");
            return;
        }
        // With nothing queued, the loop switches to an idle read poll, which returns to writing
        // afterwards.
        if (commandInfos.isEmpty()) {
            sendWhat(What_READ);
            return;
        }
        // A waiting reply is read before anything is written, so it is not taken as the answer to
        // the next command. The write is retried after 150 ms, and the command stays queued.
        byte[] reply = read();
        if (reply != null && reply.length > 0) {
            systemData(reply);//回调一些系统数据
            mHandler.sendEmptyMessageDelayed(What_WRITE, 150);
            return;
        }
        CommandInfo command = commandInfos.remove(0);
        boolean result = write(command);
        if (!result) {
            //写入异常
            disconnect_SDK("sendTask() SDK写入数据异常， 主动调用disconnect_SDK()");
            return;
        }
        // A command with neither hasCall nor a callback waits for no reply; the loop moves
        // straight to a read poll.
        if (!command.hasCall && command.callback == null) {
            sendWhat(What_READ);
            return;
        }
        // A new one-element list is used because read(Message) removes the completed command from
        // the list it is given.
        List<CommandInfo> infos = new ArrayList<>();
        infos.add(command);
        requery(infos, System.currentTimeMillis());
    }

    /**
     * Clearing all messages first leaves only this step scheduled. A write runs after 10 ms and
     * any other step after speed ms.
     */
    public void sendWhat(int what) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(what, what == What_WRITE ? 10 : speed);
    }

    /**
     * 释放所有的资源
     */
    public void release() {
        // Disconnects first, which clears the queue and pending messages while mHandler is still
        // set, and then drops the references.
        disconnect_SDK("release()，SDK主动调用disconnect_SDK()");
        commandApi = null;
        taskCallback = null;
        // With mHandler set to null, the next initHandler call builds a new handler on the
        // existing thread.
        mHandler = null;
        deviceItem = null;
        listener = null;
        helper = null;
        clearTask();
    }
}
