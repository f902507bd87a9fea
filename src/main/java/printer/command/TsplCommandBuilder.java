/*
 * Parses a compact settings string into a map of named values and uses it to choose the bytes for
 * page, gap, feed, density and speed commands. Most builders prepare several encodings, such as a
 * text line, raw control bytes, or a list indexed by a stored digit. selectByteCommand picks one:
 * a digit stored under the setting's name indexes the list, otherwise printMode may choose an
 * alternative, otherwise a default is returned. Gap and feed branch instead on the stored
 * "setPaperType" value. In this class the map is filled only in the constructor and only read
 * afterwards.
 */
package printer.command;

import ProtocolUtils.ByteUtils;
import ProtocolUtils.CommandEncoder;

import java.util.HashMap;

public final class TsplCommandBuilder extends PrinterCommandExtBase {

    /**
     * Raw map from setting name to a short string value, filled by the constructor's letter table
     * and prefix fields.
     */
    public final HashMap settings;
    /**
     * Set only in the constructor here; read by the gap builder and both select helpers to choose
     * between key2 and key3.
     */
    public String printMode;

    public TsplCommandBuilder(String settingsString) {
        this.settings = new HashMap();
        this.printMode = "";

        // Null or one-character input leaves the map empty and printMode as "".
        if (settingsString == null || settingsString.length() < 2) return;

        if (settingsString.startsWith("")) {
            String labelType = settingsString.substring(2, 3);
            switch (labelType) {
                case "1":
                    this.printMode = "";
                    break;
                case "2":
                    this.printMode = "";
                    break;
                case "3":
                    this.printMode = "";
                    break;
            }
            settingsString = settingsString.substring(3);
        }

        // FactoryReset
        if (settingsString.startsWith("AA")) {
            // Stores the character after the two-character marker and drops all three characters,
            // so the letter scan below starts past this field.
            this.settings.put("FACTORY_RESET", settingsString.substring(2, 3));
            settingsString = settingsString.substring(3);
        }

        // LearnLabel
        if (settingsString.startsWith("")) {
            this.settings.put("learnLabel", settingsString.substring(2, 3));
            settingsString = settingsString.substring(3);
        }

        // EnablePRINT
        if (settingsString.startsWith("")) {
            this.settings.put("enablePrint_RB", settingsString.substring(2, 3));
            settingsString = settingsString.substring(3);
        }

        // DisenablePRINT
        if (settingsString.startsWith("")) {
            this.settings.put("disenablePrint_RB", settingsString.substring(2, 3));
            settingsString = settingsString.substring(3);
        }

        // The scan reads pairs, a key letter at i and its value at i+1, and i then advances by
        // two. For example "I5K3xx" stores "DENSITY"="5" and "SPEED"="3"; then i=4 fails i < 4, so
        // the last two characters are never read as a pair. Letters missing from the table are
        // stored under themselves.
        int i = 0;
        while (i < settingsString.length() - 2) {
            try {
                String keyChar = settingsString.substring(i, i + 1);

                if (!"".equals(keyChar)) {
                    switch (keyChar) {
                        case "A":
                            keyChar = "enablePrint";
                            break;
                        case "B":
                            keyChar = "disenablePrint";
                            break;
                        case "C":
                            keyChar = "fixedPoint";
                            break;
                        case "D":
                            keyChar = "backoffPaper";
                            break;
                        case "E":
                            keyChar = "forwardPaper";
                            break;
                        case "F":
                            keyChar = "printLinedots";
                            break;
                        case "G":
                            keyChar = "CreatePage";
                            break;
                        case "H":
                            keyChar = "setPaperType";
                            break;
                        case "I":
                            keyChar = "DENSITY";
                            break;
                        case "J":
                            keyChar = "setDensity";
                            break;
                        case "K":
                            keyChar = "SPEED";
                            break;
                        case "L":
                            keyChar = "setSpeed";
                            break;
                        case "M":
                            keyChar = "SELFTEST";
                            break;
                        case "N":
                            keyChar = "status";
                            break;
                        case "O":
                            keyChar = "btName";
                            break;
                        case "P":
                            keyChar = "deviceName";
                            break;
                        case "Q":
                            keyChar = "";
                            break;
                        case "R":
                            keyChar = "version";
                            break;
                        case "S":
                            keyChar = "btVersion";
                            break;
                        case "T":
                            keyChar = "btMAC";
                            break;
                        case "U":
                            keyChar = "PAPER_STATUS";
                            break;
                        case "V":
                            keyChar = "";
                            break;
                        case "W":
                            keyChar = "wifiMAC";
                            break;
                        case "X":
                            keyChar = "RFID";
                            break;
                        case "Y":
                            keyChar = "";
                            break;
                    }

                    // A later pair with the same letter overwrites the earlier value.
                    this.settings.put(keyChar, settingsString.substring(i + 1, i + 2));
                    i++;
                } else if ("".equals(settingsString.substring(i, i + 1))) {
                    this.settings.put("printType", settingsString.substring(i + 1, i + 2));
                    int nextIndex = i + 2;
                    i = nextIndex;

                    this.settings.put("compressType", settingsString.substring(nextIndex, i + 2));
                    i++;
                }
            } catch (Exception e) {
            }
            i++;
        }
    }

