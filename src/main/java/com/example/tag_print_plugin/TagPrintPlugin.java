/*
 * Connects a Flutter app to a label printer SDK through one method channel and one event channel.
 * Dart calls are dispatched to handlers that scan for Bluetooth printers, connect and disconnect,
 * read or change printer settings, print images in copies and send firmware. Most results of
 * asynchronous work come back to Dart as map events on the event sink, posted through mainHandler.
 * initSDK has to run first, because it creates the printer and the image helper that almost every
 * other handler uses. Printing is driven by replies: printImage sets up the batch, nextPrint
 * queues one copy, and printCallback.readCall checks each reply and queues the next copy until
 * index reaches count. stopPrint then resets the batch state.
 */
package com.example.tag_print_plugin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.bean.ImgData;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.ConnectListener;
import com.galnotra.base.listen.ScanListener;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.base.listen.UpdateCallback;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.myprinter.ScannerBase;
import com.galnotra.printer.Command;
import com.galnotra.printer.PrintImgHelper;
import com.galnotra.printer.Printer;
import com.galnotra.printer.PrinterManage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the method-call handler and the event stream handler. Whether any event reaches
 * Dart therefore depends on onListen having stored a sink. While no sink is stored, the posted
 * runnables drop their events at the null check.
 */
public class TagPrintPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Devices kept by the latest scan, already filtered and deduplicated by onFound. startScan and
     * onStart clear the list. handleConnect searches it by name, so it can only connect to a
     * device found since the last clear.
     */
    public List<DeviceItem> devs = new ArrayList<>();
    private static final String TAG = "TagPrintPlugin";
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel. Each posted runnable reads it when it runs, not
     * when it is posted, so it drops an event if Dart stopped listening in between.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Handler on the main looper. Listener and task callbacks post their channel replies and
     * events through it, so the channel is only touched from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    //region 扫描设备和连接设备相关变量
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

    /**
     * 扫描打印机实例
     */
    private ScannerBase scanner;

    /**
     * 创建扫描状态锁
     */
    private boolean isScanning = false;

    /**
     * 创建打印机实例
     */
    private Printer printer;

    /**
     * 选中的设备
     */
    private DeviceItem selectDevice;

    /**
     * 已连接的设备
     */
    private DeviceItem currentDevice;

    /**
     * 扫描超时调度器
     */
    private ScheduledExecutorService scanExecutor;
    /**
     * Future of the pending five-second automatic stop. onStart replaces it on each new scan.
     */
    private ScheduledFuture<?> scanTimeout;
    //endregion

    //region print打印机实例功能代码
    public int w;
    /**
     * Counts the replies (and failed sends) seen for the current printer-info query.
     * handleGetPrinterInfo resets it to 0, and infoCallback adds one per finished command.
     */
    int taskCount = 0;
    /**
     * Number of commands in the current info query: 10, taken from the command array in
     * handleGetPrinterInfo. checkComplete compares taskCount against it.
     */
    int totalTasks = 0;

    /**
     * Label height from printImage, defaulting to 25. Here it feeds timeOut: with h = 25, 25 * 30
     * = 750, so the 30000 floor wins. With h = 2000 the result is 60000.
     */
    public int h;
    /**
     * Feed length, in dot lines, that nextPrint uses for continuous paper. printImage sets it to
     * 100 for each batch.
     */
    int lineDots;
    /**
     * The reply loop in printCallback.readCall queues another copy while index is below this.
     * stopPrint puts it back to 1.
     */
    int count = 1; // 打印次数
    /**
     * nextPrint increments it before queuing a copy, so it counts copies queued. printImage resets
     * it to 0, and both event helpers report it as printedNumber.
     */
    int index = 0; // 当前打印进度
    /**
     * Key under which printImage registers the bitmap with setImgData. build.printImg refers to
     * the image by this key. stopPrint empties it.
     */
    String imgName = ""; // 打印图片名称

    private PrintImgHelper printImgHelper; // 打印图片
    /**
     * Set true by printImage once a batch is accepted and false by stopPrint. printImage refuses a
     * new batch while it is true. It is volatile so that a write made on one thread is seen by
     * reads on another.
     */
    private volatile boolean isPrinting = false; // 当前打印状态

    /**
     * 黑白灰度界限值，用于将灰度图像转换成二进制色，阈值越大图片越偏黑，
     * 阈值越小图片越偏白，此值可调。
     */
    int threshold = 128;

    /**
     * 纸张模式 <p>
     * 0 ---> 标签纸 <p>
     * 1 ---> 连续纸 <p>
     */
    int paperType = 0;

    /**
     * 任务回调类
     */
    TaskCallback printCallback = new TaskCallback() {
        // Only logs a send status other than 1. Stopping a batch is left to readCall and its
        // checks.
        @Override
        public void sendStatus(TaskCallBean bean) {
            Log.d(TAG, "执行sendStatus值：" + bean.status);
            if (bean.status != 1) {
                Log.e(TAG, "发送失败,自动结束打印 Sending failed, automatic end of printing " + bean.msg);
            }
        }

        /**
         * 回调指令
         * @param bean
         */
        @Override
        public void readCall(TaskCallBean bean) {
            // Handles each reply to a printed copy in a fixed order. Null data returns quietly.
            // Out-of-paper and overheat codes on PRINT_IMG replies post an error and stop. Status
            // -2 stops. Paper-mismatch codes post an error. Then the first byte or bytes decide,
            // by paper mode, whether the copy was accepted. Finally either the next copy is queued
            // or the batch ends. Any exception also ends the batch through stopPrint.
            try {
                // byte2Hex returns an empty string for null, so this log line can run before the
                // null check below.
                Log.d(TAG, "==================任务：执行readCall任务回调数据--data：" + byte2Hex(bean.data) + "--type：" + bean.type);

                if (bean.data == null) {
                    return;
                }
                // region 回调数据处理 操作码
                Log.d(TAG, "执行readCall任务纸张类型" + paperType);
                if (bean.type.equals("PRINT_IMG")) {
                    // The byte pair 0xFF 0x01, which the log names as out of paper. The error
                    // event is posted before stopPrint, and it carries index, the number of copies
                    // queued so far.
                    if (bean.data[0] == (byte) 0xff && bean.data[1] == (byte) 0x01) {
                        Log.e(TAG, "任务：机器缺纸");
                        postEventSink(3);
                        stopPrint();
                        return;
                    }
                    // The byte pair 0xFF 0x03, which the log names as overheat, is reported with
                    // statusCode 5 before the batch stops.
                    if (bean.data[0] == (byte) 0xff && bean.data[1] == (byte) 0x03) {
                        Log.e(TAG, "任务：机器过热");
                        postEventSink(5);
                        stopPrint();
                        return;
                    }
                }
                Log.d(TAG, "执行readCall任务为PRINT_IMG：count=" + count + "----index=" + index);

                // Status -2 is treated as a timeout. It stops the batch without posting a
                // statusError event, so Dart sees no error code for it.
                if (bean.status == -2) {
                    Log.e(TAG, "打印超时停止打印");
                    stopPrint();
                    return;
                }
                // Mismatch codes only post an event here (9 for 0xFE 0x02, 8 for 0xFE 0x03) and
                // then fall through. Because the first byte is 0xFE, the check below still stops
                // the batch. For example, label mode with FE 02 posts 9, then finds data[0] is not
                // 'O' and calls stopPrint.
                if (bean.data[0] == (byte) 0xFE && bean.data[1] == (byte) 0x02) {
                    Log.e(TAG, "任务：设置标签纸，实际装连续纸进行打印");
                    postEventSink(9);
                } else if (bean.data[0] == (byte) 0xFE && bean.data[1] == (byte) 0x03) {
                    Log.e(TAG, "任务：设置连续纸，实际装标签纸进行打印");
                    postEventSink(8);
                }
                // endregion

                // region 回调数据处理 状态码
                /**
                 * 以第1个字节判定打印是否正常
                 * 连续打印：0xAA为数据接收正常，其他状态停止打印
                 * 标签打印：OK为数据接收正常，其他状态停止打印
                 */
                if (paperType == 1) {
                    Log.d(TAG, "readCall将执行连续打印");
                    // On continuous paper, a first byte of 0xAA means the copy was accepted. Any
                    // other first byte ends the batch.
                    if (bean.data[0] != (byte) 0xAA) {
                        Log.e(TAG, "连续打印停止");
                        stopPrint();
                        return;
                    }
                } else {
                    Log.d(TAG, "readCall将执行标签打印");
                    // On label paper, acceptance means the ASCII bytes 'O' and 'K' in the first
                    // two positions.
                    if (!(bean.data[0] == ((byte) 'O') && bean.data[1] == ((byte) 'K'))) {
                        Log.e(TAG, "标签打印停止");
                        stopPrint();
                        return;
                    }
                }
//endregion

                postEventSink();

                // region 继续执行打印
                if (index < count) {
                    // The sleep blocks the callback's own thread. Continuous paper waits 2000 ms
                    // before the next copy, while label paper continues at once.
                    try {
                        Thread.sleep(paperType == 1 ? 2000 : 0);
                        Log.d(TAG, "执行readCall任务---nextPrint");
                        // Trace with count = 3: the first reply sees index 1 < 3 and queues copy
                        // 2. The second sees 2 < 3 and queues copy 3. The third sees 3 and goes to
                        // stopPrint.
                        nextPrint(lineDots);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before rethrowing. The outer catch then
                        // turns the exception into stopPrint.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                } else {
                    // 重置变量
                    Log.d(TAG, "当前图片批次打印完成，清理SDK缓存");
                    // Resets count, imgName and isPrinting so that the next printImage call is
                    // accepted.
                    stopPrint();
                }
// endregion
            } catch (Exception e) {
                Log.d(TAG, "readCall异常");
                stopPrint();
            }
        }

        // Per-task time limit in milliseconds, at least 30000. Only labels taller than 1000 raise
        // it, since h * 30 must exceed 30000.
        @Override
        public int timeOut() {
            // 返回每张标签的预估打印时间 (毫秒)
            return Math.max(h * 30, 30000);
        }
    };
    // endregion

    /**
     * 获取打印机信息命令回调类
     */
    TaskCallback infoCallback = new TaskCallback() {
        // Collects the answers of one info query across replies. checkComplete sends a copy and
        // then clears it, so the next query starts empty.
        final HashMap<String, Object> infoMap = new HashMap<>();

        @Override
        public void sendStatus(TaskCallBean bean) {
            // A null or failed send counts as a finished command. Otherwise taskCount could never
            // reach totalTasks, and the statusCallback event would not be sent.
            if (bean == null || bean.status != 1) {
                taskCount++;
                checkComplete();
            }
        }

        @Override
        public void readCall(TaskCallBean bean) {
            if (bean != null && bean.data != null) {
                try {
                    // Each known reply type is stored under its own name as the string from
                    // data2Str. Types outside the switch are ignored. A parse failure is logged
                    // and the command still counts below.
                    String data = printer.data2Str(bean);
                    switch (bean.type) {
                        case "NAME":
                            infoMap.put("NAME", data);
                            break;
                        case "BT_NAME":
                            infoMap.put("BT_NAME", data);
                            break;
                        case "VERSION":
                            infoMap.put("VERSION", data);
                            break;
                        case "DENSITY":
                            infoMap.put("DENSITY", data);
                            break;
                        case "SHUT_TIME":
                            infoMap.put("SHUT_TIME", data);
                            break;
                        case "BATTERVOL":
                            infoMap.put("BATTERVOL", data);
                            break;
                        case "BT_MAC":
                            infoMap.put("BT_MAC", data);
                            break;
                        case "SN":
                            infoMap.put("SN", data);
                            break;
                        case "LID":
                            infoMap.put("LID", data);
                            break;
                        case "STATUS":
                            infoMap.put("STATUS", data);
                            break;
                        case "PAPER_TYPE":
                            // Paper type is stored as raw bytes, not as a string.
                            infoMap.put("PAPER_TYPE", bean.data);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析打印机信息失败", e);
                }
            }
            // Counted whether or not any data was stored, so each reply advances the query by one.
            taskCount++;
            checkComplete();
        }

        private void checkComplete() {
            // Uses >= rather than ==. With 10 commands the event is posted when the tenth finished
            // command is counted.
            if (taskCount >= totalTasks) {
                HashMap<String, Object> eve = new HashMap<>();
                eve.put("printerStatusEvent", "statusCallback");
                // A copy is posted because infoMap.clear() below runs before the posted runnable
                // does. Sending the live map would deliver it empty.
                eve.put("infoMap", new HashMap<>(infoMap));
                mainHandler.post(() -> {
                    if (eventSink != null) {
                        eventSink.success(eve);
                    }
                });
                infoMap.clear();
            }
        }
    };


    //region flutter 通信代码
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The binding is kept in a field. The channels below use its messenger, and their names
        // have to match the Dart side.
        flutterPluginBinding = binding;
        // Dart calls arrive on this channel. All events (scan, connect, print status, info and
        // firmware) share the event channel below.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "tag_print_plugin");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "tag_print_plugin/scan_result");
        eventChannel.setStreamHandler(this);
        // The SDK is initialised once per engine attach, using the application context.
        Application application = (Application) binding.getApplicationContext();
        if (application instanceof Application) {
            SDKUtils.init(application, "YOUR_SDK_APP_KEY");
        }
    }

    /**
     * Each case hands the result to a handler, which must answer it exactly once. Several handlers
     * answer later from SDK callbacks rather than before returning. An unknown method name gets
     * notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            //region 功能通用代码

            case "initSDK":
                // Creates the printer and image helper. getPrinterStatus, printImage, the setters
                // and firmwareUpdate call printer methods directly, so they depend on this having
                // run.
                handleInitSDK(call, result);
                break;
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            //endregion

            // region 扫描设备和连接设备
            case "initScanner":
                handleInitScanner(result);
                break;
            case "connect":
                handleConnect(call, result);
                break;
            case "disconnect":
                disconnect(result);
                break;
            case "getPrinterStatus":
                getPrinterStatus(result);
                break;
            case "startScan":
                startScan(result);
                break;
            case "stopScan":
                stopScan(result);
                break;
            // endregion


            // region 打印相关功能 print 打印机实例功能代码
            case "getPrinterInfo":
                handleGetPrinterInfo(result);
                break;
            case "getPrinterConfig":
                getPrinterConfig(call, result);
                break;
            case "printImage":
                printImage(call, result);
                break;
            case "printTestPage":
                handlePrintTestPage(result);
                break;
            case "stopPrint":
                stopPrinter(result);
                break;
            case "setPrintDensity":
                setPrintDensity(call, result);
                break;
            case "setShutTime":
                setShutTime(call, result);
                break;
            case "setPaperType":
                setPaperType(call, result);
                break;
            case "firmwareUpdate":
                firmwareUpdate(call, result);
                break;
            // endregion
            default:
                result.notImplemented();
        }
    }

    //endregion

    //region 功能通用代码
    private void handleInitSDK(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Builds the printer object and attaches a connection listener and a global task callback.
        // It then takes the image helper and answers true. If any step throws it answers false.
        // Calling it again replaces both the printer and the helper.
        Log.d(TAG, "exec handleInitSDK：初始化intSDK");
        try {
            int contType = 1;

            // region 获取打印机实例
            printer = PrinterManage.getInstance().getPrinter(contType);

            // 打印机连接状态的回调
            printer.setListener(new ConnectListener() {

                @Override
                public void onConneted() {
                    Log.d(TAG, "onConneted：打印机连接成功");
                    // On success the pending device becomes the connected one. disconnect relies
                    // on currentDevice being set here.
                    currentDevice = selectDevice;
                    selectDevice = null;

                    // 在主线程回调 Flutter Channel 方法，更新 UI
                    mainHandler.post(() -> {
                        if (eventSink != null) {
                            HashMap<String, Object> eve = new HashMap<>();
                            eve.put("connectListenerEvent", "onConneted");
                            eventSink.success(eve);
                        }
                    });
                }

                @Override
                public void onConnetFailed(String msg) {
                    Log.e(TAG, "onConnetFailed：打印机连接失败: " + msg);
                    // A failed connect and a closed connection both clear the two device fields,
                    // so disconnect answers false afterwards.
                    currentDevice = null;
                    selectDevice = null;

                    // 在主线程回调 Flutter Channel 方法，更新 UI
                    mainHandler.post(() -> {
                        if (eventSink != null) {
                            HashMap<String, Object> eve = new HashMap<>();
                            eve.put("connectListenerEvent", "onConnetFailed");
                            eventSink.success(eve);
                        }
                    });
                }

                @Override
                public void closed() {
                    Log.d(TAG, "closed：打印机连接断开");
                    currentDevice = null;
                    selectDevice = null;

                    // 在主线程回调 Flutter Channel 方法，更新 UI
                    mainHandler.post(() -> {
                        if (eventSink != null) {
                            HashMap<String, Object> eve = new HashMap<>();
                            eve.put("connectListenerEvent", "closed");
                            eventSink.success(eve);
                        }
                    });
                }
            });

            // region 全局指令完成的回调
            /**
             * 全局指令完成的回调
             */
            printer.setTaskCallback(new TaskCallback() {
                // Send results of tasks without their own callback are left to the base class.
                @Override
                public void sendStatus(TaskCallBean bean) {
                    super.sendStatus(bean);
                }

                @Override
                public void readCall(TaskCallBean bean) {
                    // Handles replies that are not PRINT_IMG; those are handled by printCallback.
                    // Unlike the print loop, a paper mismatch here also stops printing. Replies of
                    // four or more bytes are checked at positions 2 and 3 as well.
                    super.readCall(bean);
                    try {
                        //region 回调数据解析
                        String data = printer.data2Str(bean);
                        Log.d(TAG, "全局回调打印机数据：\ntype:[ " + bean.type + " ]\nmsg:[ " + bean.msg + " ]\nhex:[ " + byte2Hex(bean.data) + " ]\nstr:[ " + data + " ]");
                        Log.d(TAG, "==================全局回调readCall任务--data：" + byte2Hex(bean.data) + "--type：" + bean.type);

                        if (bean.data == null) {
                            return;
                        }
                        //endregion

                        if (!bean.type.equals("PRINT_IMG")) {
                            // region 打印机缺纸、机器过热
                            if (bean.data[0] == (byte) 0xff && bean.data[1] == (byte) 0x01) {
                                Log.e(TAG, "全局：机器缺纸");
                                postEventSink(3);
                                stopPrint();
                                return;
                            }
                            if (bean.data[0] == (byte) 0xff && bean.data[1] == (byte) 0x03) {
                                Log.e(TAG, "全局：机器过热");
                                postEventSink(5);
                                stopPrint();
                                return;
                            }
                            // endregion

                            // region 装错标签纸
                            if (bean.data[0] == (byte) 0xFE && bean.data[1] == (byte) 0x02) {
                                Log.e(TAG, "全局：设置标签纸，实际装连续纸进行打印");
                                postEventSink(9);
                                stopPrint();
                                return;
                            } else if (bean.data[0] == (byte) 0xFE && bean.data[1] == (byte) 0x03) {
                                Log.e(TAG, "全局：设置连续纸，实际装标签纸进行打印");
                                postEventSink(8);
                                stopPrint();
                                return;
                            }
                            // The length guard allows indexes 2 and 3 to be read. For example, a
                            // reply like xx xx FE 03 posts 8 and stops.
                            if (bean.data.length >= 4) {
                             if (bean.data[2] == (byte) 0xFE && bean.data[3] == (byte) 0x03) {
                                Log.e(TAG, "全局：设置连续纸，实际装标签纸进行打印");
                                postEventSink(8);
                                stopPrint();
                                return;
                            } else if (bean.data[2] == (byte) 0xFE && bean.data[3] == (byte) 0x02) {
                                Log.e(TAG, "全局：设置标签纸，实际装连续纸进行打印");
                                postEventSink(9);
                                stopPrint();
                                return;
                            }
                            }

                            // endregion
                        }

                    } catch (Exception e) {
                        // Errors here are only printed. Nothing is sent to Dart.
                        e.printStackTrace();
                    }
                }
            });

            // endregion

            // 设置图片模块
            printImgHelper = printer.getHelper();
            // Answers true only after the helper has been obtained, since printImage and stopPrint
            // use it.
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "初始化SDK异常", e);
            result.success(false);
        }
    }

    /**
     * 将字节数组转换为 "0XAB " 形式的十六进制字符串
     *
     * @param byteHex
     * @return
     */
    private String byte2Hex(byte[] byteHex) {
        // Renders each byte as "0X" plus two upper-case hex digits and a trailing space. For
        // example, {0x0A, 0xFF} gives "0X0A 0XFF ". null gives an empty string.
        StringBuilder result = new StringBuilder();

        if (byteHex == null) {
            return "";
        }
        for (byte b : byteHex) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so it renders as FF
            // rather than FFFFFFFF.
            String hex = Integer.toHexString(b & 0xFF).toUpperCase();
            if (hex.length() == 1) {
                // Pads single digits, so 0x0A renders as 0A rather than A.
                hex = '0' + hex;
            }
            result.append("0X" + hex + ' ');
        }
        return result.toString();
    }

    //endregion


    //region 扫描设备和连接设备

    /**
     * 初始化扫描器
     *
     * @param result
     */
    private void handleInitScanner(@NonNull MethodChannel.Result result) {
        // Creates the scanner only once. Answers true whether it was just created or already
        // existed, and false only if setup throws.
        Log.d(TAG, "exec handleInitScanner：初始化initScanner");
        try {
            if (scanner == null) {
                initBluetoothScanner();
                result.success(true);
            } else {
                Log.d(TAG, "扫描器已初始化");
                result.success(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化扫描器异常", e);
            result.success(false);
        }
    }

    /**
     * 初始化蓝牙扫描器，设置监听器
     */
    private void initBluetoothScanner() {
        // Creates the single-thread timer executor once, then gets a scanner and attaches the
        // listener. The listener shares isScanning, devs and scanTimeout with startScan and
        // stopScan.
        Log.d(TAG, "exec initBluetoothScanner：初始化蓝牙扫描");
        if (scanExecutor == null) {
            scanExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        int scanType = 1;
        scanner = PrinterManage.getInstance().getScanner(scanType);
        scanner.setListener(new ScanListener() {
            /**
             * 开始扫描
             */
            @Override
            public void onStart() {
                Log.d(TAG, "开始扫描");
                // Marks the scan as running and empties devs. startScan also clears devs, so a
                // scan started by any path begins with an empty list.
                isScanning = true;
                devs.clear();

                // 添加扫描超时检查
                if (scanExecutor != null && !scanExecutor.isShutdown()) {
                    // Each scan start schedules a stop 5 s later and cancels the earlier scan's,
                    // so an earlier timeout never stops a newer scan.
                    if (scanTimeout != null) {
                        scanTimeout.cancel(false);
                    }
                    // The timer rechecks isScanning when it fires. A scan that has already
                    // finished or been stopped is not stopped a second time.
                    scanTimeout = scanExecutor.schedule(() -> {
                        Log.d(TAG, "扫描超时，自动停止扫描");
                        if (isScanning && scanner != null) {
                            scanner.stopScan();
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }

            /**
             * 发现设备
             * @param device
             */
            @Override
            public void onFound(DeviceItem device) {
                Log.d(TAG, "探测到蓝牙设备: name=" + device.name);
                // Drops entries with a null, empty or whitespace-only address or name, judged by
                // isSpace.
                if (device == null || isSpace(device.address) || isSpace(device.name)) {
                    return;
                }
                // 确保设备名称不以 "LE" 结尾
                if (device.name.endsWith("LE")) {
                    return;
                }
                // Keeps only names that begin with one of two fixed model-name prefixes.
                if (!(device.name.startsWith("LOKLiK P2C") || device.name.startsWith("HTVRONT P2C"))){
                    return;
                }
                // 检查设备是否已存在，避免重复添加
                boolean isDuplicate = false;
                // Duplicates are judged by address only. Two devices with the same name and
                // different addresses are both kept, and handleConnect then takes the first one
                // with that name.
                for (DeviceItem d : devs) {
                    if (device.address.equals(d.address)) {
                        isDuplicate = true;
                        Log.d(TAG, "设备已存在，跳过: " + device.name);
                        break;
                    }
                }
                if (!isDuplicate) {
                    Log.d(TAG, "添加目标设备: name=" + device.name + ", address=" + device.address);
                    devs.add(device);
                }
            }

            /**
             * 扫描完成
             */
            @Override
            public void onFinished() {
                Log.d(TAG, "扫描完成，共发现 " + devs.size() + " 个目标设备");
                // The list sent to Dart is built inside the posted runnable. It reflects devs as
                // it stands when the runnable runs.
                isScanning = false;
                // 在主线程回调 Flutter Channel 方法，更新 UI
                mainHandler.post(() -> {
                    if (eventSink != null) {
                        // 将 devs 列表转换为 Map 列表
                        ArrayList<HashMap<String, Object>> devList = new ArrayList<>();
                        for (DeviceItem device : devs) {
                            HashMap<String, Object> deviceMap = new HashMap<>();
                            deviceMap.put("name", device.name);
                            deviceMap.put("address", device.address);
                            devList.add(deviceMap);
                        }
                        HashMap<String, Object> eve = new HashMap<>();
                        eve.put("scanListenerEvent", "scanFinished");
                        eve.put("devices", devList);
                        // deviceCount repeats the size of the devices list in the same event.
                        eve.put("deviceCount", devs.size());
                        eventSink.success(eve);
                    } else {
                        Log.e(TAG, "eventSink is null, cannot send scanFinished event");
                    }
                });
            }

            /**
             * 扫描失败
             * @param msg
             */
            @Override
            public void onFailed(String msg) {
                Log.e(TAG, "扫描失败: " + msg);
                // A failure clears the flag so that startScan accepts a new request. The SDK's
                // message is passed on as message.
                isScanning = false;
                mainHandler.post(() -> {
                    if (eventSink != null) {
                        HashMap<String, Object> eve = new HashMap<>();
                        eve.put("scanListenerEvent", "scanFailed");
                        eve.put("message", msg);
                        eventSink.success(eve);
                    }
                });
            }
        });
    }

    /**
     * 检查字符串是否为 null 或空字符串（包括只有空格的情况）
     *
     * @param str 要检查的字符串
     * @return 如果字符串为 null 或 trim 后为空字符串返回 true，否则返回 false
     */
    private boolean isSpace(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * 开启扫描打印机
     *
     * @param
     */
    private void startScan(@NonNull MethodChannel.Result result) {
        // Answers false while a scan is running. Otherwise it creates the scanner if needed,
        // clears devs and starts scanning.
        Log.d(TAG, "exec startScan");
        try {
            if (isScanning) {
                Log.d(TAG, "扫描正在进行中，忽略重复请求");
                result.success(false);
                return;
            }

            if (scanner == null) {
                initBluetoothScanner();
            }

            devs.clear();
            // true means only that the scan was requested. Found devices arrive later in the
            // scanFinished event.
            scanner.scan();
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "开始扫描打印机异常", e);
            result.success(false);
        }
    }

    /**
     * 停止扫描打印机
     *
     * @param result
     */
    private void stopScan(@NonNull MethodChannel.Result result) {
        Log.d(TAG, "exec stopScan");
        try {
            // Answers false when there is no scanner or no scan running. Otherwise it stops the
            // scan and clears the flag at once.
            if (scanner != null && isScanning) {
                scanner.stopScan();
                isScanning = false;
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "停止扫描异常", e);
            // The flag is cleared even when stopping throws, so a later startScan is not refused.
            isScanning = false;
            result.success(false);
        }
    }

    /**
     * 通过name连接打印机
     *
     * @param call
     * @param result
     */
    private void handleConnect(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Looks the requested name up in devs by exact match. A missing name becomes "", which
        // never matches, because onFound drops blank names. The device is then handed to the
        // printer, and the outcome comes back through the ConnectListener events.
        Log.d(TAG, "exec handleConnect -- 准备发起连接");
        try {
            String name = call.argument("name");
            Log.d(TAG, "exec handleConnect -- 发起连接：name=" + name);
            if (name == null) {
                name = "";
            }
            DeviceItem deviceItem = null;
            for (DeviceItem device : devs) {
                Log.d(TAG, "找到了对应嗅探到的设备列表：" + device.name);
                if (device.name.equals(name)) {
                    deviceItem = device;
                    break;
                }
            }
            if (deviceItem != null) {
                // 设置打印机型号
                deviceItem.modelKey = "A0Z100";
                selectDevice = deviceItem;
                Log.d(TAG, "将connect的设备：" + selectDevice.name + "------address：" + selectDevice.address);
                // The device stays in selectDevice until onConneted moves it to currentDevice, or
                // a failure clears it.
                printer.connect(selectDevice); // 发起连接请求
                // true means the connect request was sent. The result arrives later as onConneted
                // or onConnetFailed.
                result.success(true);
            } else {
                Log.e(TAG, "连接打印机异常，未找到对应的设备");
                HashMap<String, Object> eve = new HashMap<>();
                eve.put("connectListenerEvent", "onConnetFailed");
                eve.put("message", "未找到对应的设备");
                // For a name not in devs, an onConnetFailed event with a message is sent straight
                // to the sink, and the call answers false.
                eventSink.success(eve);
                result.success(false);
            }

        } catch (Exception e) {
            Log.e(TAG, "连接打印机异常", e);
            result.success(false);
        }
    }

    /**
     * 断开当前的连接
     *
     * @param result
     */
    private void disconnect(@NonNull MethodChannel.Result result) {
        try {
            // Works only for a connection recorded by onConneted. Otherwise it answers false
            // without calling the printer.
            if(currentDevice != null) {
                Log.d(TAG, "exec disconnect" + currentDevice.name);
                printer.disconnect();
                selectDevice = null;
                currentDevice = null;
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "断开打印机连接异常", e);
            result.success(false);
        }
    }

    /**
     * 获取当前打印机状态
     *
     * @param result
     */
    private void getPrinterStatus(@NonNull MethodChannel.Result result) {
        // 7 is the fallback answer in every path of this method: no connection, failed send,
        // missing data or an unmapped status string.
        if (!printer.isConnect()) {
            result.success(7);
            return;
        }
        Log.d(TAG, "exec getPrinterStatus");
        try {
            this._getPrintStatus(new TaskCallback() {
                @Override
                public void sendStatus(TaskCallBean bean) {
                    // A null or failed send answers 7 on the main thread.
                    if (bean == null || bean.status != 1) {
                        Log.e(TAG, "打印机状态回调 ： 发送异常 >>>" + bean.msg);
                        mainHandler.post(() -> result.success(7));
                    }
                }

                @Override
                public void readCall(TaskCallBean bean) {
                    Log.d(TAG, "getPrinterStatus readCall解析打印机信息" + bean);
                    // Starts at 7, so missing data or a parse error keeps 7. For example, "-3"
                    // maps to 3, and "1" or "OK" map to 7.
                    int status = 7;
                    if (bean != null && bean.data != null) {
                        try {
                            String data = printer.data2Str(bean);
                            // 状态字符串 "0" ~ "-5" 映射为 0 ~ 5，其他为 7
                            switch (data) {
                                case "0":
                                    status = 0;
                                    break;
                                case "-1":
                                    status = 1;
                                    break;
                                case "-2":
                                    status = 2;
                                    break;
                                case "-3":
                                    status = 3;
                                    break;
                                case "-4":
                                    status = 4;
                                    break;
                                case "-5":
                                    status = 5;
                                    break;
                                default:
                                    status = 7;
                                    break;
                            }
                        } catch (Exception ex) {
                            // 忽略异常，使用默认值
                        }
                    }
                    int finalStatus = status;
                    // The status is copied into an effectively final local because the lambda
                    // cannot capture the reassigned variable.
                    mainHandler.post(() -> result.success(finalStatus));
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "获取打印机状态异常", e);
            result.success(7);
        }
    }

    /**
     * 添加获取打印机状态任务
     */
    private void _getPrintStatus(TaskCallback callback) {
        // Queues the status command with the caller's callback. getPrinterStatus answers from that
        // callback.
        addTask(Command.get_status(), false, callback);
    }

    //endregion

    //region 打印相关功能 print 打印机实例功能代码

    /**
     * 获取打印机信息 - onRead
     *
     * @param result
     */
    private void handleGetPrinterInfo(@NonNull MethodChannel.Result result) {
        // Queues ten read commands that all share infoCallback. The gathered answers reach Dart as
        // one statusCallback event once every command has finished.
        Log.d(TAG, "exec handleGetPrinterInfo");
        try {
            // Must be reset before queuing. A count left from an earlier query would make
            // checkComplete fire too early.
            taskCount = 0;
            Command[] cmds = {
                    Command.get_deviceName(),      // NAME
                    Command.get_btName(),          // BT_NAME
                    Command.get_version(),         // VERSION
                    Command.get_DENSITY(),         // DENSITY
                    Command.get_shutTime(),        // SHUT_TIME
                    Command.get_battervol(),       // BATTERVOL
                    Command.get_btMAC(),           // BT_MAC
                    Command.get_SN(),              // SN
                    Command.get_paperType(),       // PAPER_TYPE
                    Command.get_status()           // STATUS
            };
            // cmds.length is 10 and must be set before any reply can be counted.
            totalTasks = cmds.length;
            for (Command cmd : cmds) {
                addTask(cmd, true, infoCallback);
            }
            // The info itself arrives as the statusCallback event; the call answers once queued.
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "获取打印机信息异常", e);
            // On failure this path answers an empty map rather than a boolean.
            result.success(new HashMap<>());
        }
    }

    /**
     * 通用添加打印任务
     *
     * @param order
     */
    void addTask(Command order) {
        // Queues a command that expects a reply, passing "" and no callback. Reply handling falls
        // to the global task callback.
        printer.addTask(order, "", true, null);
    }

    /**
     * 通用添加打印任务
     *
     * @param order
     * @param isReply
     */
    void addTask(Command order, boolean isReply) {
        // Same as above but with null as the second argument and a chosen reply flag.
        printer.addTask(order, null, isReply, null);
    }

    /**
     * 通用添加打印任务
     *
     * @param order
     * @param isReply
     * @param callback
     */
    void addTask(Command order, boolean isReply, TaskCallback callback) {
        // The variant used by the info, status and firmware paths, which each pass their own
        // callback.
        printer.addTask(order, null, isReply, callback);
    }

    /**
     * 封装打印逻辑
     *
     * @param linedots
     */
    void print(int linedots) {
        // Starts a batch by queuing the first copy. Later copies are queued from
        // printCallback.readCall.
        Log.d(TAG, "开始print");
        nextPrint(linedots);
    }

    /**
     * 处理标签纸和连续纸 进行相关的打印
     *
     * @param linedots
     */
    void nextPrint(int linedots) {
        // Bumps index first, so the first copy of a batch is number 1. Then it builds a single
        // print job for one copy (enable, paper-mode steps, disable) and runs it. The reply comes
        // back to printCallback.
        index++;
        Log.d(TAG, "执行nextPrint任务:" + index + "次，走点行数" + linedots + " 纸张类型：" + paperType);
        //region 打印流程
        PrintImgHelper.PrintBuild build = printImgHelper.build(printCallback);

        build.enable();
        // Label paper (0) backs the paper off, prints, locates the label and feeds forward.
        // Continuous paper prints and then feeds linedots dot lines to separate labels.
        if (paperType == 0) {
            // 标签纸--缩纸
            build.backoffPaper(); // 标签纸预打印纸张后退
            build.printImg(imgName); //标签纸指令打印图片
            build.fixedPoint(); //标签纸纸张定位
            build.forwardPaper();  //标签纸正向走纸
            Log.d(TAG, "标签纸 纸张定位");
        } else {
            // 连续纸--自定义走纸长度
            build.printImg(imgName); //连续纸指令打印图片
            build.printLinedots(linedots); //连续纸指定走纸长度来实现每张标签分割
            Log.d(TAG, "连续纸 指定走纸长度：" + linedots + " 走纸点行数");
        }
        build.disenable();

        // Once run, the reply goes to printCallback.readCall, which may call nextPrint again. The
        // copies form a chain driven by replies, not a loop in this method.
        printImgHelper.run(build);
        //endregion
    }

    /**
     * 发送打印状态
     */
    private void postEventSink() {
        // Reports one accepted copy. The map is filled before posting, so printedNumber is the
        // index at the time of the reply, even if the runnable runs later.
        HashMap<String, Object> eve = new HashMap<>();
        eve.put("printerStatusEvent", "printerResult");
        eve.put("status", true);
        eve.put("printedNumber", index); // 使用已打印的数量
        mainHandler.post(() -> {
            if (eventSink != null) {
                eventSink.success(eve);
            }
        });
    }

    /**
     * 发送打印状态
     */
    private void postEventSink(int status) {
        // Reports an error code with the copies queued so far. Codes in use: 3 out of paper, 5
        // overheat, 8 and 9 paper mismatch.
        HashMap<String, Object> eve = new HashMap<>();
        eve.put("printerStatusEvent", "statusError");
        eve.put("statusCode", status);
        eve.put("printedNumber", index);
        mainHandler.post(() -> {
            if (eventSink != null) {
                eventSink.success(eve);
            }
        });
    }

    /**
     * Scales separately on each axis to the target size. For example, 200x100 to 400x50 uses
     * xScale 2.0 and yScale 0.5. The final true asks createBitmap to filter while scaling.
     */
    private Bitmap zoomImg(Bitmap orgBitmap, int dstWidth, int dstHeight) {
        int orgBitmapWidth = orgBitmap.getWidth();
        int orgBitmapHeight = orgBitmap.getHeight();

        Matrix matrix = new Matrix();
        float xScale = (float) dstWidth / orgBitmapWidth;
        float yScale = (float) dstHeight / orgBitmapHeight;
        matrix.postScale(xScale, yScale);

        return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmapWidth, orgBitmapHeight, matrix, true);
    }

    /**
     * 打印图片 - onRead
     *
     * @param call
     * @param result
     */
    private void printImage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Refuses when not connected or while a batch is running. Otherwise it reads the
        // arguments, decodes the image, sets the paper mode, registers the image under a fresh
        // name and queues the first copy.
        if (!printer.isConnect()) {
            result.success(false);
            return;
        }
        // 防止重复启动同个批次打印
        if (isPrinting) {
            Log.w(TAG, "当前图片批次尚未结束，拒绝重复打印请求");
            result.success(false);
            return;
        }
        try {
            // 获取参数
            byte[] imageData = call.argument("imageData");
            Integer printerTypeInt = call.argument("printerType");
            int pt = (printerTypeInt != null) ? printerTypeInt : 1; // 默认标签纸
            Integer widthInt = call.argument("width");
            // Default width 48 when the argument is absent. In this method w is only logged.
            w = (widthInt != null) ? widthInt : 48; // 默认48
            Integer heightInt = call.argument("height");
            h = (heightInt != null) ? heightInt : 25; // 默认25
            Integer copiesInt = call.argument("copies");
            count = (copiesInt != null) ? copiesInt : 1; // 默认1份
            // Zero or negative copies are refused before any state is changed by the image steps
            // below.
            if (count <= 0) {
                Log.e(TAG, "打印份数必须大于0");
                result.success(false);
                return;
            }
            lineDots = 100; // 默认走纸点行数

            Log.d(TAG, "打印图片信息 ： 打印模式printerType=" + pt + ", width=" + w + ", height=" + h + ", copies=" + count + ", linedots=" + lineDots);

            // A missing imageData answers false.
            if (imageData != null) {
                // 解码图片数据为Bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bitmap == null) {
                    Log.e(TAG, "图片数据解析失败");
                    result.success(false);
                    return;
                }

                // 设置纸张模式
                switch (pt) {
                    case 0:
                        // 连续纸模式
                        paperType = 1;
                        break;
                    case 1:
                        // 标签纸模式
                        paperType = 0;
                        break;
                    default:
                        paperType = 0;
                        break;
                }

                Log.d(TAG, "打印图片信息 ： 纸张模式paperType=" + paperType);

                // 停止之前的打印任务
                printImgHelper.stopPrint();

                // 生成图片名称（时间戳）
                imgName = "tag_print_" + System.nanoTime();
                // Reset before print so that the first nextPrint makes index 1. The nanoTime-based
                // name gives each batch its own image key.
                index = 0;

                // 设置图片数据到打印助手
                printImgHelper.setImgData(threshold, new ImgData(imgName, bitmap));
                // Set before the first copy is queued, so a second printImage arriving during the
                // batch is refused.
                isPrinting = true;

                // 开始打印
                print(lineDots);

                // true means the first copy was queued. Progress arrives as printerResult events
                // and failures as statusError events.
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "打印图片异常", e);
            // An exception clears the batch state so a later printImage is accepted.
            stopPrint();
            result.success(false);
        }
    }

    /**
     * 打印测试页
     *
     * @param result
     */
    private void handlePrintTestPage(@NonNull MethodChannel.Result result) {
        // Queues the self-test command and answers true without waiting for the printer.
        if (!printer.isConnect()) {
            result.success(false);
            return;
        }
        try {
            // 打印机自检命令
            addTask(Command.print_SELFTEST(), false);
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "打印自检页异常", e);
            result.success(false);
        }
    }

    /**
     * 获取打印机配置信息 - onRead
     *
     * @param call
     * @param result
     */
    private void getPrinterConfig(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Maps config 1 to 5 onto shut time, paper type, density, battery and version, with
        // anything else selecting SN. It answers from the reply: strings for SN, DENSITY and
        // VERSION, and single raw bytes for the others.
        try {
            Integer configInt = call.argument("config");
            int config = (configInt != null) ? configInt : 0; // 默认SN
            Log.d(TAG, "获取打印机配置信息类型：" + config);

            Command cmd;
            switch (config) {
                case 1:
                    cmd = Command.get_shutTime();
                    break;
                case 2:
                    cmd = Command.get_paperType();
                    break;
                case 3:
                    cmd = Command.get_DENSITY();
                    break;
                case 4:
                    cmd = Command.get_battervol();
                    break;
                case 5:
                    cmd = Command.get_version();
                    break;
                default:
                    cmd = Command.get_SN();
                    break;
            }

            // 使用 addTask 异步执行查询
            printer.addTask(cmd, null, true, new TaskCallback() {
                @Override
                public void sendStatus(TaskCallBean taskCallBean) {
                    if (taskCallBean == null || taskCallBean.status != 1) {
                        Log.d(TAG, "getPrinterConfig---sendStatus发送失败");
                        // A null or failed send answers false.
                        result.success(false);
                    }
                }

                @Override
                public void readCall(TaskCallBean taskCallBean) {
                    Log.d(TAG, "getPrinterConfig readCall 解析打印机信息" + taskCallBean);
                    if (taskCallBean != null && taskCallBean.data != null) {
                        try {
                            String data = printer.data2Str(taskCallBean);
                            Log.d(TAG, "wf getPrinterConfig 解析打印机信息" + "type:" + taskCallBean.type + "-----" + "Str:" + data + "-----" + "data:" + Arrays.toString(taskCallBean.data));
                            // 根据配置返回结果
                            if (taskCallBean.type.equals("SN")) {
                                result.success(data);
                            } else if (taskCallBean.type.equals("DENSITY")) {
                                result.success(data);
                            } else if (taskCallBean.type.equals("SHUT_TIME")) {
                                // Java bytes are signed, so a byte above 0x7F is sent as a
                                // negative number.
                                result.success(taskCallBean.data[0]);
                            } else if (taskCallBean.type.equals("PAPER_TYPE")) {
                                result.success(taskCallBean.data[0]);
                            } else if (taskCallBean.type.equals("BATTERVOL")) {
                                // The battery reply is answered from its second byte, data[1], not
                                // the first.
                                result.success(taskCallBean.data[1]);
                            } else if (taskCallBean.type.equals("VERSION")) {
                                result.success(data);
                            } else {
                                // A reply of any type not listed answers null.
                                result.success(null);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析打印机信息失败", e);
                            result.success(null);
                        }
                    } else {
                        // A reply with no data, such as a read timeout, answers null.
                        result.success(null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "获取打印机配置异常", e);
            result.success(false);
        }
    }

    /**
     * 停止打印
     *
     * @param result
     */
    private void stopPrinter(@NonNull MethodChannel.Result result) {
        // Answers with the number of copies queued so far, read before the batch is reset.
        Log.e(TAG, "主动停止打印");
        int printedIndex = index;
        stopPrint();
        result.success(printedIndex);
    }

    /**
     * 停止打印
     */
    private void stopPrint() {
        // Stops the helper if one exists (it is null before initSDK) and resets count, imgName and
        // isPrinting. index and paperType are kept, so the last printedNumber stays readable until
        // the next printImage.
        Log.e(TAG, "停止打印");
        if (printImgHelper != null) printImgHelper.stopPrint();
        count = 1;
        imgName = "";
        isPrinting = false;
    }

    /**
     * 设置打印浓度
     *
     * @param call
     * @param result
     */
    private void setPrintDensity(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Refuses when not connected. The density defaults to 0, is queued without its own
        // callback, and the call answers true once queued.
        if (!printer.isConnect()) {
            result.success(false);
            return;
        }
        try {
            Integer densityInt = call.argument("density");
            int density = (densityInt != null) ? densityInt : 0; // 默认0
            // 设置打印浓度命令
            addTask(Command.set_Density(density));
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "设置打印浓度异常", e);
            result.success(false);
        }
    }

    /**
     * 设置休眠时间
     *
     * @param call
     * @param result
     */
    private void setShutTime(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!printer.isConnect()) {
            result.success(false);
            return;
        }
        try {
            Integer shutTimeInt = call.argument("shutTime");
            // Without a shutTime argument it answers false at once. Otherwise the answer comes
            // from the reply.
            if (shutTimeInt != null) {
                printer.addTask(Command.set_ShutTime(shutTimeInt), null, true, new TaskCallback() {
                    @Override
                    public void sendStatus(TaskCallBean taskCallBean) {
                        // A null or failed send answers false.
                        if (taskCallBean == null || taskCallBean.status != 1) {
                            Log.d(TAG, "sendStatus 发送指令fail");
                            result.success(false);
                        }
                    }

                    @Override
                    public void readCall(TaskCallBean taskCallBean) {
                        Log.d(TAG, "readCall 解析打印机信息" + taskCallBean);
                        if (taskCallBean == null || taskCallBean.data == null) {
                            return;
                        }
                        try {
                            String data = printer.data2Str(taskCallBean);
                            Log.d(TAG, "readCall 解析打印机信息" + "type:" + taskCallBean.type + "-----" + "," + "Str:" + data + "-----" + "," + "data:" + Arrays.toString(taskCallBean.data));
                            // Answers true only when a SET_SHUT_TIME reply decodes to the string
                            // "OK". Any other text answers false.
                            if (taskCallBean.type.equals("SET_SHUT_TIME")) {
                                result.success("OK".equals(data));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析打印机信息失败", e);
                            result.success(null);
                        }
                    }
                });
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置打印机休眠时间异常", e);
            result.success(false);
        }
    }

    /**
     * 设置打印机纸张模式
     *
     * @param call
     * @param result
     */
    private void setPaperType(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!printer.isConnect()) {
            result.success(false);
            return;
        }
        try {
            Integer printerTypeInt = call.argument("printerType");
            // Same inversion as printImage: printerType 0 selects continuous (1), and everything
            // else selects label (0).
            int pt = (printerTypeInt != null) ? printerTypeInt : 1; // 默认标签纸 [连续,标签]
            Log.d(TAG, "前端设置的打印机类型为printerType = " + pt + " [连续,标签]");
            // This local shadows the field. Only the printer's setting changes here; the field
            // used by the print loop is set by printImage.
            int paperType;
            switch (pt) {
                case 0:
                    // 连续纸模式
                    paperType = 1;
                    break;
                case 1:
                    // 标签纸模式
                    paperType = 0;
                    break;
                default:
                    paperType = 0;
                    break;
            }
            Log.d(TAG, "Android设置打印机纸张模式为paperType = " + paperType + " [GAP,CONTINUOUS,BLACK,TATTOO]");
            // Queued expecting a reply, with no callback, so the call answers true as soon as the
            // command is queued.
            addTask(Command.set_paperType(paperType));

            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "设置打印机纸张模式异常", e);
            result.success(false);
        }
    }

    /**
     * 开始更新固件
     *
     * @param call
     * @param result
     */
    private void firmwareUpdate(MethodCall call, MethodChannel.Result result) {
        // Without a connection, an updateFail event is posted and the call answers false.
        if (!printer.isConnect()) {
            // With no connection, a failure event is sent and the call answers false.
            mainHandler.post(() -> {
                if (eventSink != null) {
                    HashMap<String, Object> eve = new HashMap<>();
                    eve.put("firmwareUpdateListenerEvent", "updateFail");
                    eventSink.success(eve);
                }
            });
            result.success(false);
        } else {
            byte[] dataList = call.argument("fileData");
            Log.d(TAG, "固件文件：" + dataList.length);
            addTask(Command.update("UPDATE_OTA_PRINT_1_YC3121", dataList), false, new UpdateCallback() {
                @Override
                public void sendStatus(TaskCallBean taskCallBean) {
                    Log.d(TAG, "固件更新状态回调：" + taskCallBean);
                    // Status -1 posts updateFail before the base class handles the status.
                    if (taskCallBean.status == -1) {
                        Log.e(TAG, "固件更新失败");
                        mainHandler.post(() -> {
                            if (eventSink != null) {
                                HashMap<String, Object> eve = new HashMap<>();
                                eve.put("firmwareUpdateListenerEvent", "updateFail");
                                eventSink.success(eve);
                            }
                        });
                    }
                    super.sendStatus(taskCallBean);
                }

                @Override
                public void onProgress(int progressNum) {
                    // Each progress value is forwarded as an updating event with its percentage.
                    Log.d(TAG, "固件更新进度：" + progressNum + "%");
                    mainHandler.post(() -> {
                        if (eventSink != null) {
                            HashMap<String, Object> eve = new HashMap<>();
                            eve.put("firmwareUpdateListenerEvent", "updating");
                            eve.put("progress", progressNum);
                            eventSink.success(eve);
                        }
                    });

                    // At 100, two events are posted: updating with 100 and then updateSuccess. The
                    // handler runs posts in order, so Dart sees them in that order.
                    if (progressNum == 100) {
                        Log.d(TAG, "固件更新成功");
                        mainHandler.post(() -> {
                            if (eventSink != null) {
                                HashMap<String, Object> eve = new HashMap<>();
                                eve.put("firmwareUpdateListenerEvent", "updateSuccess");
                                eventSink.success(eve);
                            }
                        });
                    }
                }
            });
            // The outcome arrives as events; the call answers once the update is queued.
            result.success(true);
        }
    }

    /**
     * Renders bytes as upper-case hex pairs with no separators. For example, {0x0A, 0xFF} gives
     * "0AFF", unlike byte2Hex.
     */
    private String byteToHexStr(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte d : data) {
            String s = Integer.toHexString(d & 0xFF);
            if (s.length() == 1) {
                builder.append('0');
            }
            builder.append(s.toUpperCase());
        }
        return builder.toString();
    }

    //endregion


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Unregisters both handlers first, so no new calls or listens arrive while scanning
        // resources are released.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        if (scanner != null) {
            // A running scan is stopped before the scanner is released and the field cleared.
            if (isScanning) {
                scanner.stopScan();
            }
            scanner.release();
            scanner = null;
        }

        // 关闭 scanExecutor
        if (scanExecutor != null && !scanExecutor.isShutdown()) {
            scanExecutor.shutdown();
            try {
                // 等待超时后强制终止
                if (!scanExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    scanExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If interrupted while waiting, it cancels at once and restores the thread's
                // interrupt flag.
                scanExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            scanExecutor = null;
        }

        // Cleared last, so a new attach starts with no scan marked as running.
        isScanning = false;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // From here on, posted events reach Dart.
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        // Posted runnables now find a null sink and drop their events.
        this.eventSink = null;
    }
}
