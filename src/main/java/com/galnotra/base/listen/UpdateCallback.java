package com.galnotra.base.listen;

/**
 * A TaskCallback that also hears a firmware update's progress in percent.
 */
public abstract class UpdateCallback extends TaskCallback {
    public void onProgress(int progress) {
    }
}
