/*
 * A listener fixed at construction gets onAppForeground on each onStart and onAppBackground on
 * each onStop. The owner argument is ignored, so whichever lifecycle this is registered on decides
 * when the calls come.
 */
package com.zallador.talsec_security.security;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

// Turns the process lifecycle's start and stop into foreground and background calls.
public class LifecycleObserver implements DefaultLifecycleObserver {
    public final ForegroundListener listener;

    public LifecycleObserver(ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        listener.onAppForeground();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        listener.onAppBackground();
    }

    public interface ForegroundListener {
        void onAppForeground();

        void onAppBackground();
    }
}
