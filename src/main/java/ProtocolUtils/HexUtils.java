/*
 * Decodes text of two hex digits per byte, such as "0AFF" to {10, -1}, either to bytes or to a
 * string of one char per byte.
 */
package ProtocolUtils;

import java.nio.charset.StandardCharsets;

/**
 * Turns hex text into its bytes, and no more.
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static byte[] decodeBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd final digit is dropped by the halving; a pair that is not hex makes parseInt
        // throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String decodeString(String hex) {
        byte[] bytes = decodeBytes(hex);
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
