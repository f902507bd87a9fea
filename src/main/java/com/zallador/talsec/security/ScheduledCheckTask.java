/*
 * Runs a periodic inactivity check. startScheduling runs performCheck on one background thread 15
 * s after starting and then 10 s after each run ends. touch records the latest activity time,
 * which isSessionValid compares against a 10 000 ms limit. performCheck and reportEvent both build
 * a DetectionResult under the instance lock, pass it through evaluate and hand it to applyResult.
 * Labels come from byte arrays that this class's decode rewrites in place before they are read as
 * UTF-8 and interned.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledCheckTask extends BaseCheckTask implements SecurityEvents.ResultListener {
  public static final int INITIAL_DELAY_SECONDS = 15;
  public static final int CHECK_PERIOD_SECONDS = 10;
  public static final String PRIMARY_TAG;
  public static final String SECONDARY_TAG;
  public final EventLogger stateStore;
  /**
   * Single-thread pool, so scheduled checks run one after another on it.
   */
  public ScheduledExecutorService executor;
  public ScheduledFuture<?> scheduledTask;
  // 🔥 время последней активности
  public volatile long lastActivityMillis = System.currentTimeMillis();

  static {
    // Decode before building each String, since the constructor copies the bytes as they are then.
    byte[] primaryBytes = {};
    decode(primaryBytes, new byte[]{});
    Charset charset = StandardCharsets.UTF_8;
    PRIMARY_TAG = new String(primaryBytes, charset).intern();
    byte[] secondaryBytes = {-7, -76};
    decode(secondaryBytes, new byte[]{});
    SECONDARY_TAG = new String(secondaryBytes, charset).intern();
  }

  public ScheduledCheckTask(CheckContext detection, EventLogger store) {
    super(detection);
    this.stateStore = store;
  }

  // Применяем результат к состоянию
  public final void applyResult(DetectionResult result) {
    // Reports every result under a decoded label; only an incomplete result also stores 0 under a
    // second decoded key.
    byte[] reportBytes = {};
    decode(reportBytes, new byte[]{});
    Charset charset = StandardCharsets.UTF_8;
    report(new String(reportBytes, charset).intern(), result);
    if (result.isIncomplete()) {
      byte[] valueKeyBytes = {};
      decode(valueKeyBytes, new byte[]{});
      String valueKey = new String(valueKeyBytes, charset).intern();
      stateStore.getState();
      putValue(valueKey, 0);
    }
    result.matchesSignature();
  }

  // ===== Поток анализа =====
  public final void performCheck() {
    DetectionResult result;

    // Holding the monitor makes a scheduled check and any reportEvent thread apply their results
    // one at a time.
    synchronized (this) {
      result = evaluate(
              () -> {
                // 🔍 Проверка неактивности более 10 секунд
                boolean apiAlive = isSessionValid();

                // Only the first argument varies on this path: it carries the session check, and
                // the other two are true.
                return new DetectionResult(apiAlive, true, true);
              }
      );

      applyResult(result);
    }
  }

  public final boolean isSessionValid() {
    // Read once into a local so both comparisons use the same value even if touch runs meanwhile.
    long last = lastActivityMillis;
    long now = System.currentTimeMillis();

    // A last-activity time in the future, for example after the clock moved back, counts as valid,
    // not as a timeout.
    if (last > now) {
      // некорректное состояние — считаем ок
      byte[] clockBytes = {122, -112};
      decode(clockBytes, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      new String(clockBytes, charset).intern();
      byte[] clockDetailBytes = {};
      decode(clockDetailBytes, new byte[]{});
      new String(clockDetailBytes, charset).intern();
      return true;
    }

    // Если пауза >10 секунд → считаем сессию нарушенной
    if (now - last > 10_000) {
      byte[] timeoutBytes = {};
      decode(timeoutBytes, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      String timeoutKey = new String(timeoutBytes, charset).intern();
      byte[] timeoutDetailBytes = {};
      decode(timeoutDetailBytes, new byte[]{});
      logDetail(timeoutKey, new String(timeoutDetailBytes, charset).intern());
      return false;
    }

    return true;
  }

  public void startScheduling() {
    // Already scheduled: a second start would run the check twice.
    if (scheduledTask != null) {
      return;
    }
    // scheduleWithFixedDelay measures the 10 s from the end of each run, so a slow check pushes
    // later runs back instead of stacking them.
    executor = Executors.newScheduledThreadPool(1);
    scheduledTask = executor.scheduleWithFixedDelay(
            this::performCheck,
            INITIAL_DELAY_SECONDS,
            CHECK_PERIOD_SECONDS,
            TimeUnit.SECONDS
    );
  }

  public void stopScheduling() {
    if (scheduledTask != null) {
      // cancel(true) may interrupt a check in progress. Nulling the field lets a later
      // startScheduling create a fresh executor.
      scheduledTask.cancel(true);
      scheduledTask = null;
    }
    if (executor != null) {
      executor.shutdown();
    }
  }

  // Декодирует массив data на месте
  public static void decode(byte[] data, byte[] key) {
    byte[] input = data;
    byte[] keyBytes = null;
    int tailIndex = 0;
    int wordIndex = 0;
    int tailCount = 0;
    int state = -894652659;
    byte[] dataBytes = null;
    while (true) {
      int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
      int stateLow = state >>> 8;
      int stateMixed = stateLow + stateHigh - (stateLow & stateHigh);
      int stateKey = (stateMixed ^ 0x56e7650f) + (stateMixed & 0x56e7650f) * 2;
      int flag = 1;
      switch (stateKey - 1434379843 + (~stateKey & 0x557ee643) * 2) {
        case -1970406716: {
          // Rewrites the key byte at length - tailIndex; neighbour resolves to that same index, so
          // the new value depends only on that byte.
          int length = dataBytes.length;
          int negTail = 0 - tailIndex;
          int notNegTail = ~negTail;
          int keyPos = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
          byte current = keyBytes[keyPos];
          int lengthForKey = dataBytes.length;
          byte neighbour = keyBytes[(lengthForKey ^ notNegTail) + (negTail | lengthForKey) * 2 + 1];
          int negCurrent = (byte) 0 - (byte) current;
          keyBytes[keyPos] = (byte) ((byte) ((byte) 2 * (byte) (neighbour & ~negCurrent)) - (byte) (neighbour ^ negCurrent));
          state = -34715366;
          continue;
        }
        case -1882653318: {
          // For a multiple of 4 these offsets resolve to wordIndex+3 and +2; the +1 slot comes
          // from MaskBlend.apply. Bytes are packed with the one at wordIndex lowest.
          int pos3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
          byte keyTop = (byte) keyBytes[pos3];
          int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
          int pos2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
          int keyByte2 = keyBytes[pos2] & 0xff;
          int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
          int keyUpper = ~((keyHigh | (0x45bca602 | ~keyShifted2)) - (keyShifted2 & 0x45bca602 | keyHigh));
          int pos1 = MaskBlend.apply(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
          int keyByte1 = keyBytes[pos1] & 0xff;
          int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
          int keyWord = keyPartial - 1 - (~(keyBytes[wordIndex] & 0xff) | keyPartial);
          byte dataTop = (byte) dataBytes[pos3];
          int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
          int dataByte2 = dataBytes[pos2] & 0xff;
          int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
          int dataUpper = ~((dataHigh | (~dataShifted2 | 0xe56f6087)) - (dataShifted2 & 0xe56f6087 | dataHigh));
          int dataByte1 = dataBytes[pos1] & 0xff;
          int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
          int dataByte0 = dataBytes[wordIndex] & 0xff;
          int dataWord = (dataShifted1 + dataUpper - (dataShifted1 & dataUpper) & ~dataByte0) + dataByte0;
          double keyValue = keyWord;
          // Comparisons with NaN are false, so the shift is 0; mixed is keyWord ^ dataWord before
          // one more arithmetic step yields decoded.
          int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
          int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
          int decoded = 659933421 - (mixed & 2 | -1983400303 - mixed);
          dataBytes[wordIndex] = (byte) decoded;
          dataBytes[pos1] = (byte) (decoded >>> 8);
          dataBytes[pos2] = (byte) (decoded >>> 16);
          dataBytes[pos3] = (byte) (decoded >>> 24);
          // Always adds 4: when bit 2 is set, w ^ 4 drops 4 and (w & 4) * 2 adds 8.
          wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
          int length = dataBytes.length;
          int negRemainder = 0 - dataBytes.length % 4;
          long position = wordIndex;
          // limit reduces to length - length % 4; a 7-byte array has one word at 0 and 3 leftover
          // bytes.
          long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          if (below != 0) {
            state = 196573321;
          } else {
            state = 145880015;
          }
          if (below != 0) {
            state = -826922365;
          }
          continue;
        }
        case -625567707:
          return;
        case 172635213: {
          // The NaN comparison gives 1, so flag stays 1 and the next state is -34715366. The key
          // byte at length - tailCount must still be in range.
          int length = dataBytes.length;
          int negCount = 0 - tailCount;
          double keyValue = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
          if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
            flag = 0;
          }
          if (flag != 0) {
            state = -34715366;
          } else {
            state = 196573321;
          }
          tailIndex = tailCount;
          continue;
        }
        case 614184219: {
          // One leftover byte: data and key at length - tailIndex are XORed as k + d - 2*(k & d),
          // and the result goes to the index that MathOpsSubtract.subtractAndAdd returns.
          int length = dataBytes.length;
          int negTail = 0 - tailIndex;
          int offset = MathOpsMultiplyAdd.multiplyAdd(negTail, -4, 1, length);
          int lengthForData = dataBytes.length;
          byte dataByte = dataBytes[(lengthForData ^ negTail) + (lengthForData & negTail) * 2];
          int lengthForKey = dataBytes.length;
          int tail = 0 - negTail;
          byte keyByte = keyBytes[(~tail & lengthForKey) * 2 - (lengthForKey ^ tail)];
          dataBytes[MathOpsSubtract.subtractAndAdd(0, length & 2 | offset, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                  - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
          // The two masks sum to -1 and share no bits, so this is tailIndex - 1; for example 3
          // becomes 2.
          tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
          long position = tailIndex;
          long limit = 2;
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 196573321 : 1298988808;
          if (below != 0) {
            break;
          }
          continue;
        }
        case 835516413: {
          // Setup: the test reduces to length - length % 4 <= 0, so an array under 4 bytes skips
          // the word pass.
          int length = data.length;
          int remainder = 0 - (0 - data.length % 4);
          if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
            flag = 0;
          }
          state = flag != 0 ? 196573321 : 145880015;
          if (flag != 0) {
            state = -826922365;
          }
          keyBytes = key;
          dataBytes = input;
          wordIndex = 0;
          continue;
        }
        case 1888416065: {
          // below is 1 only when length % 4 is 0, meaning there are no leftover bytes.
          tailCount = dataBytes.length % 4;
          long position = tailCount;
          long limit = 1;
          int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 196573321 : 1298988808;
          if (below != 0) {
            break;
          }
          continue;
        }
        default:
          state = 196573321;
          continue;
      }
      // Reached only by cases that break out of the switch.
      state = -518432968;
    }
  }

  @Override
  public void reportEvent(String errorType) {
    // A null errorType is dropped without a report. Every other call starts a new thread that
    // takes the same lock as performCheck, so it waits behind a running check; this inside the
    // lambda is the task itself.
    if(errorType == null)return;
    // Обработка выполняется в отдельном потоке
    new Thread(
            () -> {
              DetectionResult result;
              synchronized (this) {
              result = evaluate(
                      () -> {
                        // An error event gives false as the first argument and logs errorType
                        // under a decoded key.
                        DetectionResult r = new DetectionResult(false, true, true);
                        byte[] keyBytes = {};
                        decode(keyBytes, new byte[]{});
                        logDetail(
                                new String(keyBytes, StandardCharsets.UTF_8).intern(),
                                errorType
                        );

                        return r;
                      }
              );
              applyResult(result);
              }

            }
    ).start();
  }

  // ===== Внешние методы активности =====
  // 🔥 Вызов активности — простое касание
  @Override
  public void touch() {
    // Restarts the inactivity window that the next isSessionValid measures from.
    lastActivityMillis = System.currentTimeMillis();
  }

  @Override
  public void attach(Context context) {
    // не используется в данном типе задач
  }

  @Override
  public boolean isEnabled() {
    // Always false for this task type, as is isBlocked.
    return false;
  }

  @Override
  public boolean isBlocked() {
    return false;
  }
}
