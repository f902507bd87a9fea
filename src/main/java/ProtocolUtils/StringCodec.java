package ProtocolUtils;

/**
 * Turns stored hex text into a string of its bytes, and no more.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(String hex) {
        return HexUtils.decodeString(hex);
    }
}
