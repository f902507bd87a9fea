package ProtocolUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The name-based UUID of a service name.
 */
public final class UuidUtils {

    private UuidUtils() {
    }

    public static String getUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
