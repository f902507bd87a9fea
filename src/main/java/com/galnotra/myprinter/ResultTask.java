/*
 * Delivers a prepared TaskCallBean to the job's callback through sendStatus when run, and does
 * nothing if the job has no callback. The callback is read from job.info at run time.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.TaskCallback;

public final class ResultTask implements Runnable {
    public final PrintJob job;
    public final TaskCallBean bean;

    public ResultTask(PrintJob job, TaskCallBean bean) {
        this.job = job;
        this.bean = bean;
    }

    @Override
    public final void run() {
        TaskCallback taskCallback = job.info.callback;
        if (taskCallback != null) {
            taskCallback.sendStatus(bean);
        }
    }
}
