/*
 * Static helpers that hand work to other apps' activities through intents. They remove a package
 * with ACTION_DELETE, and open a local file such as an APK through a FileProvider content URI
 * whose MIME type comes from the file extension. They also check whether a package is installed,
 * and launch a package's launcher activity with string extras. Every intent started here carries
 * FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the given context is not an Activity.
 */
package com.quavoro.loklik.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.quavoro.loklik.config.AppConfig;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class AppUtils {
    public static final String TAG = "AppUtils";

    public static void uninstallApp(Context context,String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The "package:" URI names the app that the system uninstall screen should remove.
        Uri packageURI = Uri.parse("package:"+packageName);
        intent.setData(packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * 安装APK
     */
    public static void installApp(Context context,String apkPath) {
        Log.d("loklik", "installApp: 获取appfile信息  ===》 "+FileProviderUtil.FILE_PROVIDER);
        // A null intent means the MIME type was unknown or no content URI could be built, so
        // nothing is started.
        Intent fileIntent = getFileIntent(apkPath, FileProviderUtil.FILE_PROVIDER);
        if (fileIntent == null) {
            return;
        }

        context.startActivity(fileIntent);
    }

    public static Intent getFileIntent( String file, String auth) {
        // An unknown extension gives a null type, and the caller receives null instead of an
        // intent.
        String type = getMimeType(file);
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        try {
            // The read grant lets the receiving viewer or installer open the content URI, which a
            // plain file path does not allow from Android 7.0 on.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Uses the application context from AppConfig rather than a caller's context; auth
            // must match a provider declared for this app, and a file outside its configured paths
            // makes getUriForFile throw.
            Uri uri = FileProvider.getUriForFile(AppConfig.getApplicationContext(), auth, new File(file));
            intent.setDataAndType(uri, type);

        } catch (Exception  e) {
            Log.d("loklik ","getFileIntent: "+e.toString());
            e.printStackTrace();
            // With no URI there is nothing to view or install.
            return null;
        }

        return intent;
    }

    /**
     * 根据文件后缀获取MIME类型
     *
     * @param filePath 文件路径
     * @return mime，未知则返回null
     */
    public static String getMimeType( String filePath) {
        String extension = getExtension(filePath);
        // Example: "/sdcard/x.apk" gives "apk", which MimeTypeMap maps to the Android package
        // archive type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * 获取文件的后缀名
     *
     * @param fileName 文件名
     */
    public static String getExtension(String fileName) {
        // A dot at index 0 or no dot at all gives "", so ".hidden" has no extension; fileName must
        // not be null.
        int typeIndex = fileName.lastIndexOf('.');
        return typeIndex > 0 ? fileName.substring(typeIndex + 1) : "";
    }

    public static final int INSTALL_ALL_USERS = 0x00000040;
    public static boolean checkApkExist(Context context, String packageName) {

        return getAppInfoByPck(context, packageName) != null;
    }
    /**
     * GET_UNINSTALLED_PACKAGES also finds packages that were removed with their data kept; an
     * empty name or an unknown package gives null, which checkApkExist reports as false.
     */
    public static ApplicationInfo getAppInfoByPck(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException ignore) {
            // ignore
        }
        return null;
    }

    public static void openApp(Context context, String packageName, Map<String, String> params) {
        Intent intent = AppUtils.getAppOpenIntentByPackageName(context, packageName);
        if (intent != null) {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each map entry becomes a String extra under its key; a null map adds none.
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            context.startActivity(intent);
        }
    }

    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent mainAppIntent = new Intent(Intent.ACTION_MAIN);
        mainAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Lists every launcher activity on the device, then keeps the first whose package matches,
        // in the order PackageManager returns them.
        List<ResolveInfo> list = packageManager.queryIntentActivities(mainAppIntent, PackageManager.GET_ACTIVITIES);
        String className = null;

        for (int i = 0; i < list.size(); ++i) {
            ResolveInfo info = list.get(i);
            String name = info.activityInfo.packageName;
            if (name.equals(packageName)) {
                className = info.activityInfo.name;
                break;
            }
        }

        // No matching launcher activity gives null, and openApp then starts nothing.
        if (TextUtils.isEmpty(className)) {
            return null;
        } else {
            // Pinning the component makes the intent explicit, so only that activity is started.
            mainAppIntent.setComponent(new ComponentName(packageName, className));
            return mainAppIntent;
        }
    }
}
