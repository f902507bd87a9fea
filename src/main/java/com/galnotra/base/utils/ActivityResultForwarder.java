package com.galnotra.base.utils;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ActivityResultForwarder implements ActivityResultCallback {
    public final BluetoothUtil.BluetoothCallback callback;

    public ActivityResultForwarder(BluetoothUtil.BluetoothCallback callback) {
        this.callback = callback;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        // Any code other than RESULT_CANCELED is reported as success with code 0.
        ActivityResult result = (ActivityResult) obj;
        if (result == null) {
            // A null result is reported as missing Bluetooth support, with code -1 like the cancel
            // case.
            this.callback.checkBluetoothResult(-1, "The current device does not support Bluetooth");
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            this.callback.checkBluetoothResult(-1, "User cancels the operation");
        } else {
            this.callback.checkBluetoothResult(0, "OK");
        }
    }
}
