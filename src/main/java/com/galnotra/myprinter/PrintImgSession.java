/*
 * Manages image printing on two HandlerThreads. setImgDatas posts an ImgData list to the "bitmap"
 * thread, where handleImgDatas turns each bitmap into gray bytes and passes them to the printer's
 * encryCompress with compressCall. initHandler starts the "print" thread's handler by sending
 * readWhat, and run() collects PrintCommandBuilder jobs in builds. stopPrint interrupts both
 * threads and clears queued messages, image commands and builds. The next initHandler or
 * setImgDatas call replaces an interrupted thread.
 */
package com.galnotra.myprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galnotra.base.bean.ImgData;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.OnCallback;
import com.galnotra.base.listen.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PrintImgSession {//打印图片
    final BasePrinter printer;
    protected Handler mHandler = null;
    protected Handler bitmapHandler = null;
    List<PrintCommandBuilder> builds = new ArrayList<>();
    final Map<String, List<byte[]>> imgCommands = new HashMap<>();

    /**
     * Message codes for mHandler; readWhat is the one sent by initHandler, resetRead and
     * stopPrint.
     */
    int readWhat = 1;
    int writeWhat = 2;
    /**
     * Passed to encryCompress for every image handled on the bitmap thread.
     */
    OnCallback compressCall = new CallbackRelay(this);
    private HandlerThread printThread;
    private HandlerThread bitmapThread;

    public PrintImgSession(BasePrinter printer) {
        this.printer = printer;

    }

    public static void resetRead(PrintImgSession session) {
        // Requires that initHandler has already created mHandler. Pending messages are dropped
        // first, so only the new read message stays queued.
        session.mHandler.removeCallbacksAndMessages(null);
        session.mHandler.sendEmptyMessage(session.readWhat);
    }

    //在 bitmap 线程中把图片转换成灰度数据并压缩
    public static void handleImgDatas(PrintImgSession session, Message message) {
        Object obj = message.obj;
        if (obj != null) {
            List<ImgData> list = (List<ImgData>) obj;
            // Only the last three decimal digits of arg1 are used as the mode; for example,
            // printModelIndex 2003 gives mode 3.
            int mode = message.arg1 % 1000;
            for (ImgData data : list) {
                // Checked before each image, so an interrupt from stopPrint ends the loop between
                // images and skips the remaining items.
                Thread bitmapThread = session.bitmapThread;
                if (bitmapThread == null || bitmapThread.isInterrupted()) {
                    return;
                }
                if (data == null) {
                    continue;
                }
                byte[] bytes = data.getBytes();
                int w = data.getW();
                int h = data.getH();
                // Items with precomputed bytes keep their own w and h. Otherwise the size comes
                // from the bitmap and the bytes from bmp2Gray; items with neither are skipped.
                if (bytes == null) {
                    Bitmap bitmap = data.getBitmap();
                    if (bitmap == null) {
                        continue;
                    }
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                    bytes = session.printer.bmp2Gray(bitmap, data.getPrintModel(), mode);
                }
                session.printer.encryCompress(data.getName(), data.getPrintModel(), bytes, w, h,
                        session.compressCall);
            }
        }
    }

    /**
     * Reports status -1 with type PRINT_IMG straight on the calling thread, not through a handler;
     * does nothing without a callback.
     */
    public static void sendFailed(PrintImgSession session, TaskCallback callback, String tag, String msg) {
        if (callback == null) {
            return;
        }
        TaskCallBean bean = new TaskCallBean();
        bean.setStatus(-1);
        bean.setMsg(msg);
        bean.setTag(tag);
        bean.setType("PRINT_IMG");
        callback.sendStatus(bean);
    }

    public void initHandler() {
        if (printThread == null || printThread.isInterrupted()) {
            // A stopped thread is quit, and the handler moves to the new thread's looper.
            if (printThread != null) {
                printThread.quitSafely();
                mHandler = null;
            }
            printThread = new HandlerThread("print");
        }
        try {
            // Thread.start() throws on a thread that has already started; the exception is
            // swallowed, so later calls keep the running thread.
            printThread.start();
        } catch (Exception ignored) {
        }

        // A handler is built once per thread, because mHandler is nulled whenever the thread is
        // replaced.
        if (mHandler == null) {
            mHandler = new ImageBuildHandler(this, printThread.getLooper());//拿到printThread 的消息循环
        }
        // Pending messages are cleared first, so calling initHandler again restarts with a single
        // read message.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(readWhat);//其实就是handleMessage ( 1)
    }

    public void release() {
        stopPrint();
        if (mHandler != null) {
            // stopPrint has just queued a readWhat message; clearing here removes it, so nothing
            // is left queued on the print thread after release.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    public void run(PrintCommandBuilder printCommandBuilder) {
        // An empty builder is not queued; its callback, if any, gets status -1 with tag "null" at
        // once.
        if (printCommandBuilder.bytesList.isEmpty()) {
            TaskCallback callback = printCommandBuilder.callback;
            if (callback == null) {
                return;
            }

            TaskCallBean bean = new TaskCallBean();
            bean.setStatus(-1);
            bean.setMsg("No printing task added!");
            bean.setTag("null");
            bean.setType("PRINT_IMG");
            callback.sendStatus(bean);
            return;
        }
        builds.add(printCommandBuilder);
    }


    public void setImgDatas(int printModelIndex, List<ImgData> input) {
        // Null or empty input is ignored, and no thread is created.
        if (input != null && !input.isEmpty()) {
            //线程不存在或已中断时重新创建
            if (bitmapThread == null || bitmapThread.isInterrupted()) {
                if (bitmapThread != null) {
                    bitmapThread.quitSafely();
                    bitmapHandler = null;
                }
                bitmapThread = new HandlerThread("bitmap");
            }
            try {
                bitmapThread.start();
            } catch (Exception ignored) {
            }

            if (bitmapHandler == null) {
                bitmapHandler = new BitmapHandler(this, bitmapThread.getLooper());
            }

            // arg1 carries printModelIndex, which handleImgDatas reduces modulo 1000.
            Message msg = bitmapHandler.obtainMessage();
            msg.obj = input;
            msg.arg1 = printModelIndex;
            bitmapHandler.sendMessage(msg);
        }
    }

    public void stopPrint() {
        if (mHandler != null) {
            // Same reset as resetRead: the queue is cleared and then a single read message is
            // sent.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(readWhat);
        }

        if (bitmapHandler != null) {
            bitmapHandler.removeCallbacksAndMessages(null);
        }

        try {
            if (bitmapThread != null) {
                // Interrupt only sets the flag; an interrupted thread is quit and replaced the next
                // time a handler setup runs.
                bitmapThread.interrupt();
            }
        } catch (Exception ignored) {

        }

        try {
            if (printThread != null) {
                printThread.interrupt();
            }
        } catch (Exception ignored) {

        }

        // Queued data is dropped only after both threads are interrupted, and then the printer's
        // own tasks are cleared.
        imgCommands.clear();
        builds.clear();
        printer.clearTask();
        // What_READ is sent only when the printer has a handler and is connected.
        if (printer.mHandler != null && printer.isConnect) {
            printer.sendWhat(printer.What_READ);
        }

    }
}
