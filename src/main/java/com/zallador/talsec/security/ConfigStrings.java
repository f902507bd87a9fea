/*
 * Holds fixed level numbers, boolean flags, null Integer slots and six strings that are built
 * once, when the class initializes. Each string starts as a byte array that decode rewrites in
 * place with a key array. The bytes are then read as UTF-8 and interned. decode runs a state
 * machine: first it XORs the data, taken as little-endian 4-byte words, with key words, then it
 * handles the length % 4 leftover bytes one at a time, and it leaves its result in the caller's
 * array.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ConfigStrings {
  public static final int LEVEL_ZERO = 0;
  public static final int LEVEL_ONE = 1;
  public static final int LEVEL_TWO = 2;
  public static final int LEVEL_THREE = 3;
  public static final boolean FLAG_G = true;
  public static final boolean FLAG_M = false;
  public static final boolean FLAG_N = false;
  public static final boolean FLAG_F = true;
  public static final boolean FLAG_H = true;
  public static final boolean FLAG_A = false;
  public static final String configString1;
  public static final String configString2;
  public static final String configString3;
  public static final String configString4;
  public static final String configString5;
  public static final String configString6;
  /**
   * Null Integer constants: unboxing any of them to int throws NullPointerException, so read them
   * as Integer and check for null.
   */
  public static final Integer NULL_SLOT_1 = null;
  public static final Integer NULL_SLOT_2 = null;
  public static final Integer NULL_SLOT_3 = null;
  public static final Integer NULL_SLOT_4 = null;
  public static final Integer NULL_SLOT_5 = null;
  public static final Integer NULL_SLOT_6 = null;
  public static final Integer NULL_SLOT_7 = null;
  public static final Integer NULL_SLOT_8 = null;
  public static final Integer NULL_SLOT_9 = null;
  public static final Integer NULL_SLOT_10 = null;
  public static final Integer NULL_SLOT_11 = null;
  public static final Integer NULL_SLOT_12 = null;
  public static final Integer NULL_SLOT_13 = null;
  public static final Integer NULL_SLOT_14 = null;

  static {
    // decode must run before the String is built, because the String constructor copies the bytes
    // as they stand at that moment; each of the six strings follows the same decode-then-build
    // order.
    byte[] configBytes1 = {};
    decode(configBytes1, new byte[]{});
    Charset charset = StandardCharsets.UTF_8;
    // intern returns the pooled instance, so equal interned strings elsewhere compare == to this
    // one.
    configString1 = new String(configBytes1, charset).intern();
    byte[] configBytes2 = {};
    decode(configBytes2, new byte[]{});
    configString2 = new String(configBytes2, charset).intern();
    byte[] configBytes3 = {};
    decode(configBytes3, new byte[]{});
    configString3 = new String(configBytes3, charset).intern();
    byte[] configBytes4 = {};
    decode(configBytes4, new byte[]{});
    configString4 = new String(configBytes4, charset).intern();
    byte[] configBytes5 = {};
    decode(configBytes5, new byte[]{});
    configString5 = new String(configBytes5, charset).intern();
    byte[] configBytes6 = {};
    decode(configBytes6, new byte[]{});
    configString6 = new String(configBytes6, charset).intern();
  }

  // Декодирует массив data на месте
  public static void decode(byte[] data, byte[] key) {
    byte[] input = data;
    byte[] dataBytes = null;
    // state drives the loop: each pass folds it through bit arithmetic into selector, and the
    // chosen case sets the state for the next pass.
    int state = -585497720;
    int tailIndex = 0;
    int wordIndex = 0;
    int tailCount = 0;
    byte[] keyBytes = null;
    while (true) {
      int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
      int stateLow = state >>> 8;
      int stateMixed = ~((~stateLow | 0xf1cb17fb | stateHigh) - (stateLow & 0xf1cb17fb | stateHigh));
      int stateKey = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
      int selector = MathOpsMix.mix(stateKey | 0xe67a7917, 2, stateKey, -428181225);
      // Preset before the switch, so a case that sets no state of its own, such as the key-byte
      // case, continues with this value.
      state = -1057239115;
      int flag = 1;
      switch (selector) {
        case -1819084085: {
          // One leftover byte: the data byte and the key byte at index length - tailIndex are
          // XORed, since 2*(k|p) - k - p equals k ^ p, and the result is written back there. For a
          // 10-byte array with tailIndex 2 this is index 8.
          int length = dataBytes.length;
          int negTail = 0 - tailIndex;
          int lengthForData = dataBytes.length;
          int tail = 0 - negTail;
          byte previous = dataBytes[(lengthForData & ~tail) - (~lengthForData & tail)];
          int lengthForKey = dataBytes.length;
          byte keyByte = keyBytes[(lengthForKey | negTail) - (0x9bfb9859 & ~negTail & lengthForKey) + ((negTail | 0x9bfb9859) & lengthForKey)];
          dataBytes[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | previous))
                  - (byte) keyByte) - (byte) previous);
          // Works out to tailIndex - 1 for tailIndex 1 to 3; for example 2 gives 4 - (3 | 2) = 1.
          // below records whether tailIndex was under 2 and picks the next state.
          tailCount = 4 - (5 - tailIndex | tailIndex & 2);
          long position = tailIndex;
          long limit = 2;
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 2100390411 : -897645243;
          if (below != 0) {
            continue;
          }
          break;
        }
        case -1350640889: {
          // Setup: the masked sum reduces to length - length % 4, the bytes in whole words. For a
          // 3-byte array it is 0, so flag drops to 0 and the word state is not chosen.
          int length = data.length;
          int negRemainder = 0 - data.length % 4;
          if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
            flag = 0;
          }
          state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
          keyBytes = key;
          dataBytes = input;
          wordIndex = 0;
          continue;
        }
        case -477594107: {
          // Rewrites the key byte at length - tailIndex. current and neighbour both read that same
          // index, so the new value depends only on that byte.
          int length = dataBytes.length;
          int negTail = 0 - tailIndex;
          int keyPos = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
          byte current = keyBytes[keyPos];
          int lengthForKey = dataBytes.length;
          byte neighbour = keyBytes[(negTail | lengthForKey) * 2 - (lengthForKey ^ negTail)];
          int negCurrent = (byte) 0 - (byte) current;
          int combined = negCurrent | neighbour;
          keyBytes[keyPos] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negCurrent))
                  + (byte) (neighbour ^ negCurrent ^ combined));
          continue;
        }
        case 769572960:
          return;
        case 783648904: {
          // One 4-byte word at wordIndex: when wordIndex is a multiple of 4 the offsets resolve to
          // wordIndex+3, +2 and +1. Key and data bytes are each packed with the byte at wordIndex
          // lowest.
          int pos3 = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
          byte keyTop = (byte) keyBytes[pos3];
          int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
          int bitTwo = wordIndex & 2;
          int pos2 = wordIndex + 2 - bitTwo;
          int keyByte2 = keyBytes[pos2] & 0xff;
          int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
          int keyUpper = ~((0x1bdaa809 | ~keyShifted2 | keyHigh) - (keyShifted2 & 0x1bdaa809 | keyHigh));
          int pos1 = wordIndex + 1 - (wordIndex & 1);
          int keyByte1 = keyBytes[pos1] & 0xff;
          int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
          int keyPartial = ~((keyUpper | (~keyShifted1 | 0x4f34c9ef)) - (keyShifted1 & 0x4f34c9ef | keyUpper));
          int keyByte0 = keyBytes[wordIndex] & 0xff;
          int keyWord = MathOpsMerge.merge(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
          byte dataTop = (byte) dataBytes[pos3];
          int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
          int dataByte2 = dataBytes[pos2] & 0xff;
          int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
          int dataUpper = MaskBlend.apply(~dataHigh & 0x622bed86 & dataShifted2, dataShifted2, dataHigh, (0x622bed86 | dataHigh) & dataShifted2);
          int dataByte1 = dataBytes[pos1] & 0xff;
          int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
          int dataPartial = ~((dataUpper | (~dataShifted1 | 0x853f6546)) - (0x853f6546 & dataShifted1 | dataUpper));
          int dataByte0 = dataBytes[wordIndex] & 0xff;
          int dataWord = MathOpsMerge.merge(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
          double keyValue = keyWord;
          // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is 0, and the key
          // word is not shifted.
          int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
          // a + b - 2*(a & b) equals a ^ b, so the decoded word is key word XOR data word, written
          // back lowest byte first.
          int decoded = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
          dataBytes[wordIndex] = (byte) decoded;
          dataBytes[pos1] = (byte) (decoded >>> 8);
          dataBytes[pos2] = (byte) (decoded >>> 16);
          dataBytes[pos3] = (byte) (decoded >>> 24);
          // Advances by 4 when wordIndex is a multiple of 4; for example 8 becomes 12.
          wordIndex = -11 - (-15 - wordIndex | bitTwo);
          int length = dataBytes.length;
          // remainder is length % 4, and limit reduces to length - remainder. For a 10-byte array,
          // words are handled at 0 and 4, and the 2 leftover bytes go to the tail steps.
          int remainder = IndexOffsetMath.offset(dataBytes.length, 4, 0, 0);
          long position = wordIndex;
          long limit = (length & ~remainder) * 2 - (length ^ remainder);
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          if (below != 0) {
            state = -897645243;
          } else {
            state = 1251644638;
          }
          if (below != 0) {
            state = -1469476344;
          }
          continue;
        }
        case 1758587480: {
          int length = dataBytes.length;
          int negCount = 0 - tailCount;
          // The NaN comparison always gives 1, so flag stays 1 and the next state is -1057239115.
          // The key byte at length - tailCount is still read, so that index must be in range.
          double keyValue = (byte) keyBytes[(length | negCount) - (~negCount & 0x310b7971 & length) + ((0x310b7971 | negCount) & length)];
          if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
            flag = 0;
          }
          if (flag != 0) {
            state = -1057239115;
          } else {
            state = -897645243;
          }
          tailIndex = tailCount;
          continue;
        }
        case 2013813686: {
          // Tail count is length % 4, from 0 to 3; below is 1 only when it is 0, meaning there are
          // no leftover bytes.
          tailCount = dataBytes.length % 4;
          long position = tailCount;
          long limit = 1;
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 2100390411 : -897645243;
          if (below != 0) {
            continue;
          }
          break;
        }
        default:
          state = -897645243;
          continue;
      }
      // Reached only by cases that break out of the switch.
      state = -2079636786;
    }
  }
}
