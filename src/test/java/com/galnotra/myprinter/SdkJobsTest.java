/*
 * Calls the SDK's printers, scanners, helpers and utilities directly rather than through the
 * plug-in. @Before initialises SDKUtils with an app key and sets up permissions and the adapter.
 * The ConnectListener records each connection state as a string in states, and the TaskCallback
 * queues replies that reply converts with the current printer's data2Str. Tests that need a
 * working connection first show the licence refusing it, then set the device, command builder and
 * connection by hand and run init. @After closes any LabelPrinterStandIn and disconnects whatever
 * printer a test stored in printer.
 */
package com.galnotra.myprinter;

import static com.galnotra.myprinter.PrinterJobsTest.NAME;
import static com.galnotra.myprinter.PrinterJobsTest.await;
import static com.galnotra.myprinter.PrinterJobsTest.idle;
import static com.galnotra.myprinter.PrinterJobsTest.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import androidx.activity.ComponentActivity;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.bean.DeviceItem;
import com.galnotra.base.bean.ImgData;
import com.galnotra.base.bean.TaskCallBean;
import com.galnotra.base.listen.ConnectListener;
import com.galnotra.base.listen.ScanListener;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.base.utils.BluetoothUtil;
import com.galnotra.base.utils.NativeUtil;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.libnative.NativeManage;
import com.galnotra.printer.Command;
import com.galnotra.printer.PrintImgHelper;
import com.galnotra.printer.Printer;
import com.galnotra.printer.PrinterManage;
import com.galnotra.printer.USBPrinterManage;
import com.galnotra.printer.WifiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ProtocolUtils.HexUtils;
import printer.command.PrinterCommandBase;
import printer.command.TsplCommandBuilder;
import printer.device.LabelPrinterStandIn;

