/*
 * Watches touch input for the window-obscured flags Android sets when another window covers the
 * app. It reports which installed packages hold a particular granted permission. onInputEvent
 * routes motion events to checkMotionEvent and stores a DetectionResult whose suspicious flag is
 * the inverse of the obscured result. It calls reportFailure when that result is incomplete. If
 * the dispatcher was ready at construction, the package list is rescanned at most once per
 * CHECK_INTERVAL_MS and reported only when it changes; otherwise one detail is reported, once.
 * Keys and labels are produced by the private decrypt.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OverlayAppsDetector extends BaseCheckTask {
    public static final long CHECK_INTERVAL_MS = 5000L;
    public static final String STATIC_KEY_PRIMARY;
    public static final String STATIC_KEY_SECONDARY;

    public final Context context;
    public final boolean monitorEnabled;
    /**
     * Holds the last package set reported. A difference from it decides whether checkMotionEvent
     * reports again.
     */
    public Set<String> seenPackages = new HashSet<>();
    /**
     * Zero means the first isCheckDue call succeeds whenever the clock reads more than 5000 ms.
     */
    public long lastCheckTime = 0L;
    public List<String> overlayPackages = new ArrayList<>();
    /**
     * Cleared after the single report made when monitoring is off, so later obscured events add
     * nothing.
     */
    public boolean reportPending = true;

    static {
        byte[] primary = {};
        decrypt(primary, new byte[]{});
        STATIC_KEY_PRIMARY = new String(primary, StandardCharsets.UTF_8).intern();
        byte[] secondary = {};
        decrypt(secondary, new byte[]{});
        STATIC_KEY_SECONDARY = new String(secondary, StandardCharsets.UTF_8).intern();
    }

    public OverlayAppsDetector(TalsecDispatcher dispatcher, Context context) {
        super(dispatcher);
        this.context = context;
        // Read once here, so a later change in readiness does not switch between the two reporting
        // modes.
        this.monitorEnabled = dispatcher.isReady();
    }

    /**
     * Picks one of two decoded labels: the first when the fully-obscured flag is set, otherwise
     * the second. From checkMotionEvent, the second means a partially obscured event.
     */
    public final String getFlagLabel(int flags) {
        String label;
        if (hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)) {
            byte[] data = {};
            decrypt(data, new byte[]{});
            label = new String(data, StandardCharsets.UTF_8);
        } else {
            byte[] data = {};
            decrypt(data, new byte[]{});
            label = new String(data, StandardCharsets.UTF_8);
        }
        return label.intern();
    }

    /**
     * Runs the same scan checkMotionEvent does when a check is due, but returns the list without
     * storing it.
     */
    public final List<String> findOverlayPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        return filterOverlayPackages(packages);
    }

    public final boolean matchesSeenPackages(Set<String> packages) {
        return seenPackages.equals(packages);
    }

    public final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Returns the obscured result. A non-motion event skips the flag check, stores a fixed
     * name/value pair and counts as not obscured.
     */
    public boolean onInputEvent(InputEvent event) {
        boolean obscured = false;

        if (event instanceof MotionEvent) {
            obscured = checkMotionEvent((MotionEvent) event);
        } else {
            byte[] key = {};
            decrypt(key, new byte[]{});
            String name = new String(key, StandardCharsets.UTF_8).intern();
            byte[] value = {};
            decrypt(value, new byte[]{});
            putValue(name, new String(value, StandardCharsets.UTF_8).intern());
        }

        // With trusted and verified set, isIncomplete below is true exactly when the event was
        // obscured. So reportFailure runs only for obscured motion events.
        DetectionResult result = new DetectionResult(true, !obscured, true);
        byte[] resultKey = {};
        decrypt(resultKey, new byte[]{});
        putResult(new String(resultKey, StandardCharsets.UTF_8).intern(), result);

        if (result.isIncomplete()) {
            byte[] failureKey = {};
            decrypt(failureKey, new byte[]{});
            reportFailure(new String(failureKey, StandardCharsets.UTF_8).intern());
        }

        return obscured;
    }

    /**
     * Uses strictly greater, so a call exactly 5000 ms after the last check is not due. A true
     * result also moves lastCheckTime, so the interval restarts even if the caller ignores the
     * result.
     */
    public final boolean isCheckDue() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCheckTime > CHECK_INTERVAL_MS) {
            lastCheckTime = currentTime;
            return true;
        }
        return false;
    }

    public final boolean checkMotionEvent(MotionEvent event) {
        int flags = event.getFlags();
        // Events with neither flag set return false before any package scan or report.
        if (!hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
                && !hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) {
            return false;
        }

        if (monitorEnabled) {
            if (isCheckDue()) {
                overlayPackages = filterOverlayPackages(
                        context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS));
            }
            // Copied into a set, so order and duplicates in the scan do not count as a change.
            Set<String> currentPackages = new HashSet<>(overlayPackages);
            boolean changed = !seenPackages.equals(currentPackages);
            if (changed) {
                seenPackages = currentPackages;
                byte[] detailKey = {};
                decrypt(detailKey, new byte[]{});
                putDetail(new String(detailKey, StandardCharsets.UTF_8).intern(), getFlagLabel(flags));
                byte[] listKey = {};
                decrypt(listKey, new byte[]{});
                putList(new String(listKey, StandardCharsets.UTF_8).intern(), overlayPackages);
            }
        } else {
            // Without monitoring no package list is sent. Only the flag label is reported, and
            // only once per detector.
            if (reportPending) {
                reportPending = false;
                byte[] detailKey = {};
                decrypt(detailKey, new byte[]{});
                putDetail(new String(detailKey, StandardCharsets.UTF_8).intern(), getFlagLabel(flags));
            }
        }
        return true;
    }

    /**
     * For each package, scans its requested permissions for the first one equal to the decoded
     * name. The package is added only if that permission is granted, read from
     * requestedPermissionsFlags, which runs parallel to requestedPermissions.
     */
    public final List<String> filterOverlayPackages(List<PackageInfo> packages) {
        List<String> overlayPackages = new ArrayList<>(30);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    byte[] permission = {};
                    decrypt(permission, new byte[]{});
                    if (packageInfo.requestedPermissions[i].equals(new String(permission, StandardCharsets.UTF_8).intern())) {
                        if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            overlayPackages.add(packageInfo.packageName);
                        }
                        // Stops at the first match, so each package appears at most once.
                        break;
                    }
                }
            }
        }
        return overlayPackages;
    }

    @Override
    public void attachContext(Context context) {
    }

    @Override
    public boolean hasPendingReport() {
        return false;
    }

    // XORs each data byte in place with the key byte at the same index.
    private static void decrypt(byte[] data, byte[] key) {
        // Reads key[i] for every data index, so key must be at least as long as data or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i]);
        }
    }
}
