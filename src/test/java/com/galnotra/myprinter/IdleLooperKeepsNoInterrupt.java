package com.galnotra.myprinter;

import android.os.MessageQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Android's idle looper sleeps in native code, which a Java interrupt neither wakes nor clears.
 * Robolectric's wakes on it and sets it again, so an interrupted idle looper thread spins with its
 * flag flickering, and the SDK's stopPrint (which interrupts its idle bitmap thread) could make
 * the next image be dropped at random. Here an idle looper drops the interrupt instead. Every
 * test takes it (robolectric.properties), as looper threads outlive a test class.
 */
@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class IdleLooperKeepsNoInterrupt extends ShadowPausedMessageQueue {
    @Implementation
    @Override
    protected void nativePollOnce(long ptr, int timeoutMillis) {
        super.nativePollOnce(ptr, timeoutMillis);
        Thread.interrupted();
    }
}
