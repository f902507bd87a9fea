/*
 * Delivers one connection state change to the owner's ConnectListener: state 1 reports connected,
 * 2 first calls disconnect_SDK and then reports the failure message, 3 reports closed. Any other
 * state, or a null listener, does nothing.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.ConnectListener;

/**
 * 通知连接监听
 */
public final class ConnectStateTask implements Runnable {
    public final PrinterConnection owner;
    public final int state;
    public final String message;

    public ConnectStateTask(PrinterConnection owner, int state, String message) {
        this.owner = owner;
        this.state = state;
        this.message = message;
    }

    @Override
    public final void run() {
        PrinterConnection printerConnection = owner;
        ConnectListener connectListener = printerConnection.listener;
        if (connectListener == null) {
            return;
        }
        if (state == 1) {
            connectListener.onConneted();
        } else if (state == 2) {
            printerConnection.disconnect_SDK("SDK 连接失败, connectListener 触发 disconnect_SDK() 断开连接");
            owner.listener.onConnetFailed(message);
        } else if (state == 3) {
            connectListener.closed();
        }
    }
}