/** Jobs C1–C9: the printer SDK's public calls beyond the plug-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * The message that onConnetFailed delivers when the licence refuses a device; tests wait for
     * it in states.
     */
    private static final String LICENCE_REFUSAL = "checkBTName failed! The SDK does not support this device!";
    /**
     * The bytes Command.get_status() yields from a TsplCommandBuilder made without a model key, as
     * getDataAndTheCommandBuilder asserts; the BLE and USB tests compare writes against them.
     */
    private static final byte[] STATUS = HexUtils.decodeBytes("166607551984956d");

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Written from SDK threads and read or removed on the test thread, hence copy-on-write lists.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<TaskCallBean> replies = new CopyOnWriteArrayList<>();
    /**
     * Each state becomes one string: connected, closed, or the failure message itself.
     */
    private final ConnectListener listener = new ConnectListener() {
        @Override
        public void onConneted() {
            states.add("connected");
        }

        @Override
        public void onConnetFailed(String msg) {
            states.add(msg);
        }

        @Override
        public void closed() {
            states.add("closed");
        }
    };
    private final TaskCallback callback = new TaskCallback() {
        @Override
        public void readCall(TaskCallBean bean) {
            replies.add(bean);
        }
    };
    /**
     * Whichever printer the test uses; reply formats with it and unplug disconnects it, so it must
     * be set before either runs.
     */
    private Printer printer;
    private LabelPrinterStandIn standIn;

    @Before
    public void initSdk() {
        // Every test starts with the SDK holding this app key, under which the tests expect the
        // licence to refuse NAME.
        SDKUtils.init(app, "YOUR_SDK_APP_KEY");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void unplug() {
        if (standIn != null) {
            standIn.close();
        }
        if (printer != null) {
            printer.disconnect_SDK("test end");
        }
        idle();
    }

    /**
     * Waits for the oldest queued reply, removes it and formats it by its type, as data2Str turns
     * {0, 80} into 80% for BATTERVOL.
     */
    private String reply() {
        await(() -> !replies.isEmpty());
        TaskCallBean bean = replies.remove(0);
        return printer.data2Str(bean);
    }

    /**
     * Stores printer for teardown, attaches the listener before connect so the refusal is heard,
     * and returns only once states holds the licence message.
     */
    private Printer refusedByTheLicence(Printer printer, DeviceItem item) {
        this.printer = printer;
        printer.setListener(listener);
        printer.connect(item);
        await(() -> states.contains(LICENCE_REFUSAL));
        return printer;
    }

    @Test
    public void managerMakesEachPrinterTypeOnceAndAScannerPerType() {
        PrinterManage manage = PrinterManage.getInstance();
        // Types 0, 1, 2 and 5 give the USB, Bluetooth, BLE and Wi-Fi config printers, a repeated
        // type gives the same instance, and 3 gives null; getPrinter(4, false) is null too.
        assertTrue(manage.getPrinter(0) instanceof UsbPrinter);
        assertTrue(manage.getPrinter(1) instanceof BluetoothPrinterManage);
        assertTrue(manage.getPrinter(2) instanceof BlePrinter);
        assertTrue(manage.getPrinter(5) instanceof WifiConfig);
        assertEquals(manage.getPrinter(1), manage.getPrinter(1));
        assertNull(manage.getPrinter(3));
        assertNull(manage.getPrinter(4, false));
        // Scanners: 2 gives the BLE scanner, 0 a no-op one, and 7 the classic Bluetooth scanner.
        assertTrue(manage.getScanner(2) instanceof BleScanner);
        assertTrue(manage.getScanner(0) instanceof NoOpScanner);
        assertTrue(manage.getScanner(7) instanceof BluetoothScanner);
        // A bonded printer gives no item while the licence refuses its name.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(item(NAME).blueDevice)));
        // The one bonded device yields a single null entry, since the licence refuses its name.
        assertEquals(Arrays.asList((DeviceItem) null), manage.getBondedDevices());
    }

    @Test
    public void bluetoothPrinterRefusedByTheLicenceThenTalksToThePrinterBehindIt() {
        // The licence refusal leaves no socket; connectBehindLicence then opens one to a
        // LabelPrinterStandIn.
        BluetoothPrinterManage bluetooth = (BluetoothPrinterManage) refusedByTheLicence(PrinterManage.getInstance().getPrinter(1), item(NAME));
        assertNull(bluetooth.socket);
        standIn = PrinterJobsTest.connectBehindLicence(bluetooth, item(NAME));
        await(() -> states.contains("connected"));
        standIn.battery = 55;
        // A command with its own callback has its reply delivered there; battery 55 reads back as
        // 55%.
        bluetooth.addTask(Command.get_battervol(), "battery", true, callback);
        assertEquals("55%", reply());
        // A reply to a command with no callback of its own goes to the printer-wide callback.
        bluetooth.setTaskCallback(callback);
        standIn.status = 2;
        bluetooth.addTask(Command.get_status(), "status", true, null);
        // Status byte 2 reads back as -2.
        assertEquals("-2", reply());
        // Firmware modes: a short TSPL image is refused, a whole TSPL or UPDATE_2 image is written
        // and the printer stays connected, and so is an MS100 image behind its 14-byte header.
        assertFalse(bluetooth.write(new CommandInfo("UPDATE_OTA_PRINT_TSPL", null, false, new byte[100], null)));
        assertTrue(bluetooth.write(new CommandInfo("UPDATE_OTA_PRINT_TSPL", null, false, new byte[600], null)));
        assertTrue(bluetooth.write(new CommandInfo("UPDATE_OTA_PRINT_2", null, false, new byte[1500], null)));
        assertTrue(bluetooth.isConnect());
        assertTrue(bluetooth.write(new CommandInfo("UPDATE_OTA_PRINT_MS100", null, false, new byte[100], null)));
        // disconnect reports closed and drops the connection.
        bluetooth.disconnect();
        await(() -> states.contains("closed"));
        assertFalse(bluetooth.isConnect());
    }

    /** BLE up to the hidden UUID strings, which stop onServicesDiscovered, and what configureGatt does past them. */
    private BluetoothGattCallback bleBehindTheUuids(BlePrinter ble, DeviceItem item, BluetoothGattCharacteristic rx) {
        ble.deviceItem = item;
        ble.commandApi = new TsplCommandBuilder(null);
        // init opens the GATT client that the shadow below serves.
        ble.init();
        assertNotNull(ble.mBluetoothGatt);
        // The service and both characteristics get random UUIDs; tx is write-without-response, and
        // rx is the notify characteristic passed in.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(ble.mBluetoothGatt).addDiscoverableService(service);
        // The simulated connection change throws IllegalArgumentException; the test asserts that
        // and then sets tx and rx on the printer itself.
        assertThrows(IllegalArgumentException.class,
                () -> shadowOf(item.blueDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        ble.mTxCharacteristic = tx;
        ble.mRxCharacteristic = rx;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Registers the device as GATT-connected with the BluetoothManager shadow.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, item.blueDevice);
        ble.getHandler();
        ble.sendWhat_write();
        ble.onConnected();
        // The callback the printer registered with its GATT client, used from here on to deliver
        // notifications.
        return shadowOf(ble.mBluetoothGatt).getGattCallback();
    }

    /**
     * Sets rx's value and calls the printer's callback as a notification would, but on the test
     * thread.
     */
    private void notify(BlePrinter ble, BluetoothGattCallback gattCallback, BluetoothGattCharacteristic rx, byte[] value) {
        rx.setValue(value);
        gattCallback.onCharacteristicChanged(ble.mBluetoothGatt, rx);
    }

    @Test
    public void blePrinterWritesInChunksAndRoutesNotifications() {
        BlePrinter ble = (BlePrinter) refusedByTheLicence(PrinterManage.getInstance().getPrinter(2), item(NAME));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCallback gattCallback = bleBehindTheUuids(ble, item(NAME), rx);
        await(ble::isConnect);
        // The status command is written as exactly the STATUS bytes; a one-byte notification of 4
        // answers it and reads back as -3.
        ble.addTask(Command.get_status(), "status", true, callback);
        await(() -> Arrays.equals(STATUS, shadowOf(ble.mBluetoothGatt).getLatestWrittenBytes()));
        notify(ble, gattCallback, rx, new byte[]{4});
        assertEquals("-3", reply());
        // 400 bytes go out as 182, 182 and 36.
        ble.addTask(new byte[400], "RAW", "raw", false, null);
        // Waits for the last chunk, 36 bytes: 400 minus two chunks of 182.
        await(() -> shadowOf(ble.mBluetoothGatt).getLatestWrittenBytes().length == 36);
        // With no task waiting, a reply is system data; "ER" answers a task as an error.
        ble.setTaskCallback(callback);
        // hello arrives with no task waiting, so it reaches the printer-wide callback typed
        // SYSTEM.
        notify(ble, gattCallback, rx, "hello".getBytes(StandardCharsets.US_ASCII));
        await(() -> !replies.isEmpty());
        assertEquals("SYSTEM", replies.remove(0).type);
        ble.addTask(Command.get_battervol(), "battery", true, null);
        // ER is notified only once the battery task is current, so it answers that task, with
        // status -1.
        await(() -> ble.task != null);
        notify(ble, gattCallback, rx, "ER".getBytes(StandardCharsets.US_ASCII));
        await(() -> !replies.isEmpty());
        assertEquals(-1, replies.remove(0).status);
    }

    @Test
    public void bleScannerFindsNoPrinterUnderTheLicence() {
        // The scan result for NAME produces no onFound, so the listener sees only start and
        // finished; release frees the scanner afterwards.
        BleScanner scanner = (BleScanner) PrinterManage.getInstance().getScanner(2);
        List<String> seen = new CopyOnWriteArrayList<>();
        scanner.setListener(new ScanListener() {
            @Override
            public void onStart() {
                seen.add("start");
            }

            @Override
            public void onFound(DeviceItem device) {
                seen.add(device.name);
            }

            @Override
            public void onFailed(String msg) {
                seen.add(msg);
            }

            @Override
            public void onFinished() {
                seen.add("finished");
            }
        });
        scanner.scan();
        // The first callback the scanner registered with the shadow LE scanner.
        ScanCallback scanCallback = shadowOf(scanner.leScanner).getScanCallbacks().iterator().next();
        scanCallback.onScanResult(1, new ScanResult(item(NAME).blueDevice, null, -50, 0));
        scanner.stopScan();
        assertEquals(Arrays.asList("start", "finished"), seen);
        scanner.release();
    }

    /**
     * One interface of class 7, the USB printer class, with a bulk OUT endpoint 0x01 and a bulk IN
     * endpoint 0x81 of 512-byte packets. Devices made here differ only by path and product name,
     * and all report serial 0042.
     */
    private static UsbDevice usbDevice(String path, String product) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        return new UsbDevice.Builder(path, 0x1234, 0x5678, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[]{configuration}, "0042", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0042";
                    }
                });
    }

    @Test
    public void usbServerConnectsTheAttachedPrinterAndSendsOverBulkTransfer() throws Exception {
        // Two devices are attached, the disk first; the item built later uses the printer device.
        UsbDevice device = usbDevice("/dev/bus/usb/001/003", "Printer");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", "Disk"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        USBPrinterManage manage = USBPrinterManage.getInstance();
        UsbPrinter usb = (UsbPrinter) manage.getPrinter();
        printer = usb;
        usb.setListener(listener);
        // Starting the server for NAME ends in the licence refusal.
        manage.startUSBServer(NAME, null);
        await(() -> states.contains(LICENCE_REFUSAL));
        // A device detached before any printer was connected.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        // With permission revoked, the permission broadcast for the device reports a denial
        // through the listener.
        shadowOf(usbManager).revokePermission(device, app.getPackageName());
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device));
        await(() -> states.contains("User denied permission"));
        // Behind the licence: the printer finds the printer-class interface and its bulk endpoints.
        usb.getHelper().initHandler();
        usb.deviceItem = DeviceItem.build(NAME, null, device);
        usb.commandApi = new TsplCommandBuilder(null);
        usb.init();
        // Plain polling, without idling the main looper.
        while (!usb.isConnect()) {
            Thread.sleep(5);
        }
        // The STATUS bytes go out over the bulk endpoint and are read back in full from the shadow
        // connection's outgoing stream.
        assertTrue(usb.write(new CommandInfo("STATUS", null, false, STATUS, null)));
        InputStream sent = shadowOf(usb.connection).getOutgoingDataStream();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertArrayEquals(STATUS, bytes);
        // Stopping the server leaves the printer disconnected.
        manage.stopUSBServer();
        assertFalse(usb.isConnect());
    }

    @Test
    public void wifiPrinterTalksOverTheSocketThatTheSettingNamesUntilTheNameCheckStopsIt() throws Exception {
        // Ephemeral loopback port with a backlog of one; the printer.wifi.port property tells the
        // printer where to connect.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("printer.wifi.port", String.valueOf(server.getLocalPort()));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        DeviceItem item = new DeviceItem();
        item.name = NAME;
        item.address = "127.0.0.1";
        // A fresh WifiPrinter rather than one from the manager.
        WifiPrinter wifi = (WifiPrinter) refusedByTheLicence(new WifiPrinter(), item);
        // Behind the licence: the socket connects, and three seconds on the SDK's own name check
        // sends the empty "deviceName" command and ends the connection.
        wifi.deviceItem = item;
        wifi.commandApi = new TsplCommandBuilder(null);
        wifi.init();
        // Accepts the first connection and leaves it open; the name check is then expected to end
        // it from the printer's side.
        server.accept();
        await(wifi::isConnect);
        await(() -> states.contains("connect failed! Unable to interact with the printer."));
        assertFalse(wifi.isConnect());
        // Behind that check too: what a passed check does, reporting connected and running the
        // command loop.
        wifi.init();
        // The second init makes a new connection, served this time by a LabelPrinterStandIn on the
        // accepted socket.
        Socket peer = server.accept();
        standIn = new LabelPrinterStandIn(NAME, peer.getInputStream(), peer.getOutputStream());
        standIn.start();
        await(wifi::isConnect);
        wifi.sendWhat(102);
        wifi.onConnected();
        wifi.addTask(Command.get_battervol(), "battery", true, callback);
        // The battery is never set in this test and reads back as 80%.
        assertEquals("80%", reply());
        server.close();
    }

    @Test
    public void wifiConfigSendsTheNetworkOverBleAndReadsTheSsid() {
        // Type 5 is a WifiConfig, which bleBehindTheUuids takes as a BlePrinter, so it gets the
        // same GATT setup.
        WifiConfig config = (WifiConfig) PrinterManage.getInstance().getPrinter(5);
        printer = config;
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCallback gattCallback = bleBehindTheUuids(config, item(NAME), rx);
        await(config::isConnect);
        config.setConfig("HomeNetwork1", "secret");
        // The whole setting is one write. The 12-character SSID goes in two set ssid commands,
        // HomeNetwor and then k1 after a carriage return, followed by the key and reset wifi. The
        // first three parts end in a NUL, the last in CR LF.
        byte[] expected = "set ssid HomeNetwor\0set ssid \rk1\0set key secret\0reset wifi \r\n".getBytes(StandardCharsets.US_ASCII);
        await(() -> Arrays.equals(expected, shadowOf(config.mBluetoothGatt).getLatestWrittenBytes()));
        // OK acknowledges the setting before the SSID is asked for.
        notify(config, gattCallback, rx, "OK".getBytes(StandardCharsets.US_ASCII));
        config.getSSID(callback);
        // The SSID notification is sent only once the WIFI_SSID task is current, so it answers
        // that task.
        await(() -> config.task != null && "WIFI_SSID".equals(config.task.type));
        notify(config, gattCallback, rx, "HomeNetwork1".getBytes(StandardCharsets.US_ASCII));
        assertEquals("HomeNetwork1", reply());
    }

    /**
     * Left half black: for width 8, columns 0 to 3 are black.
     */
    private static Bitmap halfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * A new printer with a key-free TsplCommandBuilder whose settings map gets the given pairs,
     * e.g. withSettings("bmp2Gray", "1").
     */
    private static BluetoothPrinterManage withSettings(String... keyValues) {
        BluetoothPrinterManage printer = new BluetoothPrinterManage();
        printer.commandApi = new TsplCommandBuilder(null);
        for (int i = 0; i < keyValues.length; i += 2) {
            ((TsplCommandBuilder) printer.commandApi).settings.put(keyValues[i], keyValues[i + 1]);
        }
        return printer;
    }

    @Test
    public void bmp2GrayModes() {
        Bitmap bitmap = halfBlack(8, 1);
        // Without a command builder bmp2Gray gives null. The default and mode 1 pack a row of 8
        // pixels at one bit each, black set and first pixel in the top bit, so 1111 0000 is 0xF0.
        // Mode 3 gives a byte per pixel, 0 for black and -1 for white.
        assertNull(new BluetoothPrinterManage().bmp2Gray(bitmap, 0, 128));
        assertArrayEquals(new byte[]{(byte) 0xF0}, withSettings().bmp2Gray(bitmap, 0, 128));
        assertArrayEquals(new byte[]{(byte) 0xF0}, withSettings("bmp2Gray", "1").bmp2Gray(bitmap, 0, 128));
        assertArrayEquals(new byte[]{0, 0, 0, 0, -1, -1, -1, -1}, withSettings("bmp2Gray", "3").bmp2Gray(bitmap, 0, 128));
        assertArrayEquals(new byte[]{(byte) 0x80}, withSettings("bmp2Gray", "2").bmp2Gray(halfBlack(32, 16), 0, 128));
        // Depth 2: four black pixels of two set bits each make 0xFF, and four white pixels make 0.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0}, withSettings().bmp2Gray(bitmap, 2, 128));
        // Five bits a pixel: four black pixels of 31, then four white of 0.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0, 0}, withSettings().bmp2Gray(bitmap, 5, 128));
        // Widths off a multiple of 8: each row keeps its own bytes.
        byte[] row5 = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(ProtocolUtils.ByteUtils.concat(row5, row5), withSettings().bmp2Gray(halfBlack(12, 2), 5, 128));
        assertArrayEquals(new byte[]{0x7C, 0, 0x7C, 0}, withSettings("bmp2Gray", "1").bmp2Gray(halfBlack(12, 2), 0, 128));
    }

    @Test
    public void encryCompressHeadersPerPrintType() {
        byte[] data = {1, 2, 3};
        // Each case is printType, rotation, the code expected in the callback and the header
        // expected just before the data, which comes last. For the 10 by 5 image most headers hold
        // 2, ten pixels rounded up to whole bytes, and 5, the height.
        Object[][] cases = {
                {"1", 0, 1, new byte[]{29, 118, 48, 0, 2, 0, 5, 0}},
                {"2", 0, 1, new byte[]{0x1f, 0x10, 0, 2, 0, 5, 0, 0, 0, 3}},
                {"3", 0, 1, new byte[]{0, 0, 0, 3}},
                {"4", 0, 1, "BITMAP 0,0,2,5,3,3,".getBytes()},
                {"5", 0, 1, new byte[]{0, 0, 0, 3}},
                {"1", 2, 2, new byte[]{0x1F, (byte) 0xFF, 1, 0, 12, 0, 5, 0, 0, 0, 3}},
                {"1", 5, 1, new byte[]{0x1D, 0x76, 0x32, 0, 10, 0, 5, 0, 0, 0, 0, 3}},
        };
        for (Object[] c : cases) {
            Object[] result = new Object[2];
            // The callback receives a name, a code and a list of byte arrays; the test keeps the
            // code and the list.
            withSettings("printType", (String) c[0]).encryCompress("img", (int) c[1], data, 10, 5,
                    (name, code, list) -> {
                        result[0] = code;
                        result[1] = list;
                    });
            List<byte[]> list = (List<byte[]>) result[1];
            assertEquals(c[2], result[0]);
            assertArrayEquals("printType " + c[0] + " rotate " + c[1], (byte[]) c[3], list.get(list.size() - 2));
            // In every case the data array itself is the last list entry.
            assertArrayEquals(data, list.get(list.size() - 1));
        }
    }

    @Test
    public void printImgHelperJoinsABuildIntoOneImageTask() {
        // With no task, the build reports No printing task added! through sendStatus. An 8 by 2
        // half-black image then becomes one PRINT_IMG task whose content wraps the two packed
        // rows, 0xF0 each, between the builder's fixed bytes, ending in PRINT and CR LF.
        BluetoothPrinterManage printer = withSettings();
        printer.deviceItem = item("P80-0042");
        PrintImgHelper helper = printer.getHelper();
        helper.initHandler();
        List<TaskCallBean> failures = new CopyOnWriteArrayList<>();
        TaskCallback failing = new TaskCallback() {
            @Override
            public void sendStatus(TaskCallBean bean) {
                failures.add(bean);
            }
        };
        helper.run(helper.build(failing));
        assertEquals("No printing task added!", failures.get(0).msg);
        helper.setImgData(128, new ImgData("label", halfBlack(8, 2)));
        helper.run(helper.build(callback).enable().printImg("label").disenable());
        // The build runs on the helper's handler thread, so the test waits for the task to be
        // queued.
        await(() -> !printer.commandInfos.isEmpty());
        CommandInfo task = printer.commandInfos.get(0);
        assertEquals("PRINT_IMG", task.type);
        byte[] expected = ProtocolUtils.ByteUtils.concat(HexUtils.decodeBytes("7db3294ecb13447e"), new byte[]{(byte) 0xF0, (byte) 0xF0},
                HexUtils.decodeBytes("0e70ed6a24caa05c"), "PRINT\r\n".getBytes());
        assertArrayEquals(expected, task.content);
        // stopPrint ends the helper's work before the next build starts.
        helper.stopPrint();
        // A printer never given a device: the build fails, and its callback hears of it.
        BluetoothPrinterManage unconnected = withSettings();
        unconnected.getHelper().initHandler();
        unconnected.getHelper().run(unconnected.getHelper().build(failing).enable());
        await(() -> failures.size() == 2);
        unconnected.getHelper().stopPrint();
    }

    @Test
    public void data2StrPerType() {
        BluetoothPrinterManage printer = withSettings();
        // No builder, or no data, gives null. SHUT_TIME reads two bytes high then low, so 1 and 44
        // make 256 + 44 = 300, and a single byte 30 as 30. BT_MAC joins hex bytes with colons,
        // RFID_UID without, and BT_VERSION gives each a 0X prefix.
        assertNull(new BluetoothPrinterManage().data2Str("BATTERVOL", new byte[]{0, 1}));
        assertNull(printer.data2Str("BATTERVOL", new byte[0]));
        assertEquals("0XFF 0X01", printer.data2Str("STATUS", new byte[]{(byte) 0xFF, 1}));
        assertEquals("hi", printer.data2Str("", "hi".getBytes()));
        assertEquals("80%", printer.data2Str("BATTERVOL", new byte[]{0, 80}));
        assertEquals("0A0B", printer.data2Str("RFID_UID", new byte[]{10, 11}));
        assertEquals("0A:0B", printer.data2Str("BT_MAC", new byte[]{10, 11}));
        assertEquals("0X0A 0X0B", printer.data2Str("BT_VERSION", new byte[]{10, 11}));
        assertEquals("200", printer.data2Str("LID", new byte[]{(byte) 200}));
        assertEquals("300 分钟", printer.data2Str("SHUT_TIME", new byte[]{1, 44}));
        assertEquals("30 分钟", printer.data2Str("SHUT_TIME", new byte[]{30}));
        // For STATUS, three zero bytes give -99 and a single byte 1 gives -1; an empty type
        // returns the text unchanged.
        assertEquals("-99", printer.data2Str("STATUS", new byte[]{0, 0, 0}));
        assertEquals("-1", printer.data2Str("STATUS", new byte[]{1}));
        assertEquals("V1", printer.data2Str("VERSION", "V1".getBytes()));
    }

    @Test
    public void parseStatusSortsReplies() {
        // Empty replies and certain byte patterns are SYSTEM, ER with or without CR LF is ERROR,
        // and plain text such as OK or a version is OTHER.
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[0]));
        assertEquals("ERROR", PrinterCommandBase.parseStatus("ER".getBytes()));
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[]{(byte) 0xFF, 3}));
        assertEquals("OTHER", PrinterCommandBase.parseStatus("OK".getBytes()));
        assertEquals("ERROR", PrinterCommandBase.parseStatus("ER\r\n".getBytes()));
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[]{0x1B, 0x1F, (byte) 0xFE, 0, 0}));
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[]{(byte) 0xFA, 1, 0, 0, 0, 0, 0, 0, 0}));
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[]{0x1B, 0x1E, 1}));
        assertEquals("SYSTEM", PrinterCommandBase.parseStatus(new byte[]{0x1A, 2, 9, 9, 0x41, (byte) 0xA1}));
        assertEquals("OTHER", PrinterCommandBase.parseStatus("V1.0.3".getBytes()));
    }

    @Test
    public void getDataAndTheCommandBuilder() {
        BluetoothPrinterManage printer = withSettings();
        // Numbers go out as bytes: 300 is 0x012C, so SET_SHUT_TIME ends 1, 44, while LINE_DOTS
        // keeps only the low byte 44. A String where a number is taken, an unknown name, or the
        // settings entry status set to 1 each give null.
        assertArrayEquals(new byte[]{0x10, (byte) 0xFF, 0x12, 1, 44}, printer.getData("SET_SHUT_TIME", 300));
        assertArrayEquals(new byte[]{0x1B, 0x4A, 44}, printer.getData("LINE_DOTS", 300));
        assertArrayEquals(new byte[]{31, -128, 1, 16}, printer.getData("SET_PAPER_TYPE", 1));
        assertArrayEquals(STATUS, printer.getData(Command.get_status()));
        assertNull(printer.getData("SET_SHUT_TIME", "300"));
        assertNull(printer.getData("NO_SUCH", null));
        ((TsplCommandBuilder) printer.commandApi).settings.put("status", "1");
        assertNull(printer.getData("STATUS", null));
        // The plug-in's model key stops the builder on its hidden empty literals.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new TsplCommandBuilder("A0Z100"));
    }

    @Test
    public void bluetoothUtilChecksPermissionsAndEnablesBluetoothThroughAnActivityResult() {
        // With location denied, check fails with -1. With it granted but both providers off, check
        // passes yet reports -2. With GPS on, checkPermission asks, every permission is answered
        // granted (0 is PERMISSION_GRANTED), the enable-Bluetooth request follows, and RESULT_OK
        // reports 0 OK. With Bluetooth off, check then fails with -1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).create().get();
        List<String> results = new CopyOnWriteArrayList<>();
        BluetoothUtil util = new BluetoothUtil();
        util.init(activity, (code, msg) -> results.add(code + " " + msg));
        assertFalse(util.check());
        assertEquals("-1 Please enable location permission", results.remove(0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(util.check());
        assertEquals("-2 To use Bluetooth function, you need to turn on the phone's location function", results.remove(0));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        util.checkPermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("0 OK", results.remove(0));
        shadowOf(adapter).setEnabled(false);
        assertFalse(util.check());
        assertEquals("-1 Bluetooth not available", results.remove(0));
    }

    @Test
    public void nativeChecksRefuseWithThePlugInKeyAndCodeKeepsUnknownTypes() {
        // The checks refuse the empty name and NAME alike, and test31 is false as well.
        assertFalse(NativeUtil.test3(0, ""));
        assertFalse(NativeUtil.test3(0, NAME));
        assertFalse(NativeUtil.test31());
        // A key whose last field is a day long past is refused as expired.
        assertNull(new NativeUtil().test4("y-211"));
        byte[] data = {1, 2, 3};
        // code returns the very same array for the unknown type 99; assertEquals on arrays
        // compares references.
        assertEquals(data, NativeManage.code(99, data));
    }
}
