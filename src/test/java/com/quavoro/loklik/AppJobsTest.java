/*
 * Robolectric tests that start MainActivity and drive its "app_utils" method channel the way Dart
 * would, then check the screen orientation, the share and install intents, the lock screen, the
 * permission request, the foreground service notification and dialog sizing. Each test works on
 * the activity built by the field initializer. The call helper turns key/value pairs into the
 * argument map and runs the main looper until the handler replies, so every channel test reads a
 * finished answer synchronously. Other tests build their own activity, service or dialog, or call
 * AppUtils directly, and inspect the intents, notifications and logs Robolectric records.
 */
package com.quavoro.loklik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import com.quavoro.loklik.utils.AppUtils;
import com.cysaza.btleplug.android.impl.LogUtil;
import com.quavoro.loklik.base.BaseDialog;
import com.quavoro.loklik.service.MyForegroundService;
import com.quavoro.loklik.utils.ScreenUtil;
import java.util.List;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.quavoro.loklik.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The same channel name is used to check the handler registration and to send every call.
     */
    private static final String APP_UTILS = "com.quavoro.loklik/app_utils";

    /**
     * JUnit creates a new instance for each test method, so each test gets a freshly set-up
     * activity, with its engine, channels and startup permission request.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Arguments come in alternating key and value pairs, e.g. ("packageName", "x") becomes
     * {packageName: x}. With no pairs the map is empty rather than null, and an odd count throws
     * on keyValues[i + 1].
     */
    private Object call(String method, String... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put(keyValues[i], keyValues[i + 1]);
        }
        // A one-element array lets the lambda store the reply, since it may capture only
        // effectively final locals.
        Object[] answer = new Object[1];
        activity.getFlutterEngine().getDartExecutor().dartSend(APP_UTILS, new MethodCall(method, arguments), reply -> answer[0] = reply);
        // Runs the tasks posted to the main looper so that a handler answering on the main thread
        // has replied. Without this, answer[0] may still be null and the cast and field read below
        // would fail.
        shadowOf(Looper.getMainLooper()).idle();
        MethodChannel.Reply reply = (MethodChannel.Reply) answer[0];
        // Success yields the returned value, such as Boolean true. Any other reply yields its
        // kind, e.g. "notImplemented" for an unknown method.
        return "success".equals(reply.kind) ? reply.value : reply.kind;
    }

    @Test
    public void startRegistersChannelsAndPortraitOnPhone() {
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        assertTrue(dart.hasHandler(APP_UTILS));
        assertTrue(dart.hasHandler("dev.flutter.pigeon.FlutterCallNative"));
        assertTrue(dart.hasHandler("tag_print_plugin"));
        assertEquals("calvavex", AppConfig.getWebUserAgent());
        // With the default phone-sized qualifiers the activity asks for sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void padThresholdTurnsLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void isAppInstalledAnswersForInstalledMissingAndEmptyNames() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Only packages installed into the shadow package manager count as present.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertEquals(true, call("isAppInstalled", "packageName", "com.example.other"));
        assertEquals(false, call("isAppInstalled", "packageName", "com.example.missing"));
        assertEquals(false, call("isAppInstalled", "packageName", ""));
        // A missing packageName key answers false, just like an empty name, rather than an error.
        assertEquals(false, call("isAppInstalled"));
    }

    @Test
    public void shareToAppSendsTextAndImageThroughTheFileProvider() throws Exception {
        // The share targets the app's own package so that the target resolves as installed.
        String self = activity.getPackageName();
        assertEquals(true, call("shareToApp", "packageName", self, "text", "hello"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The image lies under filesDir, which the file provider serves. The refusal test shows
        // that a file in the temp directory is not shared.
        File image = new File(activity.getFilesDir(), "labels/a.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(true, call("shareToApp", "packageName", self, "imagePath", image.getPath(), "text", "t"));
        sent = shadowOf(activity).getNextStartedActivity();
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quavoro.loklik.file.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/labels/a.png"));
        assertEquals("t", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Reading through the content resolver proves the URI maps back to the three bytes written
        // above.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
    }

    @Test
    public void shareToAppRefusesWhatItCannotShare() throws Exception {
        String self = activity.getPackageName();
        File outside = File.createTempFile("outside", ".png", new File(System.getProperty("java.io.tmpdir")));
        // Refused cases, each answering false: an image outside the provided directories, a path
        // that does not exist, neither text nor image, no package, and a package that is not
        // installed.
        assertEquals(false, call("shareToApp", "packageName", self, "imagePath", outside.getPath()));
        assertEquals(false, call("shareToApp", "packageName", self, "imagePath", "/no/such.png"));
        assertEquals(false, call("shareToApp", "packageName", self));
        assertEquals(false, call("shareToApp", "text", "x"));
        assertEquals(false, call("shareToApp", "packageName", "com.example.missing", "text", "x"));
    }

    @Test
    public void moveTaskToBackAndUnknownMethod() {
        assertEquals(true, call("moveTaskToBack"));
        assertEquals("notImplemented", call("noSuchMethod"));
    }

    @Test
    public void lockScreenCloseButtonFinishes() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        lock.findViewById(R.id.finishThis).performClick();
        assertTrue(lock.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recentsEntryShowsTheAppLabel() {
        // The activity is set to "other", yet the stored description still carries the app label,
        // so the activity replaces whatever label it is given.
        activity.setTaskDescription(new ActivityManager.TaskDescription("other"));
        ActivityManager.TaskDescription shown = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("LOKLiK", shown.getLabel());
    }

    @Test
    public void notificationPermissionIsAskedAndTheAnswerLogged() {
        // The notification permission is requested during setup with request code 101.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // An empty result array, as for a cancelled request, must log a message different from the
        // granted case. Both calls log once under the "Permission" tag.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[0]);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Permission");
        assertEquals(2, logs.size());
        assertFalse(logs.get(0).msg.equals(logs.get(1).msg));
    }

    @Test
    public void notificationTaskActivityShowsTheLockScreenLayout() {
        NotificationTaskActivity task = Robolectric.buildActivity(NotificationTaskActivity.class).setup().get();
        assertNotNull(task.findViewById(R.id.finishThis));
    }

    @Test
    public void foregroundServiceNotifiesUpdatesAndStops() {
        // Only create() runs here: the foreground notification with the app title and its channel
        // exist before any start command.
        ServiceController<MyForegroundService> controller = Robolectric.buildService(MyForegroundService.class,
                new Intent().putExtra("title_value", "printing")).create();
        MyForegroundService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("LOKLiK", shown.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("ForegroundServiceChannel"));
        // The start command reads the "title_value" extra from the intent and posts it as the
        // notification text.
        controller.startCommand(0, 1);
        assertEquals("printing", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        controller.destroy();
    }

    @Test
    public void dialogWithLlParentIsFourFifthsOfTheShorterSide() {
        // The anonymous subclass supplies the hooks BaseDialog needs; dialog_permissions contains
        // the ll_parent view that gets resized.
        BaseDialog dialog = new BaseDialog(activity) {
            protected int getLayout() { return R.layout.dialog_permissions; }
            protected boolean getCanceledOnTouchOutside() { return true; }
            protected boolean getCanceled() { return true; }
            protected void onBindView(Bundle savedInstanceState) { }
        };
        dialog.show();
        int shorter = Math.min(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
        // Integer arithmetic multiplies first, then truncates. For example, a shorter side of 321
        // gives 1284 / 5 = 256.
        assertEquals(shorter * 4 / 5, dialog.findViewById(R.id.ll_parent).getLayoutParams().width);
    }

    @Test
    public void logUtilReachesLogcat() {
        LogUtil.log("LabelTag", "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("LabelTag").get(0).msg);
    }

    @Test
    public void appUtilsInstallsUninstallsAndOpens() {
        // Drops the activities started during setup, so each later getNextStartedActivity sees
        // only intents from this test.
        shadowOf(activity).clearNextStartedActivities();
        // Robolectric's MimeTypeMap starts without this mapping, and installApp needs the apk type
        // to be known.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        File apk = new File(activity.getCacheDir(), "update.apk");
        AppUtils.installApp(activity, apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.quavoro.loklik.file.provider", install.getData().getAuthority());
        // An extension with no known MIME type starts nothing.
        AppUtils.installApp(activity, new File(activity.getCacheDir(), "notes.zzz").getPath());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        AppUtils.uninstallApp(activity, "com.example.other");
        assertEquals("package:com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());

        Map<String, String> extras = new HashMap<>();
        extras.put("k", "v");
        // Opening the app's own package resolves to MainActivity, and the extras map is copied
        // onto the intent.
        AppUtils.openApp(activity, activity.getPackageName(), extras);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v", open.getStringExtra("k"));
    }
}
