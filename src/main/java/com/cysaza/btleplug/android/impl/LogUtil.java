/*
 * Prepares an appending writer on a fixed log file path when the class loads, creating the
 * directory first; log forwards each tag and message to Android's info-level log.
 */
package com.cysaza.btleplug.android.impl;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class LogUtil {
    private static final String LOG_FILE_PATH = "/data/user/0/com.example.labelapp/cache/log/btleplug.log";
    private static final String LOG_DIR = "/data/user/0/com.example.labelapp/cache/log/";
    private static final String LOG_FILE = "btleplug.log";
    private static File logFile;
    private static FileWriter fileWriter;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        File logDir = new File(LOG_DIR);
        if (!logDir.exists()) {
            // Creates any missing parent directories so the FileWriter below can open the file.
            logDir.mkdirs();
        }
        logFile = new File(logDir, LOG_FILE);
        try {
            // Append mode keeps earlier contents; if opening fails, the trace is printed and
            // fileWriter stays null.
            fileWriter = new FileWriter(logFile, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writing to the log file is disabled.
    public static void logMsg(String msg) {
    }


    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
