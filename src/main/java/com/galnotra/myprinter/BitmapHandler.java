package com.galnotra.myprinter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Turns the image data of a message into print commands on the session's bitmap thread.
 */
public final class BitmapHandler extends Handler {
    public final PrintImgSession owner;

    public BitmapHandler(PrintImgSession session, Looper looper) {
        super(looper);
        owner = session;
    }

    @Override
    public void handleMessage(Message message) {
        PrintImgSession.handleImgDatas(owner, message);
    }
}
