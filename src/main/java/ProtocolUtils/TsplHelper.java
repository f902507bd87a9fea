package ProtocolUtils;

import java.nio.charset.StandardCharsets;

/**
 * Turns a TSPL text command into its bytes.
 */
public final class TsplHelper {

    private TsplHelper() {
    }

    public static byte[] encode(String command) {
        return command.getBytes(StandardCharsets.US_ASCII);
    }
}
