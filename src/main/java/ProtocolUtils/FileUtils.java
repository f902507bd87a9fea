package ProtocolUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a file's bytes; null when it can't be read.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static byte[] toBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
