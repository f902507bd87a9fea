package printsdk;

import ProtocolUtils.HexUtils;

/**
 * Turns hex text into a string of its bytes, and no more; the key is not applied.
 */
public final class TextDecoder {

    private TextDecoder() {
    }

    public static String decode(String text, String key) {
        return HexUtils.decodeString(text);
    }
}
