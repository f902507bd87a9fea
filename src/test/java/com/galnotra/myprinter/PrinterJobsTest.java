/*
 * Exercises TagPrintPlugin the way Dart does. call sends a MethodCall on the tag_print_plugin
 * channel and waits for its reply, while every map the plug-in emits on the event channel lands in
 * events, where event waits for and removes a match. Each test instance builds its own
 * MainActivity and engine in field initializers. @Before subscribes to events and calls initSDK,
 * and @After tears down the activity, the LabelPrinterStandIn and the shared type-1 printer.
 * connect sets the plug-in's selected device, runs connectBehindLicence and waits for the
 * connected event. SdkJobsTest reuses the static helpers.
 */
package com.galnotra.myprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.example.tag_print_plugin.TagPrintPlugin;
import com.galnotra.base.bean.DeviceItem;
import com.galnotra.printer.PrinterManage;
import com.quavoro.loklik.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import printer.command.TsplCommandBuilder;
import printer.device.LabelPrinterStandIn;

/** Jobs B1–B13: the plug-in as Flutter reaches it, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    /**
     * Device name given to every item; SdkJobsTest imports it, and the plug-in reports it back as
     * NAME and BT_NAME in printer info.
     */
    static final String NAME = "LOKLiK P2C-0042";
    /**
     * Event channel the plug-in sends its listener events on; each event is a map keyed by names
     * such as scanListenerEvent.
     */
    private static final String EVENTS = "tag_print_plugin/scan_result";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so every test gets a fresh activity and Flutter engine.
     * setup() takes the activity through create, start and resume, and field order makes it run
     * before dart below reads the engine.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
    /**
     * Copy-on-write because the Dart listener appends during message dispatch while event iterates
     * and removes on the test thread.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Type 1 printer from the PrinterManage singleton; SdkJobsTest shows getPrinter(1) returns the
     * same instance each time, so its state carries across tests unless unplug disconnects it.
     */
    private final BluetoothPrinterManage printer = (BluetoothPrinterManage) PrinterManage.getInstance().getPrinter(1);
    /**
     * Set only by connect and closed in unplug; stays null in tests that never connect.
     */
    private LabelPrinterStandIn standIn;

    @Before
    public void listenAndInit() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Enabled and on together; scanWithBluetoothOffFails turns enabled off again to see the
        // scan fail.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The listener is set before the listen call, so no event sent after listen or initSDK is
        // missed.
        dart.setDartListener(EVENTS, event -> events.add((Map<String, Object>) event));
        // Sending listen subscribes this engine to the event stream; the empty reply callback
        // ignores its answer.
        dart.dartSend(EVENTS, new MethodCall("listen", null), reply -> { });
        // Every test starts from an initialised SDK; initSDK answering anything but true fails the
        // setup.
        assertEquals(true, call("initSDK"));
    }

    @After
    public void unplug() {
        // detachingReleasesTheScanner destroys the activity itself, so teardown only destroys an
        // activity that is still alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (standIn != null) {
            standIn.close();
        }
        // The printer is shared through the singleton, so it is disconnected after every test,
        // connected or not, before the next one starts.
        printer.disconnect_SDK("test end");
        // Runs what the disconnect posted to the main looper before the next test.
        idle();
    }

    /**
     * Polls condition until it is true, failing after about 15 seconds of wall time. Each round
     * idles the main looper, advancing the fake clock 10 ms, and sleeps 10 ms of real time so the
     * SDK's own threads can progress. An interrupt during the sleep becomes a RuntimeException.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper's work and moves the clock that the SDK's handler threads wait on. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Arguments are alternating name and value pairs, e.g. call("connect", "name", NAME) sends
     * {name: NAME}; an odd count runs past the array. The reply callback stores the answer in a
     * one-element array that await polls, and its value is returned, so a method that never
     * replies fails the test at the timeout.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Object[] answer = new Object[1];
        dart.dartSend("tag_print_plugin", new MethodCall(method, arguments), reply -> answer[0] = reply);
        await(() -> answer[0] != null);
        return ((MethodChannel.Reply) answer[0]).value;
    }

    /**
     * Waits for the first event whose key holds value and removes it from events, so two matching
     * events, like the printerResult of each copy, are each awaited once. value must not be null,
     * since equals is called on it.
     */
    private Map<String, Object> event(String key, Object value) {
        Map<String, Object>[] found = new Map[1];
        await(() -> {
            for (Map<String, Object> event : events) {
                if (value.equals(event.get(key))) {
                    found[0] = event;
                    events.remove(event);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Finds the instance the engine registered by reading the plugin registry's private plugins
     * field; fails with an AssertionError if none is a TagPrintPlugin.
     */
    private TagPrintPlugin plugin() {
        List<Object> plugins = ReflectionHelpers.getField(controller.get().getFlutterEngine().getPlugins(), "plugins");
        for (Object plugin : plugins) {
            if (plugin instanceof TagPrintPlugin) {
                return (TagPrintPlugin) plugin;
            }
        }
        throw new AssertionError("no TagPrintPlugin");
    }

    /**
     * Every item shares one fixed remote address; the name is set both on the shadow device and on
     * the item.
     */
    static DeviceItem item(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(device).setName(name);
        DeviceItem item = new DeviceItem();
        item.name = name;
        item.address = device.getAddress();
        item.blueDevice = device;
        return item;
    }

    /**
     * What the plug-in's connect and BasePrinter.connect do once past the licence check, which
     * refuses every printer with the plug-in's app key. The model key "A0Z100" stops
     * TsplCommandBuilder on its hidden literals, so the builder is made without one.
     */
    static LabelPrinterStandIn connectBehindLicence(BluetoothPrinterManage printer, DeviceItem item) {
        // The helper's handler, the device and a key-free builder are all in place before init;
        // the test then waits for isConnect.
        printer.getHelper().initHandler();
        printer.deviceItem = item;
        printer.commandApi = new TsplCommandBuilder(null);
        printer.init();
        // printer.socket exists once the connection is up, and the streams below come from its
        // shadow.
        await(printer::isConnect);
        // The LabelPrinterStandIn reads what the printer writes from the socket shadow's output
        // sink and answers by feeding its input stream; start runs it on its own thread, which
        // close ends.
        LabelPrinterStandIn standIn = new LabelPrinterStandIn(item.name, shadowOf(printer.socket).getOutputStreamSink(),
                shadowOf(printer.socket).getInputStreamFeeder());
        standIn.start();
        return standIn;
    }

    /**
     * The item also goes into the plug-in's private selectDevice, so later plug-in calls see the
     * same item that gets connected; the test then waits for the onConneted event.
     */
    private void connect() {
        DeviceItem item = item(NAME);
        item.modelKey = "A0Z100";
        ReflectionHelpers.setField(plugin(), "selectDevice", item);
        standIn = connectBehindLicence(printer, item);
        event("connectListenerEvent", "onConneted");
    }

    /**
     * Left half black, right half white: for width 48, columns 0 to 23 are black. The image is
     * returned as PNG bytes for the imageData argument.
     */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Sends a 48 by 25 image; the continuous-paper test passes printerType 0 after setPaperType 0,
     * the label tests pass 1.
     */
    private Object printImage(int printerType, int copies) throws Exception {
        return call("printImage", "imageData", png(48, 25), "printerType", printerType, "width", 48, "height", 25,
                "copies", copies);
    }

    @Test
    public void initSdkAndPlatformVersion() {
        assertEquals("Android 15", call("getPlatformVersion"));
    }

    @Test
    public void scanListsNoPrinterUnderTheLicenceStopsAfterFiveSecondsAndRefusesASecondStart() throws Exception {
        assertEquals(true, call("initScanner"));
        assertEquals(true, call("startScan"));
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        // A second start while the first scan is running answers false.
        assertEquals(false, call("startScan"));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, item(NAME).blueDevice));
        idle();
        // Wall-clock sleep just past five seconds, after which discovery is expected to have been
        // stopped without any call from the test.
        Thread.sleep(5_200);
        assertFalse(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(0, event("scanListenerEvent", "scanFinished").get("deviceCount"));
    }

    @Test
    public void scanFilterKeepsNamedPrintersOnceEach() {
        assertEquals(true, call("initScanner"));
        ScannerBase scanner = PrinterManage.getInstance().getScanner(1);
        scanner.onStart();
        // Behind the licence: the items that DeviceItem.build would make for these names.
        for (String name : new String[]{NAME, NAME, "HTVRONT P2C-7", "LOKLiK P2C LE", "Other P2C", " "}) {
            DeviceItem item = new DeviceItem();
            item.name = name;
            item.address = NAME.equals(name) ? "12:34:56:78:9A:BC" : "AA:BB:CC:DD:EE:" + name.length();
            scanner.onFound(item);
        }
        scanner.onFinished();
        Map<String, Object> finished = event("scanListenerEvent", "scanFinished");
        assertEquals(2, finished.get("deviceCount"));
        assertEquals(NAME, ((List<Map<String, Object>>) finished.get("devices")).get(0).get("name"));
    }

    @Test
    public void scanWithBluetoothOffFails() {
        // With Bluetooth off, startScan still answers true; the failure arrives as a scanFailed
        // event.
        shadowOf(adapter).setEnabled(false);
        assertEquals(true, call("startScan"));
        assertEquals("Bluetooth not available!", event("scanListenerEvent", "scanFailed").get("message"));
    }

    @Test
    public void connectRefusesAnUnknownNameAndTheLicenceRefusesAFoundPrinter() {
        // An unknown name answers false at once and reports the failure message as an event.
        assertEquals(false, call("connect", "name", "nobody"));
        assertEquals("未找到对应的设备", event("connectListenerEvent", "onConnetFailed").get("message"));
        assertEquals(true, call("initScanner"));
        ScannerBase scanner = PrinterManage.getInstance().getScanner(1);
        scanner.onStart();
        scanner.onFound(item(NAME));
        // A found printer is accepted by the call, but the licence then refuses it, so a failure
        // event follows and no socket is opened.
        assertEquals(true, call("connect", "name", NAME));
        event("connectListenerEvent", "onConnetFailed");
        assertNull(printer.socket);
    }

    @Test
    public void disconnectClosesTheConnection() {
        // Answers false while nothing is connected.
        assertEquals(false, call("disconnect"));
        connect();
        assertEquals(true, call("disconnect"));
        event("connectListenerEvent", "closed");
        assertFalse(printer.isConnect());
    }

    @Test
    public void printerStatusMapsTheStatusByte() {
        // Without a connection the status is 7. Each pair is a status byte and the code the
        // plug-in reports, e.g. 6 gives 2 and 0x20 gives 7.
        assertEquals(7, call("getPrinterStatus"));
        connect();
        int[][] cases = {{0, 0}, {1, 1}, {2, 2}, {6, 2}, {4, 3}, {8, 4}, {0x10, 5}, {0x20, 7}};
        for (int[] c : cases) {
            standIn.status = c[0];
            assertEquals("status byte " + c[0], c[1], call("getPrinterStatus"));
        }
    }

    @Test
    public void printerInfoGathersEveryReply() {
        connect();
        // Battery 64 comes back as the string 64%, the BATTERVOL format that data2StrPerType
        // checks in SdkJobsTest.
        standIn.battery = 64;
        assertEquals(true, call("getPrinterInfo"));
        Map<String, Object> info = (Map<String, Object>) event("printerStatusEvent", "statusCallback").get("infoMap");
        assertEquals(NAME, info.get("NAME"));
        assertEquals(NAME, info.get("BT_NAME"));
        assertEquals("V1.0.3", info.get("VERSION"));
        assertEquals("8", info.get("DENSITY"));
        assertEquals("30 分钟", info.get("SHUT_TIME"));
        assertEquals("64%", info.get("BATTERVOL"));
        assertEquals("12:34:56:78:9A:BC", info.get("BT_MAC"));
        assertEquals("SN20261217", info.get("SN"));
        assertEquals(0, ((byte[]) info.get("PAPER_TYPE"))[0]);
        assertEquals("0", info.get("STATUS"));
    }

    @Test
    public void printerConfigAnswersEachSetting() throws InterruptedException {
        connect();
        standIn.battery = 71;
        // Config indexes 0 to 5 give the serial, two byte-valued settings, density, battery level
        // as a byte (71 here) and version.
        assertEquals("SN20261217", call("getPrinterConfig", "config", 0));
        assertEquals((byte) 0, call("getPrinterConfig", "config", 1));
        assertEquals((byte) 0, call("getPrinterConfig", "config", 2));
        assertEquals("8", call("getPrinterConfig", "config", 3));
        assertEquals((byte) 71, call("getPrinterConfig", "config", 4));
        assertEquals("V1.0.3", call("getPrinterConfig", "config", 5));
        // A printer gone from the other end of the socket: the query fails to send once its reader has ended.
        standIn.close();
        // join waits for the LabelPrinterStandIn thread to end, so the socket's far side is closed
        // before the query.
        standIn.join();
        assertEquals(false, call("getPrinterConfig", "config", 5));
    }

    @Test
    public void printLabelCopiesThenStopPrintAnswersTheIndex() throws Exception {
        // Before connect, and with zero copies, printing answers false. Two copies give two
        // printerResult events numbered 1 and 2, the printer counts two prints, and stopPrint then
        // answers 2.
        assertEquals(false, printImage(1, 1));
        connect();
        assertEquals(false, printImage(1, 0));
        assertEquals(true, printImage(1, 2));
        assertEquals(1, event("printerStatusEvent", "printerResult").get("printedNumber"));
        assertEquals(2, event("printerStatusEvent", "printerResult").get("printedNumber"));
        assertEquals(2, standIn.printed);
        assertEquals(2, call("stopPrint"));
    }

    @Test
    public void printContinuousAfterSettingThePaperType() throws Exception {
        connect();
        // Paper type 0 reaches the printer as continuous paper; the wait makes sure it has arrived
        // before the print.
        assertEquals(true, call("setPaperType", "printerType", 0));
        await(() -> standIn.continuousPaper);
        assertEquals(true, printImage(0, 1));
        assertEquals(1, event("printerStatusEvent", "printerResult").get("printedNumber"));
    }

    @Test
    public void printReplyCodesBecomeStatusErrors() throws Exception {
        connect();
        // Each fault is a two-byte print reply, and codes holds the statusError code it becomes:
        // FF 01 gives 3, FF 03 gives 5, FE 02 gives 9, FE 03 gives 8. stopPrint after each one
        // ends the failed job before the next.
        byte[][] faults = {{(byte) 0xFF, 0x01}, {(byte) 0xFF, 0x03}, {(byte) 0xFE, 0x02}, {(byte) 0xFE, 0x03}};
        int[] codes = {3, 5, 9, 8};
        for (int i = 0; i < faults.length; i++) {
            standIn.fault = faults[i];
            assertEquals(true, printImage(1, 1));
            assertEquals(codes[i], event("printerStatusEvent", "statusError").get("statusCode"));
            call("stopPrint");
        }
        // Label paper answered as continuous paper ends the batch without a result.
        standIn.continuousPaper = true;
        assertEquals(true, printImage(1, 2));
        // After one print, 300 ms of real time and an idle give any result event time to arrive
        // before the check that none did; stopPrint then answers 1.
        await(() -> standIn.printed == 1);
        Thread.sleep(300);
        idle();
        assertTrue(events.stream().noneMatch(e -> e.containsKey("printedNumber")));
        assertEquals(1, call("stopPrint"));
    }

    @Test
    public void testPageAndSettingsReachThePrinter() {
        // Answers false before connect; after connect, the test page shows up as one self-test on
        // the printer.
        assertEquals(false, call("printTestPage"));
        connect();
        assertEquals(true, call("printTestPage"));
        await(() -> standIn.selfTests == 1);
        // Shut time 300 arrives on the printer as 300; for density only the answer is checked.
        assertEquals(true, call("setShutTime", "shutTime", 300));
        assertEquals(300, standIn.shutTime);
        assertEquals(true, call("setPrintDensity", "density", 5));
    }

    @Test
    public void firmwareUpdateReportsProgress() {
        // Without a connection or file the update answers false and an updateFail event follows. A
        // 600-byte image then reports 42, 85 and 100 percent before updateSuccess, and the printer
        // counts five packets.
        assertEquals(false, call("firmwareUpdate"));
        event("firmwareUpdateListenerEvent", "updateFail");
        connect();
        assertEquals(true, call("firmwareUpdate", "fileData", new byte[600]));
        assertEquals(42, event("firmwareUpdateListenerEvent", "updating").get("progress"));
        assertEquals(85, event("firmwareUpdateListenerEvent", "updating").get("progress"));
        assertEquals(100, event("firmwareUpdateListenerEvent", "updating").get("progress"));
        event("firmwareUpdateListenerEvent", "updateSuccess");
        await(() -> standIn.firmwarePackets == 5);
    }

    @Test
    public void detachingReleasesTheScanner() {
        assertEquals(true, call("initScanner"));
        ScannerBase scanner = PrinterManage.getInstance().getScanner(1);
        // Destroying the activity detaches the plug-in: its channel handler is gone and the
        // scanner's listener is cleared.
        controller.pause().stop().destroy();
        assertFalse(dart.hasHandler("tag_print_plugin"));
        assertNull(scanner.scanListener);
    }
}
