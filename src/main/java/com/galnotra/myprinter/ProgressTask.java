/*
 * Passes owner.lastProgress, read when run() executes, to the job's callback, which must be an
 * UpdateCallback or the cast throws.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.UpdateCallback;

public final class ProgressTask implements Runnable {
    //把打印任务的进度回调给 UpdateCallback
    public final PrintJob owner;

    public ProgressTask(PrintJob job) {
        this.owner = job;
    }

    @Override
    public final void run() {
        ((UpdateCallback) owner.info.callback).onProgress(owner.lastProgress);
    }
}
