package com.galnotra.base.utils;

import ProtocolUtils.ByteUtils;
import ProtocolUtils.ErrorCodes;
import printsdk.PrinterKeys;
import printsdk.TextDecoder;

import java.util.ArrayList;

/**
 * @ClassName NativeUtil
 */
public class NativeUtil {
    public static native String getEncryp();

    public static native String[] init(String str);

    /**
     * n3 == 0 matches when any non-empty key is a substring of s. Any other n3 maps some name
     * prefixes to fixed model strings first, then matches in either direction.
     */
    public static boolean test3(int n3, String s) {

        if (n3 == 0) {
            if (ByteUtils.isEmpty(s)) {
                return false;
            } else {
                String[] w = PrinterKeys.getKeys();
                if (w == null) {
                    return false;
                } else {
                    for (String z : w) {
                        if (ByteUtils.isEmpty(z)) {
                            continue;
                        } else {
                            // This literal key accepts every non-empty name.
                            if ("8888PRINT8888".equals(z)) {
                                return true;
                            }
                            if (s.contains(z)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        } else {
            if (ByteUtils.isEmpty(s)) {
                return false;
            } else {

                if (s.startsWith("Kodak Label_")) {
                    s = "M50";
                }
                if (s.startsWith("Label Printer")) {
                    s = "CTP800BD";
                }
                if (s.startsWith("PPL3H")) {
                    s = "L3";
                }
                if (s.startsWith("IJOY PRINTER")) {
                    s = "L12";
                }
                if (s.startsWith("Y8Pro")) {
                    s = "A80";
                }
                // A null key list rejects every name; empty keys are skipped, so they never match
                // everything.
                String[] w = PrinterKeys.getKeys();
                if (w == null) {
                    return false;
                } else {
                    for (String z : w) {
                        if (ByteUtils.isEmpty(z)) {
                            continue;
                        } else {
                            if (z.contains(s) || s.contains(z)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * True only when one of the two literal keys is present; the order of the keys does not
     * matter.
     */
    public static boolean test31() {
        String[] w = PrinterKeys.getKeys();
        if (w == null) {
            return false;
        } else {
            for (String z : w) {
                if (ByteUtils.isEmpty(z)) {
                    continue;
                } else {
                    if ("8888PRINT8888".equals(z)) {
                        return true;
                    }
                    if ("666PRINT666".equals(z)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Each char of z becomes its index in key1, with every index after the first padded to two
     * digits. The decimal result selects entries of key2 by its binary bits, aligned from the
     * right. For example, indexes 1 and 5 give 105, which is 1101001 in binary; with seven key2
     * entries this picks entries 0, 1, 3 and 6.
     */
    public String[] test1(String z, String key1, String key2) {
        if (z == null || z.length() == 0) {
            return null;
        } else {
            z = z.trim();
            try {
                char[] chars = z.toCharArray();
                StringBuilder sBuilder = new StringBuilder();
                for (int i = 0; i < z.length(); i++) {
                    int v = key1.indexOf(chars[i]);
                    if (v < 0) {
                        // Any char not in key1 rejects the whole input.
                        return null;
                    }
                    if (v < 10 && i != 0) {
                        sBuilder.append("0");
                        sBuilder.append(v);
                    } else {
                        sBuilder.append(v);
                    }
                }
                String havaBit = Long.toBinaryString(Long.parseLong(sBuilder.toString()));
                String[] sp = key2.split(",");
                int d = sp.length - havaBit.length();
                ArrayList<String> havs = new ArrayList<>();

                for (int i = havaBit.length() - 1; i >= 0; i--) {
                    if (havaBit.charAt(i) == '1') {
                        // Inserting at 0 while walking right to left keeps the picks in key2
                        // order.
                        havs.add(0, sp[i + d]);
                    }
                }
                return havs.toArray(new String[]{});
            } catch (Exception e) {
                int a = ErrorCodes.code;
                return null;
            }

        }
    }

    public String test2(String sa, String sb) {

        return TextDecoder.decode(sa, sb);
    }

    public String[] test4(String sf) {
        char[] szB = new char[sf.length()];
        for (int i = 0; i < sf.length(); i++) {
            // Each UTF-16 unit is shifted down by one before splitting on commas.
            szB[i] = (char) (sf.codePointAt(i) - 1);
        }
        String[] pdf = new String(szB).split(",");
        try {
            // The last field is a day count compared with days since the epoch; a past day returns
            // null, while an unparsable field keeps the array.
            if (Long.parseLong(pdf[pdf.length - 1]) - (System.currentTimeMillis() / (1000 * 60 * 60 * 24)) < 0) {
                pdf = null;
            }
        } catch (Exception e) {

        }
        return pdf;
    }
}
