package com.galnotra.base.utils;

import printsdk.GpsObserver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * @ClassName BluetoothUtil
 */
public class BluetoothUtil {
    private BluetoothCallback callback;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Both launchers are registered in init, so check and checkPermission must not run before
     * init.
     */
    private ActivityResultLauncher<Intent> startBlueTooth;
    private ActivityResultLauncher<String[]> activityResultLauncher;
    private final ContentObserver mGpsMonitor = new GpsObserver();
    /**
     * Watches the location-providers setting so location toggles are noticed; registration is not
     * undone here.
     */
    private void checkGPSListen() {
        //Registered listeners
        SDKUtils.getContext().getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
    }


    private ArrayList<String> getPermissionList() {
        ArrayList<String> permission = new ArrayList<>();
        // Passed as a literal so the list still builds where the SDK constant is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission.add("android.permission.NEARBY_WIFI_DEVICES");
        }
        // Bluetooth runtime permissions exist only from API 31; older versions rely on location
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission.add(Manifest.permission.BLUETOOTH_SCAN);
            permission.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permission.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return permission;
    }

    public boolean check() {
        ArrayList<String> permission = getPermissionList();
        for (int i = 0; i < permission.size(); i++) {
            String permissionName = permission.get(i);
            if (ContextCompat.checkSelfPermission(SDKUtils.getContext(), permissionName) != PackageManager.PERMISSION_GRANTED) {
                // A denied location permission always blocks, and it is reported before any
                // Bluetooth permission.
                if (permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (callback != null) {
                        callback.checkBluetoothResult(-1, "Please enable location permission");
                    }
                    return false;
                }
                if (permissionName.equals(Manifest.permission.BLUETOOTH_SCAN) || permissionName.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                    callback.checkBluetoothResult(-1, "Please enable Bluetooth permissions for the application");
                    return false;
                }
            }
        }
        // Location service off only reports -2; the adapter checks still run and may return true.
        if (!isLocServiceEnable()) {
            callback.checkBluetoothResult(-2, "To use Bluetooth function, you need to turn on the phone's location function");
        }
        if (bluetoothAdapter == null) {
            callback.checkBluetoothResult(-1, "The current device does not support Bluetooth");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            callback.checkBluetoothResult(-1, "Bluetooth not available");
            return false;
        }
        return true;
    }

    public void checkPermission() {
        ArrayList<String> permission = getPermissionList();
        activityResultLauncher.launch(permission.toArray(new String[0]));
    }

    /**
     * registerForActivityResult must run before the activity is started, so call init early, for
     * example in onCreate.
     */
    public void init(ComponentActivity activity, BluetoothCallback back) {
        this.callback = back;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        startBlueTooth = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultForwarder(back));
        // A permission missing from the result map counts as denied, the same as an explicit
        // false.
        activityResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
            //地址权限
            if (map.get(Manifest.permission.ACCESS_COARSE_LOCATION) == null || map.get(Manifest.permission.ACCESS_FINE_LOCATION) == null || Boolean.FALSE.equals(map.get(Manifest.permission.ACCESS_COARSE_LOCATION)) || Boolean.FALSE.equals(map.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                back.checkBluetoothResult(-1, "Please enable location permission");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (map.get(Manifest.permission.BLUETOOTH_SCAN) == null || map.get(Manifest.permission.BLUETOOTH_CONNECT) == null || Boolean.FALSE.equals(map.get(Manifest.permission.BLUETOOTH_SCAN)) || Boolean.FALSE.equals(map.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                    back.checkBluetoothResult(-1, "Please enable Bluetooth permissions for the application");
                    return;
                }
            }
            // As in check, a disabled location service only reports and does not stop the enable
            // request.
            if (!isLocServiceEnable()) {
                back.checkBluetoothResult(-1, "To use Bluetooth function, you need to turn on the phone's location function");
            }
            // Launched on every grant, even when Bluetooth is already on; the result arrives in
            // ActivityResultForwarder.
            startBlueTooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        });
    }

    /**
     * Either the GPS or the network provider being on is enough.
     */
    public boolean isLocServiceEnable() {
        LocationManager locationManager = (LocationManager) SDKUtils.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }


    public interface BluetoothCallback {

        void checkBluetoothResult(int code, String msg);
    }
}
