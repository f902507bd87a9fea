// Stand-in for the label printer, a device that can't be had here. It reads what the SDK writes on
// one stream and answers on the other as the printer does, keyed on the command bytes it receives
// (the SDK's hex command strings turned into bytes): status, battery, name, version and the other
// queries, "OK" to a setting, and "OK" (label paper) or 0xAA (continuous paper) once a print job
// has arrived, unless a fault such as out of paper 0xFF 0x01 is set to answer instead.
package printer.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ProtocolUtils.HexUtils;

public final class LabelPrinterStandIn extends Thread {
    private static final byte[] STATUS = HexUtils.decodeBytes("166607551984956d");
    private static final byte[] BATTERY = HexUtils.decodeBytes("fc743217d6d62197");
    private static final byte[] NAME = HexUtils.decodeBytes("2e9824425d0e23fb");
    private static final byte[] BT_NAME = HexUtils.decodeBytes("fed9215c85299a6f");
    private static final byte[] VERSION = HexUtils.decodeBytes("45845f239e31750e");
    private static final byte[] DENSITY = HexUtils.decodeBytes("65f76544092755b2");
    private static final byte[] SHUT_TIME = HexUtils.decodeBytes("69338ca46cfc4e4e");
    private static final byte[] BT_MAC = HexUtils.decodeBytes("2eb8343c3c05d8bc");
    private static final byte[] SERIAL = HexUtils.decodeBytes("259d7c5c3cf3d92b");
    private static final byte[] PAPER_TYPE = HexUtils.decodeBytes("c10685b4943c7477");
    private static final byte[] SELFTEST = HexUtils.decodeBytes("3dc8439a3501123c");
    private static final byte[] ENABLE = HexUtils.decodeBytes("7db3294ecb13447e");
    private static final byte[] DISENABLE = HexUtils.decodeBytes("0e70ed6a24caa05c");
    private static final byte[] SET_SHUT_TIME = {0x10, (byte) 0xFF, 0x12};
    private static final byte[] SET_PAPER_TYPE = {31, -128, 1};
    private static final byte[] FIRMWARE_PACKET = {27, 16};
    private static final byte[] OK = "OK".getBytes(StandardCharsets.US_ASCII);

    private final InputStream fromSdk;
    private final OutputStream toSdk;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean running = true;

    public final String name;
    public volatile int status;
    public volatile int battery = 80;
    public volatile int density = 8;
    public volatile int shutTime = 30;
    public volatile boolean continuousPaper;
    /** Answers the next print job instead of OK or 0xAA, then clears. */
    public volatile byte[] fault;
    public volatile int printed;
    public volatile int selfTests;
    public volatile int firmwarePackets;
    /** Every message it has taken, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    public LabelPrinterStandIn(String name, InputStream fromSdk, OutputStream toSdk) {
        super("label printer stand-in");
        this.name = name;
        this.fromSdk = fromSdk;
        this.toSdk = toSdk;
        setDaemon(true);
    }

    public void close() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        int idle = 0;
        byte[] buffer = new byte[8192];
        try {
            while (running) {
                int available = fromSdk.available();
                if (available > 0) {
                    int n = fromSdk.read(buffer, 0, Math.min(available, buffer.length));
                    pending.write(buffer, 0, n);
                    idle = 0;
                    take(pending.toByteArray());
                } else {
                    Thread.sleep(5);
                    // A message left unknown after a quiet spell is dropped.
                    if ((idle += 5) > 300 && pending.size() > 0) {
                        received.add(pending.toByteArray());
                        pending.reset();
                    }
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void take(byte[] message) throws IOException {
        byte[] answer;
        if (startsWith(message, ENABLE)) {
            if (!endsWith(message, DISENABLE) || message.length < ENABLE.length + DISENABLE.length) {
                return;
            }
            answer = fault != null ? fault : continuousPaper ? new byte[]{(byte) 0xAA} : OK;
            fault = null;
            if (answer == OK || answer[0] == (byte) 0xAA) {
                printed++;
            }
        } else if (startsWith(message, FIRMWARE_PACKET)) {
            if (message.length < 4 || message.length < ((message[2] & 0xff) << 8 | (message[3] & 0xff)) + 7) {
                return;
            }
            firmwarePackets++;
            answer = message[6] == 4 ? OK : null;
        } else if (startsWith(message, SET_SHUT_TIME)) {
            if (message.length < 5) {
                return;
            }
            shutTime = (message[3] & 0xff) << 8 | (message[4] & 0xff);
            answer = OK;
        } else if (startsWith(message, SET_PAPER_TYPE)) {
            if (message.length < 4) {
                return;
            }
            continuousPaper = message[3] == 16;
            answer = OK;
        } else if (Arrays.equals(message, STATUS)) {
            answer = new byte[]{(byte) status};
        } else if (Arrays.equals(message, BATTERY)) {
            answer = new byte[]{0, (byte) battery};
        } else if (Arrays.equals(message, NAME) || Arrays.equals(message, BT_NAME)) {
            answer = name.getBytes(StandardCharsets.UTF_8);
        } else if (Arrays.equals(message, VERSION)) {
            answer = "V1.0.3".getBytes(StandardCharsets.US_ASCII);
        } else if (Arrays.equals(message, DENSITY)) {
            answer = new byte[]{(byte) density};
        } else if (Arrays.equals(message, SHUT_TIME)) {
            answer = new byte[]{(byte) (shutTime >> 8), (byte) shutTime};
        } else if (Arrays.equals(message, BT_MAC)) {
            answer = new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
        } else if (Arrays.equals(message, SERIAL)) {
            answer = "SN20261217".getBytes(StandardCharsets.US_ASCII);
        } else if (Arrays.equals(message, PAPER_TYPE)) {
            answer = new byte[]{(byte) (continuousPaper ? 1 : 0)};
        } else if (Arrays.equals(message, SELFTEST)) {
            selfTests++;
            answer = null;
        } else {
            return;
        }
        received.add(message);
        pending.reset();
        if (answer != null) {
            toSdk.write(answer);
            toSdk.flush();
        }
    }

    private static boolean startsWith(byte[] data, byte[] head) {
        return data.length >= head.length && Arrays.equals(Arrays.copyOf(data, head.length), head);
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        return data.length >= tail.length && Arrays.equals(Arrays.copyOfRange(data, data.length - tail.length, data.length), tail);
    }
}
