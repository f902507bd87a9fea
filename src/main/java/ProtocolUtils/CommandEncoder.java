package ProtocolUtils;

/**
 * Turns a command's hex text into the bytes that are sent.
 */
public final class CommandEncoder {

    private CommandEncoder() {
    }

    public static byte[] encode(String hex) {
        return HexUtils.decodeBytes(hex);
    }
}
