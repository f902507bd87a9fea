/*
 * Exercises the security SDK's pieces under Robolectric: metric counting and its JSON form, JSON
 * fields with null values, the stored on/off state, signature and installer checks, overlay and
 * touch detection, the dispatcher's queued worker, the XOR encoder and the rule for incomplete
 * detection results. Most tests build their objects directly from the shared application context.
 * Tests that need a dispatcher get a new one from dispatcher(). The worker test compares the
 * shared Natives.instance event list before and after draining. Several tests read package fields
 * such as details, failures, flags, result and the worker's queue instead of going through
 * methods.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.MotionEvent;

import com.zallador.talsec_security.security.Natives;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * The Robolectric application; its package manager and shared preferences are what the
     * signature, overlay and state tests read and write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void metricsUnderOneKeyAddUpAndUnderTwoStayApart() throws Exception {
        MetricsRegistry registry = new MetricsRegistry();
        // Two records under one key are expected to merge into one entry with COUNT 2, while the
        // single DURATION record under "b" keeps its own entry, with count 1 and a values array
        // holding 7.
        registry.recordMetric("a", Metric.MetricType.COUNT, null);
        registry.recordMetric("a", Metric.MetricType.COUNT, null);
        registry.recordMetric("b", Metric.MetricType.DURATION, 7L);
        JSONObject json = registry.toJson();
        assertEquals(2, json.getJSONObject("a").getInt("COUNT"));
        assertEquals(1, json.getJSONObject("b").getInt("DURATION"));
        assertEquals(7, json.getJSONObject("b").getJSONArray("values").getLong(0));
    }

    @Test
    public void jsonFieldsWithValuesAndWithNulls() throws Exception {
        JSONObject json = new JSONObject();
        new StringListField("s", Arrays.asList("x", "y")).writeJson(json);
        // A null list is expected to be written as an empty array, while a null certificate array
        // leaves its key out, which the has check below relies on.
        new StringListField("empty", null).writeJson(json);
        new CertificateArrayField("certs", null).writeJson(json);
        assertEquals("y", json.getJSONArray("s").getString(1));
        assertEquals(0, json.getJSONArray("empty").length());
        assertFalse(json.has("certs"));
        // Equality is expected to treat a null list and an empty list under the same key as equal.
        assertEquals(new StringListField("k", null), new StringListField("k", Arrays.asList()));
    }

    @Test
    public void updateStateStoresTheFlagAndLogsOnlyWhenOff() {
        SharedPreferences prefs = context.getSharedPreferences("security", Context.MODE_PRIVATE);
        EventLogger logger = new EventLogger();
        BaseController controller = new BaseController(new PreferenceStore(prefs), logger) { };
        // Turning the state on stores true under stateKey and logs nothing; turning it off stores
        // false and adds exactly one logger entry.
        controller.updateState(true);
        assertTrue(prefs.getBoolean(KeyRegistry.Keys.stateKey, false));
        assertTrue(logger.getState().isEmpty());
        controller.updateState(false);
        // The opposite default in each read makes the assertion fail if nothing was written at
        // all.
        assertFalse(prefs.getBoolean(KeyRegistry.Keys.stateKey, true));
        assertEquals(1, logger.getState().size());
    }

    @Test
    public void signatureInstallerAndPackageChecksPublishAResult() {
        // The app's package info gets one three-byte signature, both in the legacy signatures
        // array and in a shadowed SigningInfo, so both signature APIs report the same certificate.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        ComponentState state = new ComponentState();
        ApkSignatureVerifier verifier = new ApkSignatureVerifier(dispatcher(), new ComponentConfig("apk"), state,
                new AllowedList(new String[]{"abc"}, new String[]{"com.android.vending"}), new Guard());
        // The installed APK: the stand-in opens the package file and the verifier walks its
        // entries; the entry pattern is hidden, so none matches and the detail is stored.
        assertFalse(verifier.checkInstalledApkCertificate(context));
        assertEquals("", verifier.details.optString("", null));
        // Running every check is expected to publish an incomplete result that still carries a
        // value on the shared ComponentState, and to copy the detail into the state's details.
        verifier.runAllChecks(context);
        assertNotNull(state.result);
        assertTrue(state.result.isIncomplete());
        assertNotNull(state.result.getValue());
        assertTrue(state.details.has(""));
    }

    @Test
    public void obscuredTouchIsFlaggedAndPlainTouchIsNot() {
        OverlayAppsDetector detector = new OverlayAppsDetector(dispatcher(), context);
        // A touch with no flags passes and records nothing; the same touch with
        // FLAG_WINDOW_IS_OBSCURED returns true, adds exactly one failure and writes a detail.
        assertFalse(detector.onInputEvent(touch(0)));
        assertTrue(detector.failures.isEmpty());
        assertTrue(detector.onInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        assertEquals(1, detector.failures.size());
        assertTrue(detector.details.has(""));
    }

    @Test
    public void overlayFilterKeepsOnlyGrantedRequests() {
        OverlayAppsDetector detector = new OverlayAppsDetector(dispatcher(), context);
        // "granted" has its second request granted, "refused" has flag 0 there, and "none" has
        // null permission arrays, which the filter must skip without failing.
        PackageInfo granted = overlayApp("granted", PackageInfo.REQUESTED_PERMISSION_GRANTED);
        PackageInfo refused = overlayApp("refused", 0);
        PackageInfo none = new PackageInfo();
        none.packageName = "none";
        // The overlay permission's name is hidden; as it stands it is empty.
        assertEquals(Arrays.asList("granted"), detector.filterOverlayPackages(Arrays.asList(granted, refused, none)));
    }

    @Test
    public void requestsAndAppChecksRunThroughTheWorker() {
        TalsecDispatcher dispatcher = dispatcher();
        // The count is read first because the singleton's event list may already hold events from
        // earlier work, so the check compares against this value rather than zero.
        int sent = Natives.instance.events.size();
        dispatcher.dispatchRequest("prod", Arrays.asList(new CheckEntry("camera", new DetectionResult(true, true, true))),
                Collections.emptyList());
        // One request with a fully complete camera result and one app check are queued; draining
        // processes both before the assertions and must leave the queue empty.
        dispatcher.enqueueAppCheck(context);
        dispatcher.worker.drainQueue();
        assertTrue(dispatcher.worker.queue.isEmpty());
        // The hidden marker and mode are both empty, so they match and nothing is handed on.
        assertEquals(sent, Natives.instance.events.size());
    }

    @Test
    public void encodeXorMasksEachByteAndAppendsTheChecksum() {
        // The second argument seeds the checksum and the third masks every byte, as
        // Natives.mask("ab", 3, 5) does: 'a' (97) ^ 3 = 98, 'b' (98) ^ 3 = 97, and 5 ^ 97 ^ 98 ^ 3
        // = 5, giving {98, 97, 5}.
        assertArrayEquals(new byte[]{'a' ^ 3, 'b' ^ 3, (byte) (5 ^ 'a' ^ 'b' ^ 3)},
                TalsecDispatcher.EventWorker.encodeXor("ab", (byte) 5, (byte) 3));
        // A null string is not rejected; it is expected to encode as five data bytes plus the
        // checksum byte.
        assertEquals(6, TalsecDispatcher.EventWorker.encodeXor(null, (byte) 5, (byte) 3).length);
    }

    /**
     * Each call makes a new dispatcher, so tests never share a worker queue; the same settings
     * object goes to both the dispatcher and its ConfigProvider.
     */
    private TalsecDispatcher dispatcher() {
        SecuritySettings settings = new SecuritySettings("key", false);
        return new TalsecDispatcher(new StateRepository(context), settings, "token", new ConfigProvider(settings), null);
    }

    /**
     * Builds a one-finger ACTION_DOWN at (10, 10) in which only the last argument, flags, varies;
     * the values before it are meta state 0, button state 0, x and y precision 1, device id 0,
     * edge flags 0 and source 0.
     */
    private static MotionEvent touch(int flags) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 10;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, flags);
    }

    /**
     * The permission and flag arrays run in parallel. CAMERA at index 0 is always granted, so a
     * filter that kept any app with any granted permission would wrongly keep "refused".
     */
    private static PackageInfo overlayApp(String name, int flag) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = new String[]{"android.permission.CAMERA", ""};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, flag};
        return info;
    }

    @Test
    public void allowedSignatureMatching() {
        ApkSignatureVerifier verifier = new ApkSignatureVerifier(null, new ComponentConfig("apk"), new ComponentState(),
                new AllowedList(new String[]{"a", "b"}, new String[0]), new Guard());
        // allSignaturesAllowed needs every entry to be in {a, b}, so [a, c] fails on c;
        // anySignatureAllowed needs only one, so [c, b] passes on b and [c] fails.
        assertTrue(verifier.allSignaturesAllowed(Arrays.asList("a", "b")));
        assertFalse(verifier.allSignaturesAllowed(Arrays.asList("a", "c")));
        assertTrue(verifier.anySignatureAllowed(Arrays.asList("c", "b")));
        assertFalse(verifier.anySignatureAllowed(Arrays.asList("c")));
        // With an empty second array "x" is allowed, while listing "x" there makes it disallowed;
        // this call does not touch the null dispatcher, config, state or guard.
        assertTrue(verifier.isPackageNameAllowed(context, "x"));
        assertFalse(new ApkSignatureVerifier(null, null, null, new AllowedList(new String[0], new String[]{"x"}), null)
                .isPackageNameAllowed(context, "x"));
    }

    @Test
    public void threatMonitorFlagsAndStatus() {
        ThreatMonitor monitor = new ThreatMonitor(context);
        // Adding 1 twice and then 4 gives 5, so flags are OR-ed rather than summed (a sum would
        // give 6); the status string is expected to end with that value.
        monitor.addFlag(1);
        monitor.addFlag(1);
        monitor.addFlag(4);
        assertEquals(5, monitor.flags);
        assertTrue(monitor.getStatus().endsWith("5"));
        assertNotNull(monitor.describeNow());
    }

    @Test
    public void incompleteWhenAnyPartFails() {
        // With the first part true, either of the other two being false is enough to make a result
        // incomplete.
        assertFalse(new DetectionResult(true, true, true).isIncomplete());
        assertTrue(new DetectionResult(true, false, true).isIncomplete());
        assertTrue(new DetectionResult(true, true, false).isIncomplete());
    }
}
