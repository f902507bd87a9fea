/*
 * Classifies a raw printer reply as "ERROR", "SYSTEM" or "OTHER" from its length and fixed byte
 * positions, and declares the setting-command builders that concrete printer classes implement.
 */
package printer.command;

public abstract class PrinterCommandBase {

    public static String parseStatus(byte[] printerData) {
        // Null or empty input counts as SYSTEM.
        if (printerData == null || printerData.length == 0) return "SYSTEM";

        // 1) fixed 2 bytes
        if (printerData.length == 2) {
            if (printerData[0] == 'E' && printerData[1] == 'R') return "ERROR";
            if (printerData[0] == (byte) 0xFF) return "SYSTEM";
            return "OTHER";
        }

        // 2) fixed 4 bytes
        if (printerData.length == 4) {
            // Example: {'E','R',0x0D,0x0A} gives ERROR, while any other four bytes give OTHER.
            if (printerData[0] == 'E'
                    && printerData[1] == 'R'
                    && printerData[2] == 0x0D
                    && printerData[3] == 0x0A) {
                return "ERROR";
            }
            return "OTHER";
        }

        // 3) fixed 5 bytes
        if (printerData.length == 5) {
            if (printerData[0] == 0x1B && printerData[1] == 0x1F && printerData[2] == (byte) 0xFE) {
                return "SYSTEM";
            }
            return "OTHER";
        }

        // 4) fixed 9 bytes
        if (printerData.length == 9) {
            if (printerData[0] == (byte) 0xFA && printerData[1] == 0x01) {
                return "SYSTEM";
            }
            return "OTHER";
        }

        // 5) variable pattern
        if (printerData.length > 2
                && printerData[0] == 0x1B && printerData[1] == 0x1E && printerData[2] == 0x01) {
            // Reached only for lengths 3, 6 to 8, or 10 and more, since each fixed length already
            // returned; a five-byte reply starting with these bytes is therefore OTHER.
            return "SYSTEM";
        }

        // At least four bytes are needed, and lengths 4, 5 and 9 have already returned, so this
        // end-marker check applies to lengths 6 to 8 and 10 or more.
        if (printerData.length > 3
                && printerData[0] == 0x1A && printerData[1] == 0x02
                && printerData[printerData.length - 2] == 0x41
                && printerData[printerData.length - 1] == (byte) 0xA1) {
            return "SYSTEM";
        }

        return "OTHER";
    }

    /**
     * Each builder turns one setting value into the bytes of a printer command.
     */
    public abstract byte[] buildPageCommand(int[] sizeMm);

    public abstract byte[] buildDensityCommandAlt(int level);

    public abstract byte[] buildGapCommand(int gapDistance);

    public abstract byte[] buildFeedCommand(int length);

    public abstract byte[] buildDensityCommand(int level);

    public abstract byte[] buildSpeedCommand(float mmPerSecond);
}
