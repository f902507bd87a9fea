package com.quavoro.loklik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The start of the program: launches the app under Robolectric (LoklikApplication, then
 * MainActivity) with Bluetooth on and the permissions a printer scan needs granted, and plays
 * the Dart side from the script named by -Dscript, one call a line: "channel method
 * {json arguments}". "wait ms" lets that much time pass; "#" starts a comment. Each answer
 * and each event that a channel sends to Dart is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DartScriptLauncher {

    @Test
    public void play() throws Exception {
        // As on a user's phone that scans for a printer: Bluetooth on, its and location's permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if ("wait".equals(parts[0])) {
                pass(Long.parseLong(parts[1]));
                continue;
            }
            String channel = parts[0];
            dart.setDartListener(channel, event -> System.out.println("event " + channel + " <- " + event));
            Object arguments = parts.length < 3 ? null : toJava(new JSONArray("[" + parts[2] + "]").get(0));
            dart.dartSend(channel, new MethodCall(parts[1], arguments),
                    reply -> System.out.println(channel + " " + parts[1] + " -> " + reply));
            pass(50);
        }
    }

    private static boolean discovering;

    private static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Robolectric's adapter sends no discovery broadcasts; they go out here as the system sends them.
            if (discovering != BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                discovering = !discovering;
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(discovering
                        ? BluetoothAdapter.ACTION_DISCOVERY_STARTED : BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
