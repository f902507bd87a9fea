package com.galnotra.base.listen;

import com.galnotra.base.bean.PrinterConstantPool;
import com.galnotra.base.bean.TaskCallBean;

/**
 * @ClassName TaskCallback
 */
public abstract   class  TaskCallback {



    public void readCall(TaskCallBean taskCallBean) {}

    public void  sendStatus(TaskCallBean taskCallBean) {}

    /**
     * Override to give a task its own timeout instead of the shared default.
     */
    public  int timeOut() {
        return PrinterConstantPool.PTINT_TIME_OUT;
    }

}
