/*
 * Delivers one TaskCallBean on the thread that runs it. It goes first to the per-command callback
 * and then, when notifyOwner is set, to the owner's shared taskCallback. what selects the method:
 * 1 calls sendStatus and 2 calls readCall; any other value delivers nothing.
 */
package com.galnotra.myprinter;

import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.TaskCallback;

public final class CallbackRunnable implements Runnable {
    public final CommandPrinter owner;
    public final TaskCallback callback;
    /**
     * When true, the owner's taskCallback also gets the bean, even if callback is null.
     */
    public final boolean notifyOwner;
    public final int what;
    public final TaskCallBean bean;

    public CallbackRunnable(CommandPrinter owner, TaskCallback callback, boolean notifyOwner, int what, TaskCallBean bean) {
        this.owner = owner;
        this.callback = callback;
        this.notifyOwner = notifyOwner;
        this.what = what;
        this.bean = bean;
    }

    @Override
    public final void run() {
        TaskCallback localCallback = callback;
        if (localCallback != null) {
            switch (what) {
                case 1:
                    localCallback.sendStatus(bean);
                    break;
                case 2:
                    localCallback.readCall(bean);
                    break;
            }
        }

        if (notifyOwner) {
            // Read when run() executes, not when the runnable was built, so a callback set through
            // setTaskCallback after posting is still used.
            localCallback = owner.taskCallback;
            if (localCallback != null) {
                switch (what) {
                    case 1:
                        localCallback.sendStatus(bean);
                        break;
                    case 2:
                        localCallback.readCall(bean);
                        break;
                }
            }
        }
    }
}
