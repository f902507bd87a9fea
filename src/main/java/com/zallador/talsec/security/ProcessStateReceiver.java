/*
 * Links a broadcast receiver and a scheduled check task to the app's process lifecycle.
 * startMonitoring registers the receiver on the application context, starts the task's scheduling
 * and adds a lifecycle observer; moving to the background unregisters the receiver and stops
 * scheduling, and returning to the foreground refreshes the flag config, registers again and
 * restarts scheduling. isRegistered, guarded by the synchronized register and unregister methods,
 * keeps both calls from being repeated. Incoming intents are routed by which of three extras they
 * carry: to handleMessage, to the task's event report, or to unregistering. Every extra name,
 * expected value and the filter action is kept as bytes and decoded by the static decode loop.
 */
package com.zallador.talsec.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zallador.talsec_security.security.LifecycleObserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ProcessStateReceiver extends BroadcastReceiver implements LifecycleObserver.ForegroundListener {
    /**
     * Built once in the static initializer from a decoded action string, and shared by every
     * instance.
     */
    public static final IntentFilter receiverFilter;
    public static final String PRIMARY_CONSTANT;
    public static final String SECONDARY_CONSTANT;
    public static final String TERTIARY_CONSTANT;
    public static final String QUATERNARY_CONSTANT;
    public static final String QUINARY_CONSTANT;
    public final Context context;
    public final ScheduledCheckTask callback;
    public final FlagConfig.FlagHandler config;
    /**
     * The process-wide lifecycle from ProcessLifecycleOwner, so foreground and background here
     * mean the whole app, not a single activity.
     */
    public final Lifecycle lifecycle;
    /**
     * Tracks whether this receiver is registered right now; read and written only inside the
     * synchronized register and unregister methods.
     */
    public boolean isRegistered = false;
    /**
     * Passes this object as the ForegroundListener, so lifecycle changes come back through
     * onAppForeground and onAppBackground.
     */
    public final LifecycleObserver lifecycleObserver = new LifecycleObserver(this);

    public ProcessStateReceiver(Context context, ScheduledCheckTask callback, FlagConfig.FlagHandler config) {
        this.context = context;
        this.callback = callback;
        this.config = config;
        this.lifecycle = ProcessLifecycleOwner.get().getLifecycle();
    }

    @Override
    public void onAppForeground() {
        // The config is refreshed before the receiver is registered again, so intents that arrive
        // after that see the current flags.
        config.refresh();
        registerReceiver(this.context);
        // Background stopped the scheduled checks, so they start again here.
        if (callback != null) {
            callback.startScheduling();
        }
    }

    @Override
    public void onAppBackground() {
        // unregisterReceiver also stops the scheduled checks, so going to the background stops
        // both.
        unregisterReceiver(this.context);
    }

    /**
     * Synchronized, like registerReceiver, so the isRegistered check and the platform call happen
     * as one step.
     */
    public synchronized void unregisterReceiver(Context context) {
        if (context != null) {
            // Android throws IllegalArgumentException when it is asked to unregister a receiver
            // that is not registered, so this flag keeps a second call harmless.
            if (isRegistered) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    applicationContext.unregisterReceiver(this);
                    isRegistered = false;
                }
            }
        }

        // Scheduling is stopped even when context is null or the receiver was not registered.
        if (callback != null) {
            callback.stopScheduling();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The three extras are checked in a fixed order and only the first one present is acted
        // on.
        if (intent != null) {
            byte[] firstNameBytes = {};
            decode(firstNameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Each extra name is decoded twice, once for hasExtra and once for getStringExtra;
            // both arrays have to decode to the same name.
            if (intent.hasExtra(new String(firstNameBytes, charset).intern())) {
                byte[] firstReadBytes = {};
                decode(firstReadBytes, new byte[]{});
                String message = intent.getStringExtra(new String(firstReadBytes, charset).intern());
                if (message != null) {
                    handleMessage(message);
                }
            } else {
                byte[] secondNameBytes = {};
                decode(secondNameBytes, new byte[]{});
                if (intent.hasExtra(new String(secondNameBytes, charset).intern())) {
                    byte[] secondReadBytes = {};
                    decode(secondReadBytes, new byte[]{});
                    String event = intent.getStringExtra(new String(secondReadBytes, charset).intern());
                    // An event is dropped when there is no callback, but the check for the later
                    // extras is still skipped.
                    if (event != null && callback != null) {
                        callback.reportEvent(event);
                    }
                } else {
                    byte[] thirdNameBytes = {};
                    decode(thirdNameBytes, new byte[]{});
                    if (intent.hasExtra(new String(thirdNameBytes, charset).intern())) {
                        byte[] thirdReadBytes = {};
                        decode(thirdReadBytes, new byte[]{});
                        String value = intent.getStringExtra(new String(thirdReadBytes, charset).intern());
                        if (value != null) {
                            byte[] expectedBytes = {16, 98};
                            decode(expectedBytes, new byte[]{});
                            // Only an exact match of the decoded value unregisters the receiver,
                            // which also stops scheduling.
                            if (value.equals(new String(expectedBytes, charset).intern())) {
                                unregisterReceiver(context);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the message equals the decoded value and a callback exists, the task is touched and the
     * method returns right away.
     */
    public final void handleMessage(String message) {
        byte[] expectedBytes = {-98, 48};
        decode(expectedBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (message.equals(new String(expectedBytes, charset).intern())) {
            if (callback != null) {
                callback.touch();
                return;
            }
        }
        // the decoded values below are discarded
        byte[] firstUnusedBytes = {-32, -89};
        // These two decodes run whenever the matching branch does not return: on any other
        // message, or on a match with no callback.
        decode(firstUnusedBytes, new byte[]{});
        new String(firstUnusedBytes, charset).intern();
        byte[] secondUnusedBytes = {};
        decode(secondUnusedBytes, new byte[]{});
        new String(secondUnusedBytes, charset).intern();
    }

    /**
     * With a null context nothing is registered or scheduled, yet the lifecycle observer is still
     * added, so a later foreground event can register with the stored context.
     */
    public void startMonitoring(Context context) {
        if (context != null) {
            registerReceiver(context);
            if (callback != null) {
                callback.startScheduling();
            }
        }
        // Adding the observer last means registration and scheduling have already run once before
        // any lifecycle callback.
        lifecycle.addObserver(lifecycleObserver);
    }

    public void stopMonitoring() {
        // The observer is removed first, so a foreground event cannot register the receiver again
        // after it is unregistered here.
        lifecycle.removeObserver(lifecycleObserver);
        unregisterReceiver(this.context);
    }

    /**
     * Registers on the application context, the same context unregisterReceiver uses, so both
     * calls act on one registration.
     */
    public final synchronized void registerReceiver(Context context) {
        if (context != null && !isRegistered) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(this, receiverFilter,  Context.RECEIVER_NOT_EXPORTED);
                } else {
                    applicationContext.registerReceiver(this, receiverFilter);
                }
                // Set only after a registration call that did not throw, so a failed call leaves
                // the flag false.
                isRegistered = true;
            }
        }
    }

        static {
            // string constants encrypted
            byte[] primaryBytes = {};
            // Each constant is decoded in place before it becomes a UTF-8 string; the filter
            // action is decoded last, just before receiverFilter is built.
            decode(primaryBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            PRIMARY_CONSTANT = new String(primaryBytes, charset).intern();
            byte[] secondaryBytes = {};
            decode(secondaryBytes, new byte[]{});
            SECONDARY_CONSTANT = new String(secondaryBytes, charset).intern();
            byte[] tertiaryBytes = {};
            decode(tertiaryBytes, new byte[]{});
            TERTIARY_CONSTANT = new String(tertiaryBytes, charset).intern();
            byte[] quaternaryBytes = {};
            decode(quaternaryBytes, new byte[]{});
            QUATERNARY_CONSTANT = new String(quaternaryBytes, charset).intern();
            byte[] quinaryBytes = {-118, 32};
            decode(quinaryBytes, new byte[]{});
            QUINARY_CONSTANT = new String(quinaryBytes, charset).intern();
            byte[] actionBytes = {};
            decode(actionBytes, new byte[]{});
            String action = new String(actionBytes, charset).intern();
            // receiverFilter is final and assigned only here, so every registration uses this one
            // action.
            receiverFilter = new IntentFilter(action);
    }

    // Decodes the data array in place with the given key.
    public static void decode(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tail = 0;
        // The loop keeps this value between passes, and each case sets it to pick the next step.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int flag = 1;
            // As in the other decode loop, the state is mixed into a switch label, so states and
            // case labels are different numbers.
            int combined = MathOpsMerge.merge(stateHigh, stateLow, 1, -1 - stateHigh | -1 - stateLow);
            int mixed = (combined ^ 0xf3f8baed) + (combined & 0xf3f8baed) * 2;
            switch (mixed - 814310662 - (mixed & 0xcf769afa) * 2) {
                // Reads the key byte at buffer.length minus remainder only for a NaN comparison,
                // which is always false, so flag stays 1 and state becomes 1565752577.
                case -2000520841:
                    {
                        int length = buffer.length;
                        int rem = 0 - (0 - remainder);
                        double probe = (byte) keyBytes[(length & ~rem) * 2 - (length ^ rem)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tail keeps the count of trailing bytes for the byte-by-byte cases.
                        tail = remainder;
                        continue;
                    }
                // Handles one 4-byte block at offset as little-endian words, as in
                // BaseController's loop but with a different way to combine key and data.
                case -870579640:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        // For offset 4, ~4 | 0xfffffffd is -1, so the index is 7 - 1 = 6, which is
                        // offset + 2.
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyByte2Shifted | keyTopShifted) - (keyByte2Shifted & 0xb46b5cf6 | keyTopShifted));
                        int index1 = MaskBlend.apply(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // a + b - (a & b) is a | b, and (x & ~y) + y is x | y, so keyWord is the
                        // OR of the four shifted key bytes.
                        int keyWord = (keyByte1Shifted + keyUpper - (keyByte1Shifted & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) buffer[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataTopShifted | (~dataByte2Shifted | 0xaf2f3113)) - (dataByte2Shifted & 0xaf2f3113 | dataTopShifted));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataHigh = MathOpsMerge.merge(dataByte1Shifted, dataUpper, 1, -1 - dataByte1Shifted | -1 - dataUpper);
                        // x - 1 - (~y | x) reduces to x | y, so dataWord is dataHigh OR the lowest
                        // data byte.
                        int dataWord = dataHigh - 1 - (~(buffer[offset] & 0xff) | dataHigh);
                        double probe = keyWord;
                        // Comparing with NaN yields 1 and 1 >>> 31 is 0, so no shift happens.
                        int shiftedKey = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ b) + (a & b) * 2 is a + b, so salted is keyWord + 0xe715d017.
                        int salted = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - (a & b) * 2 is a ^ b, so each block becomes salted XOR dataWord.
                        int result = salted + dataWord - (salted & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // offset moves on by 4, from 0 to 4 and from 4 to 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int tailLength = IndexOffsetMath.offset(buffer.length, 4, 0, 0);
                        long lhs = offset;
                        long rhs = (length & ~tailLength) * 2 - (length ^ tailLength);
                        // Another block follows while offset is still below the bound computed
                        // just above.
                        if (((lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // A length that is a multiple of 4 leaves remainder 0, which takes the
                        // first constant.
                        remainder = buffer.length % 4;
                        long lhs = remainder;
                        long rhs = 1;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // Combines two key bytes; their indexes come from the MathOps helpers.
                case 298177592:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int target = MathOpsSubtract.subtractAndAdd(0, length & 2 | MathOpsMultiplyAdd.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[target];
                        int bufferLength = buffer.length;
                        int back = 0 - negTail;
                        int mask = back | bufferLength;
                        byte other = keyBytes[MathOpsOffset.offsetMultiplied(back, 2, mask, bufferLength ^ back ^ mask)];
                        // (a ^ b) + (a & b) * 2 is a + b, so the target key byte becomes the byte
                        // sum of other and current, written into the caller's key array.
                        keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    // The only exit; data has been rewritten in place by then.
                    return;
                // Rewrites the trailing byte at buffer.length - tail; every index expression here
                // reduces to that value, for example 5 for length 6 and tail 1.
                case 975213712:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int bufferLength = buffer.length;
                        int inverted = ~negTail;
                        byte dataByte = buffer[(bufferLength | negTail) - (0xd8e528c6 & inverted & bufferLength) + ((0xd8e528c6 | negTail) & bufferLength)];
                        int size = buffer.length;
                        byte keyByte = keyBytes[(size ^ inverted) + (size | negTail) * 2 + 1];
                        // k - d + 2*(~k & d) is k ^ d, so the trailing byte becomes key byte XOR
                        // data byte.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // tail - 1 is stored as the next remainder; tail below 2 means this was
                        // the last trailing byte.
                        remainder = ~tail + tail * 2;
                        long lhs = tail;
                        long rhs = 2;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // First step of each call: it sets keyBytes, buffer and offset, and (a &
                        // ~b) - (~a & b) = a - b tests whether length - length % 4 > 0.
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
