/*
 * Holds the shared base for a security check: a preference store for a boolean state flag and an
 * event logger, both set once in the constructor. updateState writes the flag and, only when it is
 * false, logs event code 1 with a message decoded at call time. persistFlag writes the same flag
 * without logging. Every string is kept as bytes and turned back into text by the static decode
 * routine, a loop that works through a byte array in place with a key array. The class initializer
 * runs decode once to fill STRING_CONSTANT.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

    public abstract class BaseController implements SecurityCheck {

        /**
         * Assigned exactly once, in the static initializer, so it is ready before any instance
         * exists.
         */
        public static final String STRING_CONSTANT;
        /**
         * Where the boolean state flag is stored, under the key stateKey, by both updateState and
         * persistFlag.
         */
        public final PreferenceStore preferences;
        public final EventLogger store;

        public BaseController(
                PreferenceStore preferences, EventLogger store
        ) {
            this.preferences = preferences;
            this.store = store;
        }

        public void updateState(boolean newState) {
            // Calling getClass on the result throws a NullPointerException if getKeys returns
            // null, so a missing key set stops the method before the preference write.
            this.store.getKeys().getClass();
            // The flag is written before any logging, so it is stored even if building or logging
            // the message fails.
            preferences.putBoolean(((KeyRegistry.Keys) null).stateKey, newState);

            // Only a change to false is logged; a true state is stored with no event.
            if (!newState) {
                EventLogger eventLogger = this.store;
                eventLogger.getKeys().getClass();
                Integer eventCode = 1;
                byte[] messageBytes = {};
                // decode changes messageBytes in place, so the array must be decoded before it is
                // read as UTF-8 on the next lines.
                decode(messageBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                // The message is interned, so equal decoded messages share one String instance.
                eventLogger.logEvent(eventCode, new String(messageBytes, charset).intern());
            }
        }

        @Override
        public boolean isAvailable() {
            // Both SecurityCheck queries report false here.
            return false;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        /**
         * Writes the same preference key as updateState but skips the key-set null check and the
         * false-state event.
         */
        public final void persistFlag(boolean value) {
            preferences.putBoolean(((KeyRegistry.Keys) null).stateKey, value);
        }

        static {
            // string constants encrypted
            byte[] constantBytes = {};
            // Runs once at class load; STRING_CONSTANT is built from the bytes only after decode
            // has rewritten them.
            decode(constantBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            STRING_CONSTANT = new String(constantBytes, charset).intern();
        }

        // Decodes the data array in place with the given key.
        public static void decode(byte[] data, byte[] key) {
            byte[] input = data;
            byte[] keyBytes = null;
            // The loop keeps this value between passes, and each case sets it to pick the next
            // step.
            int state = -1003175592;
            int remainder = 0;
            int tail = 0;
            int offset = 0;
            byte[] buffer = null;
            while (true) {
                // Each pass turns the state into a switch label through bit mixing, so a state
                // value and the case label it selects are different numbers.
                int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateHigh = state >>> 8;
                int combined = ~((~stateHigh | 0xbeb383ec | stateLow) - (stateHigh & 0xbeb383ec | stateLow));
                int mixed = -1171264002 - (combined & 2 | -130029571 - combined);
                switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                    // The key byte at buffer.length minus remainder is read only so it can be
                    // compared with NaN.
                    case -1922532006:
                        {
                            int length = buffer.length;
                            int negTail = 0 - remainder;
                            double probe = (byte) keyBytes[MathOpsSubtract.subtractAndAdd(0, length & 2 | MathOpsMultiplyAdd.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                            // Any comparison with NaN is false, so the comparison yields 1 and 1
                            // <= -1 is false; the first constant, 935800592, is always chosen.
                            state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                    : -1671996003;
                            tail = remainder;
                            continue;
                        }
                    // Sets up the shared locals: buffer and keyBytes point at the caller's arrays,
                    // and offset starts at 0.
                    case -1486048729:
                        {
                            int length = data.length;
                            int tailLength = 0 - (0 - data.length % 4);
                            int hasBlocks;
                            // (a & ~b) - (~a & b) equals a - b, so this tests length - length % 4
                            // > 0, that is, at least one whole 4-byte block; for length 6 it is 6
                            // - 2 = 4.
                            if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                                hasBlocks = 0;
                            } else {
                                hasBlocks = 1;
                            }
                            state = hasBlocks != 0 ? -1515449616 : 935800592;
                            if (hasBlocks == 0) {
                                state = -10521562;
                            }
                            keyBytes = key;
                            buffer = input;
                            offset = 0;
                            continue;
                        }
                    // Both key indexes work out to buffer.length minus tail: (a|b)*2 - (a^b) is a
                    // + b, and the second expression also reduces to a + b.
                    case -497756741:
                        {
                            int length = buffer.length;
                            int negTail = 0 - tail;
                            int target = (length | negTail) * 2 - (length ^ negTail);
                            byte current = keyBytes[target];
                            int bufferLength = buffer.length;
                            byte other = keyBytes[(negTail | bufferLength) - (0x45569591 & ~negTail & bufferLength) + ((negTail | 0x45569591) & bufferLength)];
                            // Since other equals current, x ^ ~x is -1, and -1 + 2x + 1 leaves 2x;
                            // the key byte is doubled mod 256 and stored back into the caller's
                            // key array.
                            keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                            break;
                        }
                    // Handles one 4-byte block at offset, reading key and data bytes as
                    // little-endian words.
                    case 256719606:
                        {
                            // For an offset that is a multiple of 4 this is offset + 3; for offset
                            // 4, 4 | 0xfffffffc is -4, so 4 - 1 + 4 = 7.
                            int index3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyTop = (byte) keyBytes[index3];
                            // Equals keyTop << 24 for any byte. If keyTop >= 0 the first product
                            // is 0 and the second is keyTop * 0x1000000; if it is negative, bit 24
                            // is set from the sign, so the roles swap.
                            int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int offsetPlusTwo = offset + 2;
                            // offset + 2 - (offset & 2) is offset + 2 when offset is a multiple of
                            // 4.
                            int index2 = offsetPlusTwo - (offset & 2);
                            int keyByte2 = keyBytes[index2] & 0xff;
                            int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                            int keyUpper = MathOpsMerge.merge(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                            // For offset 4, ~4 | 0xfffffffe is -1, so the index is 6 - 1 = 5, the
                            // second byte of the block.
                            int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                            int keyByte1 = keyBytes[index1] & 0xff;
                            int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                            int keyHigh = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                            int keyByte0 = keyBytes[offset] & 0xff;
                            int keyWord = ~((keyByte0 | (~keyHigh | 0xd2faa664)) - (keyHigh & 0xd2faa664 | keyByte0));
                            byte dataTop = (byte) buffer[index3];
                            int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                            int dataByte2 = buffer[index2] & 0xff;
                            int dataByte1 = buffer[index1] & 0xff;
                            int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = buffer[offset] & 0xff;
                            int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                            double probe = keyWord;
                            // A comparison with NaN yields 1, and 1 >>> 31 is 0, so shiftedKey
                            // always equals keyWord.
                            int shiftedKey = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                            int dataTopPart = -659933419 - (dataTopShifted & 2 | 1983400305 - dataTopShifted);
                            int dataUpper = (dataTopPart ^ ~dataByte2Shifted) + (dataTopPart | dataByte2Shifted) * 2 + 1;
                            // (x ^ y) + (x & y) * 2 is x + y, so dataLower is dataUpper plus the
                            // lowest data byte.
                            int dataLower = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                            // The masked terms cancel into a plain sum, so dataWord is dataLower +
                            // dataByte1Shifted.
                            int dataWord = (dataLower | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataLower) + ((dataByte1Shifted | 0x8249843b) & dataLower);
                            // The block's new value comes from MathOpsMix.mix over the key word
                            // and the data word.
                            int result = MathOpsMix.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                            // The result is written back little-endian into the same four bytes it
                            // came from.
                            buffer[offset] = (byte) result;
                            buffer[index1] = (byte) (result >>> 8);
                            buffer[index2] = (byte) (result >>> 16);
                            buffer[index3] = (byte) (result >>> 24);
                            // (offset ^ 4) + (offset & 4) * 2 is offset + 4; offset 4 becomes 0 +
                            // 8.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = buffer.length;
                            int negTailLength = 0 - buffer.length % 4;
                            long lhs = offset;
                            // (a|b)*2 - (a^b) is a + b, so the loop bound is length - length % 4;
                            // for length 10 the blocks start at 0 and 4, and offset 8 ends the
                            // block pass.
                            long rhs = (length | negTailLength) * 2 - (length ^ negTailLength);
                            int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = -1515449616;
                            } else {
                                state = 935800592;
                            }
                            if (below != 0) {
                                continue;
                            }
                            state = -10521562;
                            continue;
                        }
                    case 1429728656:
                        {
                            // Counts the bytes left after the whole blocks; a remainder of 0 takes
                            // the first constant.
                            remainder = buffer.length % 4;
                            long lhs = remainder;
                            long rhs = 1;
                            int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? -1216566512 : 935800592;
                            if (below != 0) {
                                continue;
                            }
                            state = -1058029970;
                            continue;
                        }
                    case 1870596681:
                        // The only exit from the loop; data has been rewritten in place by then.
                        return;
                    // Handles one trailing byte. Each index reduces to buffer.length - tail, so
                    // for length 6 with tail 2 the byte at index 4 is rewritten.
                    case 1879000533:
                        {
                            int length = buffer.length;
                            int negTail = 0 - tail;
                            int back = 0 - negTail;
                            int mask = back | length;
                            int bufferLength = buffer.length;
                            byte dataByte = buffer[(back ^ bufferLength) - (~bufferLength & back) * 2];
                            int size = buffer.length;
                            byte keyByte = keyBytes[(negTail | size) * 2 - (size ^ negTail)];
                            // ~k + 2*(k|1) is k - 1 for odd k and k + 1 for even k, which is k ^
                            // 1, so after the final ^ 1 the byte becomes keyByte ^ dataByte.
                            buffer[mask - back * 2 + (length ^ back ^ mask)] = (byte) ((byte) ~keyByte
                                    + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                            // ~tail + tail * 2 is tail - 1; when tail was below 2, the byte just
                            // written was the last one in the array.
                            remainder = ~tail + tail * 2;
                            long lhs = tail;
                            long rhs = 2;
                            int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? -1216566512 : 935800592;
                            if (below != 0) {
                                continue;
                            }
                            state = -1058029970;
                            continue;
                        }
                    default:
                        break;
                }
                // Reached after a case that ends with break and after any label no case matches;
                // both go on with this fixed state.
                state = 935800592;
            }
        }

}
