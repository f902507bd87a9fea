package com.galnotra.base.listen;

/**
 * Hears a printer connect, fail to connect and close.
 */
public interface ConnectListener {
    default void onConneted() {
    }

    default void onConnetFailed(String msg) {
    }

    default void closed() {
    }
}
