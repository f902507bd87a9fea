/*
 * Configures a printer's Wi-Fi over a BLE writer and queries its SSID and IP. Each request is
 * turned into bytes and queued with prior set to true. setConfig packs SSID, key and reset
 * commands into one "WIFI_CONFIG" task that has no callback.
 */
package com.galnotra.printer;

import ProtocolUtils.ByteUtils;

import com.galnotra.base.listen.TaskCallback;
import com.galnotra.myprinter.BaseBleWriter;

import java.util.ArrayList;
import java.util.List;

public class WifiConfig extends BaseBleWriter {

    public void getSSID(TaskCallback callback) {
        Command command = Command.get_wifiSSID();
        // Queued with prior true and no tag. The reply reaches the caller only through the
        // callback.
        addTask(getData(command), command.type, null, true, callback);
    }

    public void getIP(TaskCallback callback) {
        Command command = Command.get_wifiIP();
        addTask(getData(command), command.type, null, true, callback);
    }

    public void setConfig(String ssid, final String password) {

        // Returns silently when the SSID is empty or the writer is not connected, so nothing is
        // queued and no error is reported.
        if (ByteUtils.isEmpty(ssid))
            return;

        if (!isConnect())
            return;

        List<byte[]> commands = new ArrayList<>();

        // SSID 和密码按每段10个字符拆分发送
        int count = ssid.length() / 10;
        int remainder = ssid.length() % 10;
        if (remainder > 0) count += 1;
        for (int i = 0; i < count; i++) {
            String cmd = "set ssid ";
            // Each chunk after the first has a carriage return after the prefix. Every chunk ends
            // with a NUL byte.
            if (i != 0) cmd += "\r";
            // The last chunk takes the rest of the string, so an exact multiple such as 20
            // characters still splits cleanly into 0–9 and 10–19.
            if (i == count - 1) cmd += ssid.substring(i * 10);
            else cmd += ssid.substring(i * 10, (i + 1) * 10);
            cmd += "\0";
            // getBytes() uses the platform default charset. Splitting is by chars, so one chunk
            // can encode to more than 10 bytes.
            commands.add(cmd.getBytes());
        }

        // An empty password still sends one "set key" command with no value.
        if (ByteUtils.isEmpty(password)) commands.add(("set key " + "\0").getBytes());
        else {
            count = password.length() / 10;
            remainder = password.length() % 10;
            if (remainder > 0) count += 1;
            for (int i = 0; i < count; i++) {
                String cmd = "set key ";
                if (i != 0) cmd += "\r";
                if (i == count - 1) cmd += password.substring(i * 10);
                else cmd += password.substring(i * 10, (i + 1) * 10);
                cmd += "\0";
                commands.add(cmd.getBytes());
            }
        }
        // The reset command comes last, after every SSID and key chunk.
        commands.add(("reset wifi " + "\r\n").getBytes());
        // All commands are joined into one payload, so they are queued and written as a single
        // task.
        byte[] data = ByteUtils.join(commands);
        addTask(data, "WIFI_CONFIG", null, true, null);
    }
}
