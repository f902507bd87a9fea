/*
 * Drives a printer over Bluetooth LE GATT. connect picks a write chunk size from the device name
 * or OS, then opens a GATT connection whose events go to mGattCallback. onServicesDiscovered tries
 * a fixed order of service and characteristic UUID sets through configureGatt, which on the first
 * match enables notifications, starts the write handler and reports onConnected. write sends each
 * command in chunks of at most size bytes to the TX characteristic, and receiveData matches
 * incoming bytes to the single pending task or treats them as system data. disconnect_SDK closes
 * the GATT and clears the characteristics and the task, so a fresh connect is needed afterwards.
 */
package com.galnotra.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galnotra.base.bean.CommandInfo;
import com.galnotra.base.utils.SDKUtils;
import com.galnotra.printer.Printer;

import java.util.List;
import java.util.UUID;

public class BlePrinter extends Printer {
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattCharacteristic mTxCharacteristic = null;
    protected BluetoothGattCharacteristic mRxCharacteristic = null;
    protected BluetoothGattCharacteristic mCxCharacteristic = null;
    /**
     * Command waiting for a reply; receiveData hands the next non-system response to it and then
     * clears it. It is also cleared on connect, on disconnect and on a rejected write, so later
     * replies go to systemData instead.
     */
    protected CommandInfo task;

    /**
     * Decoded once in connect; the plain set, set 1 and set 2 are the alternatives
     * onServicesDiscovered tries in turn.
     */
    private String SERVICE_UUID;
    private String CHARACTERISTIC_RX_UUID;
    private String CHARACTERISTIC_TX_UUID;
    private String CHARACTERISTIC_CX_UUID;
    private String SERVICE_UUID1;
    private String CHARACTERISTIC_RX_UUID1;
    private String CHARACTERISTIC_TX_UUID1;
    private String SERVICE_UUID2;
    private String CHARACTERISTIC_RX_UUID2;
    private String CHARACTERISTIC_TX_UUID2;
    /**
     * Also serves as the flag for the one-time decoding in connect, and is the descriptor UUID
     * enableNotification falls back to.
     */
    private String DESCRIPTOR_CONFIG_UUID = null;
    /**
     * Largest chunk write sends per characteristic write; connect resets it to 90, 100 or 182 on
     * every call.
     */
    private int size = 182;

    public BlePrinter() {
        time = 2000;
    }

