/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine installs the Pigeon
 * FlutterCallNative handler and a method channel named com.quavoro.loklik/app_utils. That channel
 * checks whether a package is installed, shares text or an image to a given app through
 * shareToApp, or sends the task to the back. onCreate records the activity in LoklikApplication
 * and fixes orientation through isPad. On Android 13 and later it also asks for notification
 * permission, whose answer onRequestPermissionsResult only logs under the shared request code 101.
 */
package com.quavoro.loklik;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.quavoro.loklik.flutter.FlutterCallNativeImp;
import com.quavoro.loklik.flutter.Pigeon;
import com.quavoro.loklik.utils.AppUtils;
import com.quavoro.loklik.utils.FileProviderUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "LokLik MainActivity onCreate");
        // 保存当前 Activity
        LoklikApplication.getInstance().setActivity(this);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Example: a smallest width of 720dp counts as a pad and is held to landscape, flipping
        // only between the two landscape directions by sensor; a 411dp phone is held to portrait
        // the same way.
        if (isPad(getContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        this.getWindow().setAttributes(layoutParams);
        requestNotificationPermission();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d("MainActivity", "LokLik MainActivity onNewIntent()");
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Pigeon.FlutterCallNative.setUp(
                flutterEngine.getDartExecutor().getBinaryMessenger(), new FlutterCallNativeImp(flutterEngine)
        );

        // 注册新的应用工具方法通道
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.quavoro.loklik/app_utils")
                .setMethodCallHandler((call, result) -> {
                    // Every branch answers result exactly once; unknown method names reply
                    // notImplemented, so the Dart caller gets an error instead of waiting.
                    if ("isAppInstalled".equals(call.method)) {
                        String packageName = call.argument("packageName");
                        // A missing or empty packageName answers false without asking AppUtils.
                        if (packageName == null || packageName.isEmpty()) {
                            result.success(false);
                            return;
                        }
                        boolean installed = AppUtils.checkApkExist(this, packageName);
                        result.success(installed);
                    } else if ("shareToApp".equals(call.method)) {
                        String packageName = call.argument("packageName");
                        String text = call.argument("text");
                        String imagePath = call.argument("imagePath");
                        // Any of the three arguments may be absent; shareToApp treats null like
                        // empty, so a call with neither text nor image answers false.
                        boolean shared = shareToApp(packageName, text, imagePath);
                        result.success(shared);
                    } else if ("moveTaskToBack".equals(call.method)) {
                        boolean moved = moveTaskToBack(true);
                        result.success(moved);
                    } else {
                        result.notImplemented();
                    }
                });
    }

    /**
     * Returns true only after the share intent was started. It returns false when the package is
     * empty or not installed, when imagePath is given but the file is missing, or when neither
     * image nor text is given. It also returns false when building or starting the intent throws;
     * the exception is logged.
     */
    private boolean shareToApp(
            @Nullable String packageName,
            @Nullable String text,
            @Nullable String imagePath
    ) {
        if (TextUtils.isEmpty(packageName) || !AppUtils.checkApkExist(this, packageName)) {
            return false;
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Lets the target app read the content URI passed in EXTRA_STREAM; without it the
            // receiver could not open the image.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Targeting one package skips the chooser, so the intent goes straight to that app.
            shareIntent.setPackage(packageName);

            if (!TextUtils.isEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (!imageFile.exists()) {
                    return false;
                }
                // A file outside the provider's configured paths makes getUriForFile throw
                // IllegalArgumentException, which the catch below turns into false.
                Uri imageUri = FileProvider.getUriForFile(
                        this,
                        FileProviderUtil.FILE_PROVIDER,
                        imageFile
                );
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                if (!TextUtils.isEmpty(text)) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
            } else if (!TextUtils.isEmpty(text)) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                return false;
            }

            // Throws ActivityNotFoundException if the target app has no matching send activity;
            // that too ends in false.
            startActivity(shareIntent);
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "shareToApp failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * smallestScreenWidthDp does not change with rotation, so the answer is the same in either
     * orientation; 600dp and above counts as a pad.
     */
    public static boolean isPad(Context context) {
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (sw >= 600) {
            return true;
        } else {
            return false;
        }
    }

    // 请求通知权限的方法
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is only logged; a denial does not stop anything else here.
        if (requestCode == 101) { // 与请求权限时使用的请求码一致
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "通知权限已授予");
            } else {
                Log.d("Permission", "通知权限被拒绝，前台服务通知可能无法显示");
            }
        }
    }

    /**
     * 获取应用程序名称
     */
    private String getApplicationLabel() {
        try {
            PackageManager packageManager = getPackageManager();
            // If the package lookup fails, the method returns null and the task description gets a
            // null label.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 任务栏的图标和名称
     *
     * @param taskDescription to describe the current task in the recents screen.
     */
    @Override
    public void setTaskDescription(ActivityManager.TaskDescription taskDescription) {
        // Whatever description is passed in is replaced by one carrying the app label and the
        // ic_launcher bitmap, so the recents screen shows the app's own name and icon.
        ActivityManager.TaskDescription newTaskDescription;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            newTaskDescription = new ActivityManager.TaskDescription(getApplicationLabel(), BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher));
        } else {
            newTaskDescription = new ActivityManager.TaskDescription(getApplicationLabel(), BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher));
        }
        super.setTaskDescription(newTaskDescription);
    }
}
