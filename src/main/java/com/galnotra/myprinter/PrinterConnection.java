/*
 * Keeps the connection flag and listener, and reports state changes by posting ConnectStateTask to
 * the main handler with code 1 for connected, 2 for failed with a message, and 3 for closed. Here
 * only onConnected writes isConnect.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.ConnectListener;

public abstract class PrinterConnection {//一个抽象类，提供了打印机连接状态的管理

    protected boolean isConnect;
    protected ConnectListener listener;

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    public abstract boolean isConnect();

    public abstract void disconnect_SDK(String msg);
    //当连接成功时，调用 onConnected() 方法，并将 isConnect 设置为 true ；当连接失败时，调用 onConnectFailed() 方法，并传递相应的失败原因；当连接关闭时，调用 onClosed() 方法。
    public void onConnected() {
        // The flag is set before posting, so it already reads true when the posted task runs.
        isConnect = true;
        ProtocolUtils.MainHandler.getInstance().handler.post(new ConnectStateTask(this, 1, null));
    }

    public void onConnectFailed(String msg) {
        ProtocolUtils.MainHandler.getInstance().handler.post(new ConnectStateTask(this, 2, msg));
    }


    public void onClosed() {
        ProtocolUtils.MainHandler.getInstance().handler.post(new ConnectStateTask(this, 3, null));
    }
}