    /**
     * Builds a four-byte command with fixed first two bytes, type third, and a fourth byte from
     * value: 0 gives 32, 2 gives 48, 3 gives 64, and any other value, including 1 or a negative,
     * gives 16. Example: type 1 and value 2 give {31, -128, 1, 48}.
     */
    public static byte[] buildSettingCommand(byte type, int value) {
        byte[] command = new byte[]{31, -128, type, 0};
        int switchValue = value;
        byte kind;
        if (switchValue != 0) {
            kind = (byte) (switchValue != 2 ? (switchValue != 3 ? 16 : 64) : 48);
        } else {
            kind = 32;
        }
        command[3] = kind;
        return command;
    }

    @Override
    public final byte[] buildPageCommand(int[] ints) {
        StringBuilder commandBuilder = new StringBuilder();

        // Both dimensions are multiplied by 8 before formatting, so {40, 30} produces "240
        // 1\r\nPAGE-WIDTH 320\r\n"; ints needs at least two entries.
        commandBuilder.append(ints[1] * 8).append(" 1");
        commandBuilder.append("\r\n");
        commandBuilder.append("PAGE-WIDTH ").append(ints[0] * 8);
        commandBuilder.append("\r\n");
        byte[] commandData = commandBuilder.toString().getBytes();

        // The two numbers are joined with nothing between them, e.g. "SIZE 4030" for {40, 30}.
        String size = "SIZE " + ints[0] + "" + ints[1] + "";
        byte[] TSPL = size.getBytes();

        // Only index 0 exists, so a stored "CreatePage" of "0" picks this four-byte form, whose
        // last byte is ints[0] cast to a byte.
        byte[][] ESC_GS = {{31, -112, 1, (byte) ints[0]}};

        // Argument order matters: the default is null, commandData is the key2 alternative and the
        // SIZE text is the key3 alternative.
        return this.selectByteCommand("CreatePage", null, commandData, TSPL, ESC_GS);
    }

    @Override
    public final byte[] buildGapCommand(int gapType) {
        // setPaperType "1" gives a three-byte command ending in gapType, and "2" delegates to
        // buildSettingCommand with type 2; other or missing values fall through to the printMode
        // check.
        String paperType = (String) this.settings.get("setPaperType");
        if (!ByteUtils.isNullOrEmpty(paperType)) {
            if (paperType.equals("1")) {
                return new byte[]{28, 37, (byte) gapType};
            }

            if (paperType.equals("2")) {
                return buildSettingCommand((byte) 2, gapType);
            }
        }

        String color = this.printMode;
        switch (color.hashCode()) {
            case 68949:
                if (!color.equals("")) {
                    break;
                }
                break;
            case 2075030:
                if (!color.equals("")) {
                    break;
                }
                break;
            case 2584763:
                if (color.equals("")) {
                    // gapType 0 gives a 3.0 mm GAP line, 2 a BLINE line, and any other value a
                    // zero GAP line.
                    switch (gapType) {
                        case 0:
                            return "GAP 3.0 mm,0.0 mm\r\n".getBytes();
                        case 1:
                        default:
                            return "GAP 0 mm,0 mm\r\n".getBytes();
                        case 2:
                            return "BLINE 3.0 mm,0.0 mm\r\n".getBytes();
                    }
                }
        }

        // The fallback uses setting type 1, e.g. gapType 0 gives {31, -128, 1, 32}.
        return buildSettingCommand((byte) 1, gapType);
    }

    @Override
    public final byte[] buildFeedCommand(int feedParam) {
        // Reads the same setting as the gap builder with the outcomes swapped: "1" yields the GAP
        // or BLINE text chosen by feedParam, "2" the three-byte form, and "3" setting type 1.
        String paperType = (String) this.settings.get("setPaperType");
        if (!ByteUtils.isNullOrEmpty(paperType)) {
            if (paperType.equals("1")) {
                switch (feedParam) {
                    case 0:
                        return "GAP 3.0 mm,0.0 mm\r\n".getBytes();
                    case 1:
                    default:
                        return "GAP 0 mm,0 mm\r\n".getBytes();
                    case 2:
                        return "BLINE 3.0 mm,0.0 mm\r\n".getBytes();
                }
            }

            if (paperType.equals("2")) {
                return new byte[]{28, 37, (byte) feedParam};
            }

            if (paperType.equals("3")) {
                return buildSettingCommand((byte) 1, feedParam);
            }
        }

        // The default uses setting type 2, the reverse of the gap fallback; e.g. feedParam 3 gives
        // {31, -128, 2, 64}.
        return buildSettingCommand((byte) 2, feedParam);
    }