    @Override
    public void connect(boolean reConnect) {
        if (DESCRIPTOR_CONFIG_UUID == null) {
            DESCRIPTOR_CONFIG_UUID = ProtocolUtils.StringCodec.decode("c3ec88601127a4179a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            SERVICE_UUID = ProtocolUtils.StringCodec.decode("bc9afd2ccb0dd8c19a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            CHARACTERISTIC_RX_UUID = ProtocolUtils.StringCodec.decode("08f63d2cc07072d39a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            CHARACTERISTIC_TX_UUID = ProtocolUtils.StringCodec.decode("adec04602a2e2d779a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            CHARACTERISTIC_CX_UUID = ProtocolUtils.StringCodec.decode("ced7b792f2ba1d649a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            SERVICE_UUID1 = ProtocolUtils.StringCodec.decode("e46ba89eae79ff5650b68e89c9858a42a45d1853e446534d9db83da5b0142fc68212646bcb5846c2");
            CHARACTERISTIC_RX_UUID1 = ProtocolUtils.StringCodec.decode("e46ba89eae79ff56e3d8841522e8ccf20e47a601bf236ff9466ffe1054204f77bbdd6438e4757a96");
            CHARACTERISTIC_TX_UUID1 = ProtocolUtils.StringCodec.decode("e46ba89eae79ff5691bc44147ee266e8a21f05599e064d5a3fae73a19fde9fb160c4ea065b84c285");
            SERVICE_UUID2 = ProtocolUtils.StringCodec.decode("ef7659f3314393619a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            CHARACTERISTIC_RX_UUID2 = ProtocolUtils.StringCodec.decode("e005430bc02356819a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            CHARACTERISTIC_TX_UUID2 = ProtocolUtils.StringCodec.decode("e005430bc02356819a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
        }
        // The model-name check comes before the OS check, so a listed model gets 90 on any OS. A
        // device named AI2_X on a non-HarmonyOS phone gets 100, and a device with a null name
        // always falls through to 182.
        if (deviceItem.name != null &&
                (deviceItem.name.contains("P12")
                        || deviceItem.name.contains("P15s")
                        || deviceItem.name.contains("P15_")
                        || deviceItem.name.contains("P50_")
                        || deviceItem.name.contains("P50S_")
                        || deviceItem.name.contains("P11"))
        ) {
            size = 90;

        } else if (deviceItem.name != null && isHarmonyOs()) {
            size = 90;
        } else if (deviceItem.name != null && deviceItem.name.startsWith("AI2_")) {
            size = 100;
        } else {
            size = 182;
        }
        task = null;
        // autoConnect false requests a direct connection and TRANSPORT_LE forces LE on dual-mode
        // devices; further progress arrives through mGattCallback.
        mBluetoothGatt = deviceItem.blueDevice.connectGatt(
                SDKUtils.getContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // connectGatt returns null when it cannot start, so the failure is reported right away.
        if (mBluetoothGatt == null) {
            onConnectFailed("mBluetoothGatt null!");
        }
    }

    @Override
    public void disconnect_SDK(String msg) {
        task = null;
        // disconnect comes before close; exceptions from either are swallowed so the fields below
        // are reset and super.disconnect_SDK still runs.
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception e) {
            }
        }
        // With these null, isConnect returns false and enableNotification does nothing until a new
        // connect configures the characteristics again.
        mBluetoothGatt = null;
        mTxCharacteristic = null;
        mRxCharacteristic = null;
        mCxCharacteristic = null;

        super.disconnect_SDK(msg);
    }

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public boolean write(CommandInfo commandInfo) {
        // The command goes through nativeb and is then split into chunks of at most size bytes.
        // For example, 200 bytes with size 90 are written as 90, 90 and 20 bytes.
        byte[] data = nativeb(commandInfo.type, commandInfo.content);
        try {
            int count = 0;
            while (count < data.length) {
                int size = data.length - count;
                if (size > this.size) {
                    size = this.size;
                }
                byte[] chunk = new byte[size];
                System.arraycopy(data, count, chunk, 0, size);

                mTxCharacteristic.setValue(chunk);
                // A false result means the stack did not queue this chunk; the whole command fails
                // and its pending task is dropped, even though earlier chunks were already sent.
                boolean accepted = mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
                if (!accepted) {
                    task = null;
                    return false;
                }
                count += size;
                Thread.sleep(10);
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * With no pending task, all data goes to systemData. Otherwise parseStatus classifies it, or
     * it counts as OTHER when commandApi is null. SYSTEM data goes to systemData and the task
     * keeps waiting. Any other reply completes the task through readError for ERROR or readOK
     * otherwise.
     */
    public void receiveData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (task == null) {
            systemData(data);
        } else {
            String state = "OTHER";
            if (commandApi != null) {
                state = printer.command.PrinterCommandBase.parseStatus(data);
            }
            if (state.equals("SYSTEM")) {
                systemData(data);
            } else {
                // The reply replaces the task content before the callback, so readError and readOK
                // see the response bytes.
                task.content = data;
                if (state.equals("ERROR")) {
                    readError(task);
                } else {
                    readOK(task);
                }
                task = null;
            }
        }
    }

    @Override
    public void sendTask(Message msg) {
    }

    /**
     * Clears every pending message and callback on the handler before posting what 102.
     */
    public void sendWhat_write() {
        getHandler().removeCallbacksAndMessages(null);
        getHandler().sendEmptyMessage(102);
    }

    /**
     * Lazily creates a HandlerThread, named by the decoded SOCKET string, and a
     * WriteTimeoutHandler on its looper; later calls reuse both.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            if (SOCKET == null) {
                SOCKET = ProtocolUtils.StringCodec.decode("9a4e22316fae6ebb");
            }
            if (thread == null) {
                thread = new HandlerThread(SOCKET);
                thread.start();
            }
            mHandler = new WriteTimeoutHandler(this,thread.getLooper());
        }
        return mHandler;
    }

    // Detects HarmonyOS through Huawei's BuildEx class
    private boolean isHarmonyOs() {
        try {
            Class buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked by reflection; any Throwable, such as the class being absent,
            // yields false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public boolean isConnect() {
        // Reports connected only when a GATT object exists, Bluetooth is on, and the platform's
        // list of GATT-connected devices contains this device's address. The GATT object alone is
        // not enough.
        if (mBluetoothGatt == null || deviceItem == null || deviceItem.name == null) {
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            return false;
        }
        int blueState = adapter.getState();
        if (blueState != BluetoothAdapter.STATE_ON) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) SDKUtils.getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices =
                bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        boolean listed = false;
        for (int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice device = connectedDevices.get(i);
            if (device.getAddress().equals(deviceItem.address)) {
                listed = true;
                break;
            }
        }
        return listed;
    }

    @Override
    public void init() {
        connect(true);
    }

    /**
     * Passed to connectGatt, so the GATT events for this printer arrive through a GattCallback
     * bound to this instance.
     */
    private final BluetoothGattCallback mGattCallback = new GattCallback(this);

    /**
     * Stops at the first UUID set that configureGatt accepts. Names containing P80 try set 1
     * first, then every device tries the plain set with its CX characteristic, then set 1, then
     * set 2. If none matches, the connection is torn down before onConnectFailed is reported.
     */
    public void onServicesDiscovered(BluetoothGatt gatt) {

        if (deviceItem.name != null && deviceItem.name.contains("P80")) {
            if (
                    configureGatt(gatt, SERVICE_UUID1,
                            null,
                            CHARACTERISTIC_TX_UUID1,
                            CHARACTERISTIC_RX_UUID1)
            ) {
                return;
            }
        }

        if (configureGatt(gatt, SERVICE_UUID,
                CHARACTERISTIC_CX_UUID,
                CHARACTERISTIC_TX_UUID,
                CHARACTERISTIC_RX_UUID)) {
            return;
        }
        if (configureGatt(gatt, SERVICE_UUID1,
                null,
                CHARACTERISTIC_TX_UUID1,
                CHARACTERISTIC_RX_UUID1)
        ) {
            return;
        }
        if (configureGatt(gatt, SERVICE_UUID2,
                null,
                CHARACTERISTIC_RX_UUID2,
                CHARACTERISTIC_TX_UUID2)
        ) {
            return;
        }
        disconnect_SDK("BLE connect()连接配置流通道失败，SDK主动调用disconnect_SDK()");
        onConnectFailed("setCharacteristic Failed!");
    }

    /**
     * Scans only the first service whose UUID equals service_uuid and records its RX, TX and, when
     * cx_uuid is given, CX characteristics. Success needs both TX and RX: it then enables
     * notifications, ensures the handler exists, posts what 102 and reports onConnected.
     * UUID.fromString throws on a null or malformed string.
     */
    public final boolean configureGatt(BluetoothGatt gatt,
                                  String service_uuid,
                                  String cx_uuid,//can be null
                                  String tx_uuid,
                                  String rx_uuid) {
        UUID UUID_UART_SERVICE = UUID.fromString(service_uuid);
        UUID UUID_RX = UUID.fromString(rx_uuid);
        UUID UUID_TX = UUID.fromString(tx_uuid);
        UUID UUID_CX = null;
        if (cx_uuid != null) {
            UUID_CX = UUID.fromString(cx_uuid);
        }
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService service : gattServices) {
            UUID uuid = service.getUuid();
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (UUID_UART_SERVICE.equals(uuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    uuid = characteristic.getUuid();
                    if (UUID_RX.equals(uuid)) {
                        mRxCharacteristic = characteristic;
                    } else if (UUID_TX.equals(uuid)) {
                        mTxCharacteristic = characteristic;
                        // TX is set to write-without-response, so the writeCharacteristic calls in
                        // write do not wait for a per-write response.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (UUID_CX != null && UUID_CX.equals(uuid)) {
                        mCxCharacteristic = characteristic;
                    }
                }
                break;
            }
        }
        if (mTxCharacteristic != null && mRxCharacteristic != null) {
            // enableNotification returns early on null, so a missing CX characteristic is skipped.
            enableNotification(mRxCharacteristic);
            enableNotification(mTxCharacteristic);
            enableNotification(mCxCharacteristic);
            getHandler();
            sendWhat_write();
            onConnected();
            return true;
        }
        return false;
    }

    /**
     * Enables local notification delivery, then writes an enabling value to a descriptor. It uses
     * the characteristic's only descriptor if there is exactly one, otherwise the one with
     * DESCRIPTOR_CONFIG_UUID. It returns early on a null characteristic, no GATT, a refused
     * setCharacteristicNotification or no descriptor.
     */
    public final void enableNotification(BluetoothGattCharacteristic rx) {
        if (rx == null || mBluetoothGatt == null) {
            return;
        }
        boolean isSuccess = mBluetoothGatt.setCharacteristicNotification(rx, true);
        if (!isSuccess) {
            return;
        }
        BluetoothGattDescriptor descriptor = null;
        List<BluetoothGattDescriptor> gattDescriptors = rx.getDescriptors();
        if (gattDescriptors != null && gattDescriptors.size() == 1) {
            descriptor = gattDescriptors.get(0);
        } else {
            descriptor = rx.getDescriptor(UUID.fromString(DESCRIPTOR_CONFIG_UUID));
        }
        if (descriptor == null) {
            return;
        }
        int property = rx.getProperties();
        // Notify takes precedence over indicate when a characteristic supports both.
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        mBluetoothGatt.writeDescriptor(descriptor);
    }
}
