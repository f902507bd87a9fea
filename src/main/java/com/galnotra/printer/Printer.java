/*
 * Public printer API over BasePrinter. It turns Command objects into queued tasks by converting
 * each with getData and using its type string as the task type. It also exposes connect, listener,
 * helper, clearing, release and data-to-string calls that pass through to the base class.
 */
package com.galnotra.printer;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.ConnectListener;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.myprinter.BasePrinter;

public abstract class Printer extends BasePrinter {

    @Override
    public void connect(DeviceItem deviceItem) {
        super.connect(deviceItem);
    }

    /**
     * 主动断开连接
     */
    public void disconnect() {
        // Passes a fixed reason string so this disconnect can be told apart from internal ones.
        disconnect_SDK("外部触发公共断开接口");
    }

    /**
     * 直接添加任务，不带标识和回调
     *
     * @param command 当前执行命令
     */
    public void addTask(final Command command, boolean prior) {
        // Queues the converted bytes with no tag and no callback. The prior flag is passed through
        // unchanged.
        addTask(getData(command), command.type, null, prior, null);
    }

    /**
     * 直接添加任务，带标识和回调
     *
     * @param command 当前执行命令
     * @param tag     命令标识
     */
    public void addTask(final Command command, String tag, boolean prior, TaskCallback callback) {
        // Unlike the shorter overload, this one carries a tag and a callback with the task.
        addTask(getData(command), command.type, tag, prior, callback);

    }

    /**
     * 设置连接监听器
     *
     * @param listener 监听
     */
    @Override
    public void setListener(ConnectListener listener) {
        super.setListener(listener);
    }

    /**
     * 获取有效的连接设备对象
     */
    @Override
    public DeviceItem getDeviceItem() {
        return super.getDeviceItem();
    }

    /**
     * 获取打印设置对象
     */
    @Override
    public PrintImgHelper getHelper() {
        // Creates the helper lazily on first request, so the inherited getter always returns a
        // PrintImgHelper bound to this printer.
        if (helper == null) helper = new PrintImgHelper(this);
        return super.getHelper();
    }

    @Override
    public void clearTask() {
        super.clearTask();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * 数据转字符串
     */
    @Override
    public String data2Str(String type, byte[] data) {
        return super.data2Str(type, data);
    }

    public String data2Str(TaskCallBean bean) {
        // Returns null for a null bean instead of throwing. Otherwise it reads the bean's type and
        // data.
        if (bean == null) return null;
        return super.data2Str(bean.type, bean.data);
    }

    @Override
    public void addTask(byte[] data, String type, String tag, boolean prior, TaskCallback callback) {
        super.addTask(data, type, tag, prior, callback);
    }

    /**
     * @return 是否连接
     */
    @Override
    public boolean isConnect() {
        return false;
    }
}
