/*
 * Runs a started, not bound, service that goes to the foreground as soon as it is created and
 * keeps a low-importance ongoing notification showing. onCreate registers the channel, builds the
 * default notification and calls startForeground. Each later start command may replace the
 * notification text through a "title_value" extra, and makes sure one background thread is
 * looping. SERVICE_ID ties the foreground notification to every later update. The static isRunning
 * flag is shared between the service callbacks and that thread, which stops once onDestroy clears
 * it.
 */
package com.quavoro.loklik.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quavoro.loklik.LoklikApplication;
import com.quavoro.loklik.MainActivity;
import com.quavoro.loklik.R;

public class MyForegroundService extends Service {
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Used both for startForeground and for notify, so an update replaces the foreground
     * notification instead of posting a second one; changing it in only one of those places would
     * split them apart.
     */
    private static int SERVICE_ID = 188789;
    /**
     * Volatile so the worker thread sees the write made by onDestroy on the main thread; being
     * static, it is shared by every instance of the service.
     */
    private static volatile boolean isRunning = true;
    /**
     * The one loop thread of this instance, checked before another is started.
     */
    private Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyForegroundService", "onCreate() called");

        // Create the channel before building the notification
        createNotificationChannel();

        // Use the same CHANNEL_ID for the notification and service start
        Notification notification = createDefaultNotification();

        // Explicitly specify DATA_SYNC (1) when calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)
            // On Android 14 and later the type passed here must also be declared for the service
            // in the manifest, otherwise startForeground throws.
            startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(SERVICE_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MyForegroundService", "");

        // Update notification text if "title_value" is provided in this call
        String title = (intent != null && intent.getExtras() != null)
                ? intent.getExtras().getString("title_value") : null;

        // The intent can be null when the system recreates this sticky service; title then stays
        // null and the current text is kept.
        if (title != null) {
            updateNotification(title);
        }

        // Runs on every start command; performLongRunningTask itself prevents a second thread for
        // this instance.
        performLongRunningTask();

        // Keep running
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; registering the same ID again does not change its
        // importance, so repeating this on each onCreate leaves the existing channel as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Production Tasks",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("LOKLiK background tasks");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private Notification createDefaultNotification() {
        return createNotification("Production task in progress");
    }

    private Notification createNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches a launcher intent, so tapping the notification brings the app's existing task
        // forward rather than starting a separate one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent; a
        // mutability flag must be given when targeting Android 12 or later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        // The title is the app label read through the application object's context; getAppName
        // gives an empty title if that context is null or the lookup throws.
        String appName = getAppName(LoklikApplication.getInstance().getBaseContext());

        // From 8.0 the channel's importance governs how the notification is shown, so setPriority
        // matters mainly in the older branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use the same CHANNEL_ID as created above/startForeground
            Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(appName)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)              // keeps it from being dismissed
                    .setCategory(Notification.CATEGORY_SERVICE) // hint for system treatment
                    .setPriority(Notification.PRIORITY_LOW);    // LOW priority

            return nb.build();
        } else {
            // Before 8.0 there are no channels, so the deprecated constructor is used and the
            // per-notification priority applies.
            @SuppressWarnings("deprecation")
            Notification.Builder b =
                    new Notification.Builder(this)
                            .setContentTitle(appName)
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setPriority(Notification.PRIORITY_LOW); // LOW priority pre-O
            return b.build();
        }
    }

    private void updateNotification(String text) {
        // Rebuilds the whole notification with the new text; any failure is only logged, so a bad
        // update does not stop the start command.
        try {
            Notification updated = createNotification(text);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(SERVICE_ID, updated);
        } catch (Exception e) {
            Log.e("MyForegroundService", "Failed to update notification", e);
        }
    }

    private void performLongRunningTask() {
        // Set before the alive check, so a start command arriving while the loop runs also leaves
        // the flag true.
        isRunning = true;
        // One worker a service: a further start command keeps the running one.
        if (worker != null && worker.isAlive()) {
            return;
        }
        // The thread only sleeps in one-second steps; it exits within about a second after
        // isRunning turns false, or at once when interrupted, restoring the interrupt flag before
        // leaving.
        worker = new Thread(() -> {
            while (isRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        worker.start();
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Clearing the shared flag is what ends the worker loop; the thread itself is not
        // interrupted or joined here.
        isRunning = false;
        Log.d("MyForegroundService", "");
        super.onDestroy();
    }

    /**
     * Returns the application label as text, or an empty string for a null context or any failure
     * during the lookup.
     */
    public String getAppName(Context context) {
        if (context == null) return "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return String.valueOf(pm.getApplicationLabel(applicationInfo));
        } catch (Throwable e) {
            Log.i("MyForegroundService", "getAppName >> e:" + e.toString());
            return "";
        }
    }
}
