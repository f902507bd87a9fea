/*
 * Turns sent and read command results into TaskCallBeans and posts them to the main handler
 * through CallbackRunnable, with what 1 for send results and 2 for read results. After connecting,
 * checkDevName queues a "Dev name" task whose ConnectTaskCallback can call retryTask. retryTask
 * requeues the same bytes until the attempt limit forces a disconnect. Subclasses supply addTask,
 * which queues the command.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.ConnectListener;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.base.utils.NativeUtil;

public abstract class CommandPrinter extends PrinterConnection {
    public TaskCallback taskCallback;

    /**
     * Counts device-name attempts; checkDevName sets it to 1 before queueing the first one.
     */
    int retryCount = 0;

    //校验设备名称，第5次仍失败时断开连接
    public static void retryTask(CommandPrinter printer, byte[] bytes, ConnectListener callback) {
        // Pre-increment: from the 1 set by checkDevName, successive calls raise it to 2, 3 and 4,
        // and each queues another attempt. The call that reaches 5 reports failure, so at most
        // four device-name tasks are sent.
        if (++printer.retryCount == 5) {
            // The cast requires callback to be a BleConnectListener, which is what checkDevName
            // passes in.
            BleConnectListener listener = (BleConnectListener) callback;
            listener.owner.onConnectFailed("check Dev info failed! The SDK does not support this device!");
            listener.owner.disconnect_SDK("校验设备名称失败，SDK主动断开连接. msg :"
                    .concat("check Dev info failed! The SDK does not support this device!"));
            return;
        }
        printer.addTask(bytes, "Dev name", null, false, new ConnectTaskCallback(printer, bytes, callback));
    }

    public abstract void addTask(byte[] content, String tag, String type, boolean hasCall, TaskCallback callback);

    public void setTaskCallback(TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    public void checkDevName(byte[] bytes) {
        // With no name bytes, or when NativeUtil.test31() returns true, the printer is marked
        // connected without any device-name task.
        if (bytes == null) {
            onConnected();
            return;
        }
        if (NativeUtil.test31()) {
            onConnected();
            return;
        }
        BleConnectListener listener = new BleConnectListener(this);
        retryCount = 1;
        addTask(bytes, "Dev name", null, false, new ConnectTaskCallback(this, bytes, listener));
    }

    /**
     * Status codes passed to readCall: 0 for system data, 1 for OK, -1 for error and -2 for
     * timeout.
     */
    public void systemData(byte[] bytes) {
        readCall(new CommandInfo("SYSTEM", null, true, bytes, null), 0, "COMMAND_SYSTEM");
    }

    public void readOK(CommandInfo commandInfo) {
        readCall(commandInfo, 1, "COMMAND_OK");
    }

    public void readError(CommandInfo commandInfo) {
        readCall(commandInfo, -1, "COMMAND_FAIL");
    }

    public void readTimeOut(CommandInfo commandInfo) {
        // A timeout carries no content, so the bean's data ends up null.
        commandInfo.content = null;
        readCall(commandInfo, -2, "read time out");
    }

    public void sendCall(CommandInfo commandInfo, int status, String msg) {
        // Nothing is built or posted when neither the shared callback is requested nor a
        // per-command callback is set.
        if (commandInfo.hasCall || commandInfo.callback != null) {
            TaskCallBean bean = new TaskCallBean();
            bean.setStatus(status);
            bean.setMsg(msg);
            bean.setTag(commandInfo.tag);
            bean.setType(commandInfo.type);
            bean.data = commandInfo.content;
            // what 1 routes the bean to sendStatus; readCall below differs only in using what 2,
            // which routes it to readCall.
            ProtocolUtils.MainHandler.getInstance().handler.post(new CallbackRunnable(this, commandInfo.callback, commandInfo.hasCall, 1, bean));
        }
    }

    public void readCall(CommandInfo info, int status, String msg) {
        if (info.hasCall || info.callback != null) {
            TaskCallBean bean = new TaskCallBean();
            bean.setStatus(status);
            bean.setMsg(msg);
            bean.setTag(info.tag);
            bean.setType(info.type);
            bean.setData(info.content);
            ProtocolUtils.MainHandler.getInstance().handler.post(new CallbackRunnable(this, info.callback, info.hasCall, 2, bean));
        }
    }
}
