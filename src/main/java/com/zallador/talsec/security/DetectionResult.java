/*
 * Holds the outcome of one check as three flags plus an optional numeric value. It answers two
 * questions about those flags: whether any flag is unset, and whether a test on two decoded
 * strings passes. It also carries an in-place byte decoder built as a loop over a state value.
 * matchesSignature calls that decoder to produce both strings it compares.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public class DetectionResult {
    /**
     * Stays null until setValue is called. setValue takes a primitive, so it can never put null
     * back.
     */
    public Long value = null;
    public final boolean trusted;
    public final boolean suspicious;
    public final boolean verified;

    public DetectionResult(boolean trusted, boolean suspicious, boolean verified) {
        this.trusted = trusted;
        this.suspicious = suspicious;
        this.verified = verified;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Both the searched text and the searched-for part are produced by decrypt into local arrays
     * before the comparison.
     */
    public boolean matchesSignature() {
        byte[] text = {};
        decrypt(text, new byte[]{});
        String haystack = new String(text, StandardCharsets.UTF_8).intern();
        byte[] part = {};
        decrypt(part, new byte[]{});

        // When the part is found, the result is false only if trusted and suspicious are both set.
        // When it is not found, the result is simply the inverse of trusted. For example,
        // trusted=true and suspicious=false gives true on a match and false on no match.
        if (haystack.contains(new String(part, StandardCharsets.UTF_8).intern())) {
            return trusted && suspicious ? false : true;
        } else {
            return !trusted ? true : false;
        }
    }

    /**
     * True as soon as any one flag is false. OverlayAppsDetector builds results with trusted and
     * verified set, so there it is true exactly when suspicious is false.
     */
    public boolean isIncomplete() {
        return !trusted || !suspicious || !verified;
    }

    public void setValue(long value) {
        this.value = value;
    }

    // Decodes data in place with key; the control flow is a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        // dataBytes and keyBytes alias the caller's arrays, so every write below changes data in
        // place, and one branch also changes key.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] dataBytes = null;
        while (true) {
            // Each pass derives the switch key from state through a fixed bit mix, so the
            // constants alone do not show which case a state value selects. Cases set the next
            // state and continue, and case 1870596681 is the only return.
            int shifted = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int rotated = ~((~high | 0xbeb383ec | shifted) - (high & 0xbeb383ec | shifted));
            int mixed = -1171264002 - (rotated & 2 | -130029571 - rotated);
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                // Reads a key byte and copies tail into tailIndex. Comparisons with NaN are always
                // false, so the next state set here is always 935800592.
                case -1922532006:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        double probe = (byte) keyBytes[MathOpsSubtract.subtractAndAdd(0,
                                length & 2 | MathOpsMultiplyAdd.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = tail;
                        continue;
                    }
                // Setup branch: stores the arrays, resets offset to 0 and chooses the next state
                // by whether data holds at least one whole 4-byte word.
                case -1486048729:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        int hasWords;
                        // The left side equals length minus length % 4, because (a & ~b) - (~a &
                        // b) is a - b. For length 6 that gives 4, so hasWords is 1. For length 3
                        // it gives 0.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        dataBytes = source;
                        offset = 0;
                        continue;
                    }
                // Rewrites the key byte at dataBytes.length minus tailIndex from itself and a
                // second key byte, so key is modified in place here.
                case -497756741:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int index = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[index];
                        int lengthAgain = dataBytes.length;
                        byte other = keyBytes[(negIndex | lengthAgain) - (0x45569591 & ~negIndex & lengthAgain)
                                + ((negIndex | 0x45569591) & lengthAgain)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current)
                                + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                // Word branch: reads the four key bytes and four data bytes at offset through
                // offset+3 and packs each group into an int. It combines the two ints through
                // MathOpsMix.mix and writes the result back over the same four data bytes.
                case 256719606:
                    {
                        // For a word-aligned offset these index expressions reduce to offset+3,
                        // offset+2 and offset+1. With offset 8 they give 11, 10 and 9.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = MathOpsMerge.merge(keyByte2Shifted, keyHighShifted, 1,
                                -1 - keyByte2Shifted | -1 - keyHighShifted);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperThree = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperThree | 0xd2faa664)) - (keyUpperThree & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) dataBytes[index3];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = dataBytes[index2] & 0xff;
                        int dataByte1 = dataBytes[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        // Comparisons with NaN are always false, so the comparison yields 1, the
                        // shift count 1 >>> 31 is 0, and keyWordShifted equals keyWord.
                        double keyWordValue = keyWord;
                        int keyWordShifted = keyWord
                                << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (dataHighShifted & 2 | 1983400305 - dataHighShifted);
                        int dataPartTwo = (dataPart ^ ~dataByte2Shifted) + (dataPart | dataByte2Shifted) * 2 + 1;
                        int dataPartThree = (dataPartTwo ^ dataByte0) + (dataPartTwo & dataByte0) * 2;
                        int dataWord = (dataPartThree | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataPartThree)
                                + ((dataByte1Shifted | 0x8249843b) & dataPartThree);
                        int result = MathOpsMix.mix(keyWordShifted | dataWord, 2, keyWordShifted, dataWord);
                        // The low byte goes to offset and the top byte to offset+3.
                        dataBytes[offset] = (byte) result;
                        dataBytes[index1] = (byte) (result >>> 8);
                        dataBytes[index2] = (byte) (result >>> 16);
                        dataBytes[index3] = (byte) (result >>> 24);
                        // Same as offset + 4, since a ^ b plus twice a & b is a + b.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long offsetLong = offset;
                        // The limit is length minus length % 4, so words stop before any trailing
                        // bytes. For a 10-byte array, words are processed at offsets 0 and 4, and
                        // bytes 8 and 9 are left for the tail branches.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        // Yields 1 when offset < limit and 0 otherwise, by taking the sign bit of
                        // the three-way comparison.
                        int more = (offsetLong < limit ? -1 : offsetLong == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                // Tail setup: tail is the count of bytes after the last whole word, 0 to 3. A
                // count of zero leads to one state and any other count to another.
                case 1429728656:
                    {
                        tail = dataBytes.length % 4;
                        long tailLong = tail;
                        long one = 1;
                        int noTail = (tailLong < one ? -1 : tailLong == one ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                // Tail branch: combines the data byte at length minus tailIndex with the key byte
                // at the same index and writes it back there. With length 10 and tailIndex 2 that
                // is byte 8.
                case 1879000533:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int position = 0 - negIndex;
                        int combined = position | length;
                        int lengthAgain = dataBytes.length;
                        byte current = dataBytes[(position ^ lengthAgain) - (~lengthAgain & position) * 2];
                        int lengthThird = dataBytes.length;
                        byte keyByte = keyBytes[(negIndex | lengthThird) * 2 - (lengthThird ^ negIndex)];
                        dataBytes[combined - position * 2 + (length ^ position ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // Equals tailIndex - 1, because ~x is -x - 1.
                        tail = ~tailIndex + tailIndex * 2;
                        long tailIndexLong = tailIndex;
                        long two = 2;
                        // The next state is chosen by whether tailIndex is below 2.
                        int finished = (tailIndexLong < two ? -1 : tailIndexLong == two ? 0 : 1) >>> 31 & 1;
                        state = finished != 0 ? -1216566512 : 935800592;
                        if (finished != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // The default case and the key-rewrite branch both end here and set the same next
            // state.
            state = 935800592;
        }
    }
}
