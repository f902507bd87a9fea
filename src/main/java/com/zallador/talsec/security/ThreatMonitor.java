/*
 * Keeps a set of bit flags reported through two event interfaces, logs them and broadcasts text
 * describing them to receivers inside the same app. After start, a background thread repeatedly
 * waits a random time, writes a log line at a randomly chosen level, sends a broadcast and records
 * the time; describeNow and describeElapsed read that time back. Every tag, message, intent
 * action, extra key and prefix is a byte array run through the static decrypt routine and then
 * decoded as UTF-8. Callers and the scheduler thread share flags, lastReportTime and random, and
 * start must run before stop has anything to cancel.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreatMonitor implements SecurityEvents.Reporter, SecurityEvents.FlagHandler {
    public static final int RETRY_DELAY = 4500;
    /**
     * Eight low bits all set; getStatus compares flags against this value to pick its prefix.
     */
    public static final int ALL_FLAGS = 0xFF;

    public final Context context;
    /**
     * Used by sleepRandom and emitRandomLog on the scheduler thread, and also by emitRandomLog
     * when reportFlags runs on a caller thread.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Null until start runs; stop checks for that before shutting it down.
     */
    public ScheduledExecutorService scheduler;
    public ScheduledFuture<?> scheduledTask;
    /**
     * Grows only through addFlag, by adding a flag's value when its bits are not all present yet.
     */
    public int flags = 0;
    /**
     * Null until the first emitRandomLog finishes; volatile because the scheduler thread writes it
     * and other threads read it through describeNow.
     */
    public volatile Long lastReportTime = null;

    /**
     * The context may be null, in which case broadcastValue sends nothing.
     */
    public ThreatMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void addFlag(int flag) {
        // Returns early only when every bit of flag is already set; for example flags 0b0101 with
        // flag 0b0100 changes nothing.
        if ((flags & flag) == flag) {
            return;
        }
        // Adding a new single bit is the same as setting it, e.g. 0b0001 + 0b0010 gives 0b0011.
        flags += flag;
        // Each string below comes from running a byte array through decrypt and decoding it as
        // UTF-8; intern returns the pooled instance of that text.
        Charset charset = StandardCharsets.UTF_8;
        byte[] formatBytes = {};
        decrypt(formatBytes, new byte[]{});
        String base = new String(formatBytes, charset).intern();
        // The decoded text serves as a format pattern, filled with the updated flags value.
        String logMessage = String.format(base, flags);
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        String debugTag = new String(tagBytes, charset).intern();
        Log.v(debugTag, logMessage);
        byte[] typeBytes = {};
        decrypt(typeBytes, new byte[]{});
        String intentType = new String(typeBytes, charset).intern();
        // The broadcast text is a prefix followed by the flags in decimal, so flags 3 appends "3".
        broadcastValue(intentType + flags);
    }

    @Override
    public void reportFlags() {
        // Logs and broadcasts the current flags without changing them, then emits one random log,
        // which also refreshes lastReportTime.
        Charset charset = StandardCharsets.UTF_8;
        byte[] formatBytes = {};
        decrypt(formatBytes, new byte[]{});
        String baseFormat = new String(formatBytes, charset).intern();
        String logMessage = String.format(baseFormat, flags);
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        String logTag = new String(tagBytes, charset).intern();
        Log.v(logTag, logMessage);
        byte[] summaryBytes = {};
        decrypt(summaryBytes, new byte[]{});
        String summary = new String(summaryBytes, charset).intern();
        broadcastValue(summary + flags);
        emitRandomLog();
    }

    @Override
    public String describeNow() {
        // Wall-clock time, matching how emitRandomLog records lastReportTime, so a clock change
        // can make the difference negative.
        long now = System.currentTimeMillis();
        return describeElapsed(now);
    }

    @Override
    public String getStatus() {
        StringBuilder builder;
        String base;
        // The prefix depends on whether all eight bits are present: 0xFF takes this branch, 0x7F
        // takes the other.
        if (flags == ALL_FLAGS) {
            builder = new StringBuilder();
            byte[] baseBytes = {};
            decrypt(baseBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            base = new String(baseBytes, charset);
        } else {
            builder = new StringBuilder();
            byte[] baseBytes = {};
            decrypt(baseBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            base = new String(baseBytes, charset);
        }
        // The result is the prefix followed by flags in decimal, e.g. the prefix then "255".
        return builder.append(base.intern()).append(flags).toString();
    }

    public void start() {
        // One thread, so runs of the periodic task never overlap.
        scheduler = Executors.newScheduledThreadPool(1);
        // The 5-second delay is measured from the end of each run, and each run first sleeps 1 to
        // 4.5 seconds, so runs start about 6 to 9.5 seconds apart; the first run starts at once.
        scheduledTask = scheduler.scheduleWithFixedDelay(() -> {
            sleepRandom();
            emitRandomLog();
        }, 0L, 5L, TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduledTask != null) {
            // Passing true interrupts a run that is sleeping in sleepRandom.
            scheduledTask.cancel(true);
        }
        if (scheduler != null) {
            // After shutdown the executor starts no new runs.
            scheduler.shutdown();
        }
    }

    public final void sleepRandom() {
        // nextInt(3500) yields 0 to 3499, so the sleep lasts 1000 to 4499 milliseconds.
        long delay = random.nextInt(3500) + 1000;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt status so the executor thread still sees the cancellation
            // after the sleep ends.
            Thread.currentThread().interrupt();
        }
    }

    public final void emitRandomLog() {
        // Yields 0 to 3; cases 0, 1 and 3 log at warning level and case 2 at debug level.
        int choice = random.nextInt(4);
        Charset charset = StandardCharsets.UTF_8;
        switch (choice) {
            case 0: {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String logTag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                decrypt(messageBytes, new byte[]{});
                String message = new String(messageBytes, charset).intern();
                Log.w(logTag, message);
                break;
            }
            case 1: {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String logTag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                decrypt(messageBytes, new byte[]{});
                String message = new String(messageBytes, charset).intern();
                Log.w(logTag, message);
                break;
            }
            case 2: {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String logTag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                decrypt(messageBytes, new byte[]{});
                String message = new String(messageBytes, charset).intern();
                Log.d(logTag, message);
                break;
            }
            case 3: {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String logTag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                decrypt(messageBytes, new byte[]{});
                String message = new String(messageBytes, charset).intern();
                Log.w(logTag, message);
                break;
            }
            default: {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String logTag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                decrypt(messageBytes, new byte[]{});
                String message = new String(messageBytes, charset).intern();
                Log.w(logTag, message);
                break;
            }
        }
        // This is the only call here that passes a non-empty data array to decrypt.
        byte[] valueBytes = {-36, 84};
        decrypt(valueBytes, new byte[]{});
        String broadcastValue = new String(valueBytes, charset).intern();
        broadcastValue(broadcastValue);
        // Set after the broadcast, so describeElapsed measures from the end of the latest report.
        lastReportTime = System.currentTimeMillis();
    }

    public final void broadcastValue(String intentExtra) {
        // Without a context no intent can be built or sent.
        if (context != null) {
            Charset charset = StandardCharsets.UTF_8;
            byte[] actionBytes = {};
            decrypt(actionBytes, new byte[]{});
            String action = new String(actionBytes, charset).intern();
            Intent intent = new Intent(action);
            // Limiting the intent to this app's package means only receivers within the app get
            // it.
            intent.setPackage(context.getPackageName());
            byte[] keyBytes = {};
            decrypt(keyBytes, new byte[]{});
            String extraKey = new String(keyBytes, charset).intern();
            // The caller's text travels as a string extra under the decoded key.
            intent.putExtra(extraKey, intentExtra);
            context.sendBroadcast(intent);
        }
    }

    public final String describeElapsed(Long now) {
        String msg;
        Charset charset = StandardCharsets.UTF_8;
        // Four outcomes: no report yet, negative elapsed time, under ten seconds, and ten seconds
        // or more.
        if (lastReportTime == null) {
            byte[] msgBytes = {};
            decrypt(msgBytes, new byte[]{});
            msg = new String(msgBytes, charset);
        } else {
            // Example: last report at 1000 and now at 8000 gives 7000, which takes the
            // under-ten-seconds branch; now at 12000 gives 11000 and takes the last branch.
            long elapsed = now - lastReportTime;
            if (elapsed < 0) {
                byte[] msgBytes = {};
                decrypt(msgBytes, new byte[]{});
                msg = new String(msgBytes, charset);
            } else if (elapsed < 10_000) {
                byte[] msgBytes = {};
                decrypt(msgBytes, new byte[]{});
                msg = new String(msgBytes, charset);
            } else {
                byte[] msgBytes = {};
                decrypt(msgBytes, new byte[]{});
                msg = new String(msgBytes, charset);
            }
        }
        return msg.intern();
    }

    /** Deobfuscates {@code data} in place; {@code key} is altered as well. */
    public static void decrypt(byte[] data, byte[] key) {
        // source aliases data, so every write through buf changes the caller's array in place.
        byte[] source = data;
        byte[] keyBuf = null;
        // Each loop pass transforms state into a selector and the switch runs the matching case,
        // which sets state for the next pass; a case that breaks resets state after the switch.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buf = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006: {
                    int length = buf.length;
                    int negRemainder = 0 - remainder;
                    // Every comparison with NaN is false, so the expression always yields 1 and
                    // state always becomes 935800592; tailIndex then starts at remainder.
                    double probe = (byte) keyBuf[MathOpsSubtract.subtractAndAdd(0,
                            length & 2 | MathOpsMultiplyAdd.multiplyAdd(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                    state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0
                            ? 935800592
                            : -1671996003;
                    tailIndex = remainder;
                    continue;
                }
                case -1486048729: {
                    int length = data.length;
                    // length minus tail is the count of bytes in complete 4-byte groups: length 6
                    // leaves 4 and has groups, length 3 leaves 0.
                    int tail = 0 - (0 - data.length % 4);
                    int hasBlocks;
                    if ((length & ~tail) - (~length & tail) <= 0) {
                        hasBlocks = 0;
                    } else {
                        hasBlocks = 1;
                    }
                    state = hasBlocks != 0 ? -1515449616 : 935800592;
                    if (hasBlocks == 0) {
                        state = -10521562;
                    }
                    // Working variables are set here: the caller's key and data arrays, with
                    // processing starting at offset 0.
                    keyBuf = key;
                    buf = source;
                    offset = 0;
                    continue;
                }
                case -497756741: {
                    int length = buf.length;
                    int negTail = 0 - tailIndex;
                    // Reduces to length minus tailIndex; the other index on the next lines reduces
                    // to the same position, so the key byte there is recomputed from itself.
                    int target = (length | negTail) * 2 - (length ^ negTail);
                    byte current = keyBuf[target];
                    int bufLength = buf.length;
                    byte other = keyBuf[(negTail | bufLength) - (0x45569591 & ~negTail & bufLength)
                            + ((negTail | 0x45569591) & bufLength)];
                    keyBuf[target] = (byte) ((byte) ((byte) (other ^ ~current)
                            + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                    break;
                }
                case 256719606: {
                    // For an offset that is a multiple of 4 the three indexes come out as
                    // offset+3, offset+2 and offset+1; e.g. offset 8 gives 8 | 0xfffffffc = -4, so
                    // 8 - 1 + 4 = 11.
                    int idx3 = offset - 1 - (offset | 0xfffffffc);
                    byte keyTop = keyBuf[idx3];
                    int keyTopMixed = (keyTop & 0x1000000) * (keyTop | 0x1000000)
                            + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                    int offsetPlus2 = offset + 2;
                    int idx2 = offsetPlus2 - (offset & 2);
                    int keyByte2 = keyBuf[idx2] & 0xff;
                    // For a value 0 to 255 bit 16 of its complement is set, so this equals the
                    // byte shifted left by 16; the 0x100 form likewise shifts by 8.
                    int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyPartial = MathOpsMerge.merge(keyShift2, keyTopMixed, 1, -1 - keyShift2 | -1 - keyTopMixed);
                    int idx1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                    int keyByte1 = keyBuf[idx1] & 0xff;
                    int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                    int keyHigh = keyShift1 - 1 - (~keyPartial | keyShift1);
                    int keyByte0 = keyBuf[offset] & 0xff;
                    int keyWord = ~((keyByte0 | (~keyHigh | 0xd2faa664)) - (keyHigh & 0xd2faa664 | keyByte0));
                    byte dataTop = buf[idx3];
                    int dataTopMixed = (dataTop & 0x1000000) * (dataTop | 0x1000000)
                            + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                    int dataByte2 = buf[idx2] & 0xff;
                    int dataByte1 = buf[idx1] & 0xff;
                    int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataByte0 = buf[offset] & 0xff;
                    int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                    double probe = keyWord;
                    // The NaN comparison yields 1 and 1 >>> 31 is 0, so the shift amount is 0 and
                    // keyShifted equals keyWord.
                    int keyShifted = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                    int dataPart = -659933419 - (dataTopMixed & 2 | 1983400305 - dataTopMixed);
                    // These add-style identities reduce to plain sums: dataPart2 is dataPart plus
                    // the shifted byte 2, dataPart3 adds byte 0, and dataWord adds byte 1 shifted
                    // by 8.
                    int dataPart2 = (dataPart ^ ~dataShift2) + (dataPart | dataShift2) * 2 + 1;
                    int dataPart3 = (dataPart2 ^ dataByte0) + (dataPart2 & dataByte0) * 2;
                    int dataWord = (dataPart3 | dataShift1) - (0x8249843b & ~dataShift1 & dataPart3)
                            + ((dataShift1 | 0x8249843b) & dataPart3);
                    int result = MathOpsMix.mix(keyShifted | dataWord, 2, keyShifted, dataWord);
                    // The mixed value is written back low byte first into the same four positions
                    // it was read from.
                    buf[offset] = (byte) result;
                    buf[idx1] = (byte) (result >>> 8);
                    buf[idx2] = (byte) (result >>> 16);
                    buf[idx3] = (byte) (result >>> 24);
                    // Adds 4 to an offset that is a multiple of 4: offset 4 gives (4 ^ 4) + (4 &
                    // 4) * 2 = 8.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = buf.length;
                    int negRemainder = 0 - buf.length % 4;
                    long position = offset;
                    // limit equals length minus length % 4, e.g. 8 for length 10; more is 1 only
                    // while offset is below it.
                    long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                    int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                case 1429728656: {
                    // remainder counts the trailing bytes outside full groups, and noTail is 1
                    // only when it is 0.
                    remainder = buf.length % 4;
                    long position = remainder;
                    long limit = 1;
                    int noTail = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    state = noTail != 0 ? -1216566512 : 935800592;
                    if (noTail != 0) {
                        continue;
                    }
                    state = -1058029970;
                    continue;
                }
                case 1870596681:
                    // The only exit from the loop.
                    return;
                case 1879000533: {
                    int length = buf.length;
                    int negTail = 0 - tailIndex;
                    int tailPos = 0 - negTail;
                    int mask = tailPos | length;
                    int bufLength = buf.length;
                    // Each index here reduces to length minus tailIndex, so length 6 with
                    // tailIndex 2 reads the key and data bytes at 4 and rewrites data byte 4.
                    byte current = buf[(tailPos ^ bufLength) - (~bufLength & tailPos) * 2];
                    int dataLength = buf.length;
                    byte keyByte = keyBuf[(negTail | dataLength) * 2 - (dataLength ^ negTail)];
                    buf[mask - tailPos * 2 + (length ^ tailPos ^ mask)] = (byte) ((byte) ~keyByte
                            + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                    // This equals tailIndex minus 1, so trailing bytes go from the first one after
                    // the groups up to the last, and finished is 1 once tailIndex was below 2.
                    remainder = ~tailIndex + tailIndex * 2;
                    long position = tailIndex;
                    long limit = 2;
                    int finished = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
            // Reached after any case that breaks, including the default.
            state = 935800592;
        }
    }
}
