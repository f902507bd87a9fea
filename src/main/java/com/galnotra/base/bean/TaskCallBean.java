package com.galnotra.base.bean;

/**
 * The result of one command, handed to a TaskCallback: status (1 done, -1 failed, -2 timed out, 0
 * system data), message, tag, command type and the printer's reply.
 */
public class TaskCallBean {
    public int status;
    public String msg;
    public String tag;
    public String type;
    public byte[] data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "TaskCallBean{status=" + status + ", msg='" + msg + "', tag='" + tag + "', type='" + type + "'}";
    }
}