    // ==========================
    // Density/Speed Commands
    // ==========================

    @Override
    public final byte[] buildDensityCommand(int density) {
        // The level is cast to a byte, so values outside -128 to 127 wrap around.
        byte densityData = (byte) density;
        byte[] commandData = new byte[]{};

        String densityStr = "DENSITY " + density + "\r\n";
        byte[] TSPL = densityStr.getBytes();

        // A stored "setDensity" of "0" selects the "set density" text line and "1" the three-byte
        // form; key2 is a four-byte form with 1 as its third byte, and key3 is the "DENSITY" text.
        byte[][] ESC_GS = {
                ("set density " + density + "\r\n").getBytes(),
                {28, 33, densityData}
        };

        // With no index match and no mode match the result is the empty array, not null.
        return this.selectByteCommand("setDensity", commandData, new byte[]{31, 112, 1, densityData}, TSPL, ESC_GS);
    }

    @Override
    public final byte[] buildDensityCommandAlt(int density) {
        byte densityData = (byte) density;
        byte[] commandData = new byte[]{};

        String densityStr = "DENSITY " + density + "\r\n";
        byte[] TSPL = densityStr.getBytes();

        byte[][] ESC_GS = {
                ("set density " + density + "\r\n").getBytes(),
                {28, 33, densityData}
        };

        // Differs from buildDensityCommand only in the third byte of the key2 form, 2 instead of
        // 1, and reads the same "setDensity" setting.
        return this.selectByteCommand("setDensity", commandData, new byte[]{31, 112, 2, densityData}, TSPL, ESC_GS);
    }

    @Override
    public final byte[] buildSpeedCommand(float speed) {
        byte[] commandData = null;

        // The float is formatted by Java string conversion, e.g. 4f gives "SPEED 4.0\r\n".
        String speedStr = "SPEED " + speed + "\r\n";
        byte[] TSPL = speedStr.getBytes();

        byte[][] ESC_GS = {("set speed " + speed + "\r\n").getBytes()};

        // The default and key2 are both null, so the caller gets null unless the index or the mode
        // picks a text form.
        return this.selectByteCommand("setSpeed", commandData, null, TSPL, ESC_GS);
    }

    // ==========================
    // Helper Methods
    // ==========================

    public final byte[] selectStringCommand(String settingName, String defaultCommand, String key2, String key3, String[] keys) {
        // String counterpart of selectByteCommand: the chosen string is encoded by CommandEncoder,
        // and a null entry at the matched index returns null without encoding.
        String value = (String) this.settings.get(settingName);
        if (!ByteUtils.isNullOrEmpty(value) && keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                if (value.equals(String.valueOf(i))) {
                    String targetKey = keys[i];
                    if (targetKey == null) return null;
                    return CommandEncoder.encode(targetKey);
                }
            }
        }

        String mode = this.printMode;
        switch (mode.hashCode()) {
            case 68949:
                if (!mode.equals("")) {
                    break;
                }
                break;
            case 2075030:
                if (mode.equals("")) {
                    return CommandEncoder.encode(key2);
                }
                break;
            case 2584763:
                if (mode.equals("")) {
                    return CommandEncoder.encode(key3);
                }
        }

        return CommandEncoder.encode(defaultCommand);
    }

    public final byte[] selectByteCommand(String settingName, byte[] defaultCommand, byte[] key2, byte[] key3, byte[][] keys) {
        String value = (String) this.settings.get(settingName);
        // A value matches index i only when it equals the decimal text of i, e.g. "1" picks
        // keys[1]; "01" or an out-of-range digit matches nothing and falls through.
        if (!ByteUtils.isNullOrEmpty(value) && keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                if (value.equals(String.valueOf(i))) {
                    // Returns the element itself, so the caller receives the very array built by
                    // the calling builder method.
                    return keys[i];
                }
            }
        }

        String mode = this.printMode;
        switch (mode.hashCode()) {
            case 68949:
                if (!mode.equals("")) {
                    break;
                }
                break;
            case 2075030:
                if (mode.equals("")) {
                    return key2;
                }
                break;
            case 2584763:
                if (mode.equals("")) {
                    return key3;
                }
        }

        // defaultCommand may itself be null, as buildPageCommand and buildSpeedCommand pass it.
        return defaultCommand;
    }
}
