/*
 * Static helpers for byte data: emptiness tests, hex rendering, UTF-8 decoding and joining. Every
 * joining method ends in concatAll, which copies the non-null parts in order into one new array;
 * the others only adapt their argument to that form.
 */
package ProtocolUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Byte and string helpers of the printer SDK.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        // Unlike isEmpty, a string of only whitespace such as "  " also counts as empty here.
        return s == null || s.trim().isEmpty();
    }

    /** Each byte as two upper-case hex digits after prefix, joined by separator. */
    public static String bytesToHex(byte[] data, String prefix, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // The mask turns each byte into 0 to 255; with prefix "0x" and separator " ", the
            // bytes {10, -1} give "0x0A 0xFF".
            builder.append(prefix).append(String.format("%02X", data[i] & 0xff));
        }
        return builder.toString();
    }

    public static String bytesToString(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] concat(byte[]... parts) {
        return concatAll(parts);
    }

    public static byte[] concatAll(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped, so concat(a, null, b) equals concat(a, b); no parts at all
            // gives an empty array.
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    public static byte[] listToBytes(List<byte[]> parts) {
        return concatAll(parts.toArray(new byte[0][]));
    }

    public static byte[] join(List<byte[]> parts) {
        return listToBytes(parts);
    }
}
