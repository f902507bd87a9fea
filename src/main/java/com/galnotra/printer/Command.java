/*
 * Describes one printer instruction as a type string and an optional payload. Instances come only
 * from the static factories, because both constructors are private. Query-style factories leave
 * value null. Setter-style factories box an int or a float as the value, and update stores raw
 * bytes. The type string is used later as the task type when a command is queued.
 */
package com.galnotra.printer;

import ProtocolUtils.FileUtils;

import java.io.File;

public class Command {

    /**
     * Names the instruction. Most factories use fixed strings, but update uses the caller's
     * updateMode instead.
     */
    public String type;

    /**
     * Null for commands built with the one-argument constructor. Otherwise it is an Integer, a
     * Float or a byte array, depending on the factory.
     */
    public Object value;

    private Command(String type) {
        this.type = type;
    }

    private Command(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Command OPEN_AP() {
        return new Command("OPEN");
    }

    public static Command CLOSE_AP() {
        return new Command("CLOSE");
    }

    /**
     * The int argument is boxed to Integer and stored as the value.
     */
    public static Command set_Density(int density) {
        return new Command("SET_DENSITY", density);
    }

    /**
     * Same payload shape as set_Density but with its own type string; the code here does not say
     * how the two are handled differently.
     */
    public static Command set_Density_X(int density) {
        return new Command("SET_DENSITY_X", density);
    }

    public static Command get_DENSITY() {
        return new Command("DENSITY");
    }

    public static Command print_SELFTEST() {
        return new Command("SELFTEST");
    }

    public static Command get_PAPER_STATUS() {
        return new Command("PAPER");
    }

    public static Command get_battervol() {
        return new Command("BATTERVOL");
    }

    public static Command get_btName() {
        return new Command("BT_NAME");
    }

    public static Command get_btMAC() {
        return new Command("BT_MAC");
    }

    public static Command get_btVersion() {
        return new Command("BT_VERSION");
    }

    public static Command get_deviceName() {
        return new Command("NAME");
    }

    /**
     * The argument name says the time is in seconds; the value is stored as given.
     */
    public static Command set_ShutTime(int second) {
        return new Command("SET_SHUT_TIME", second);
    }

    public static Command get_shutTime() {
        return new Command("SHUT_TIME");
    }

    public static Command calibration() {
        return new Command("CALIBRATION");
    }

    public static Command get_SN() {
        return new Command("SN");
    }

    public static Command get_RFID() {
        return new Command("RFID");
    }

    public static Command get_RFID_UID() {
        return new Command("RFID_UID");
    }

    public static Command get_RFID_ENCRY() {
        return new Command("RFID_ENCRY");
    }

    public static Command get_paperType() {
        return new Command("PAPER_TYPE");
    }

    public static Command set_paperType(int type) {
        return new Command("SET_PAPER_TYPE", type);
    }

    public static Command set_paperType_X(int type) {
        return new Command("SET_PAPER_TYPE_X", type);
    }

    public static Command get_version() {
        return new Command("VERSION");
    }


    public static Command HARDWARE_VERSION() {
        return new Command("HARDWARE_VERSION");
    }

    public static Command FACTORY_RESET() {
        return new Command("FACTORY_RESET");
    }

    public static Command DPI() {
        return new Command("DPI");
    }

    public static Command LEARN_LABEL() {
        return new Command("LEARN_LABEL");
    }

    public static Command backoffPaper() {
        return new Command("BACKOFF");
    }

    public static Command forwardPaper() {
        return new Command("FORWARD");
    }

    public static Command fixedPoint() {
        // The type string contains a space, unlike the other fixed types.
        return new Command("FIXED POINT");
    }

    public static Command enable() {
        return new Command("ENABLE");
    }

    public static Command disenable() {
        return new Command("DISENABLE");
    }

    public static Command get_SPEED() {
        return new Command("SPEED");
    }

    /**
     * The float is boxed to Float.
     */
    public static Command set_Speed(float speed) {
        return new Command("SET_SPEED", speed);
    }

    public static Command get_LID() {
        return new Command("LID");
    }

    /**
     * Reads the whole file into memory through FileUtils.toBytes and then uses the byte-array
     * overload.
     */
    public static Command update(String updateMode, File file) {
        return update(updateMode, FileUtils.toBytes(file));
    }

    public static Command update(String updateMode, byte[] data) {
        // The update mode itself becomes the type, so it decides how the payload is treated later.
        return new Command(updateMode, data);
    }

    /**
     * Stores the number of dot lines as an Integer value.
     */
    public static Command linedots(int linedots) {
        return new Command("LINE_DOTS", linedots);
    }

    public static Command get_status() {
        return new Command("STATUS");
    }

    public static Command get_DeviceInfo() {
        return new Command("INFO");
    }

    public static Command get_mileage() {
        return new Command("MILEAGE");
    }

    public static Command get_wifiIP() {
        return new Command("WIFI_IP");
    }

    public static Command get_wifiMAC() {
        return new Command("WIFI_MAC");
    }

    public static Command get_wifiSSID() {
        return new Command("WIFI_SSID");
    }
}
