/*
 * Relays OnCallback results to the main thread by posting a RelayResultTask for the owning
 * PrintImgSession with the message, code and list.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.OnCallback;

import java.util.List;

public final class CallbackRelay implements OnCallback {
    public final PrintImgSession owner;
    public CallbackRelay(PrintImgSession session) {
        super();
        owner = session;
    }
    @Override
    public final void onCallback(String msg, int code, List list) {

        // Null or empty lists are dropped, so no task is posted for them.
        if (list != null && list.isEmpty() == false) {
            // Deliver the result on the main handler
            final RelayResultTask runnable = new RelayResultTask(this, list, code, msg);
            final ProtocolUtils.MainHandler mainHandler = ProtocolUtils.MainHandler.getInstance();
            mainHandler.handler.post(runnable);
        }
    }
}
