package com.galnotra.base.bean;

/**
 * @ClassName PrinterConstantPool
 */
public class PrinterConstantPool {
    /**
     * default timeout
     */
    public static int  PTINT_TIME_OUT = 2000;
    /**
     * Connection type
     */
    public static class SocketType {
        /**
         * Values are not contiguous; 3 is not assigned here, so do not treat these as indexes.
         */
        public static final int WIFI = 0;
        public static final int SPP = 1;
        public static final int BLE = 2;
        public static final int USB = 4;
        public static final int WIFI_CONFIG = 5;
    }
    /**
     * Processing status
     */
    public static class Status {
        /**
         * Negative values are failures, with TIMEOUT kept distinct from FAIL; 0 means no result
         * yet.
         */
        public static final int TIMEOUT = -2;
        public static final int FAIL = -1;
        public static final int DEFAULT = 0;
        public static final int OK = 1;
    }
    public static class ResultType {
        public static final String ERROR = "ERROR";
        public static final String OTHER = "OTHER";
        public static final String SYSTEM = "SYSTEM";
    }

    public static class PaperType {
        public static final int GAP = 0;
        public static final int CONTINUOUS = 1;
        public static final int BLACK = 2;
        public static final int TATTOO = 3;
    }

    /**
     * Values are the keys sent or matched, not the constant names: getters drop the GET_ prefix,
     * while setters keep SET_.
     */
    public static class Command {
        public static final String ENABLE = "ENABLE";
        public static final String CLS = "CLS";
        public static final String WAKEUP = "WAKEUP";
        /**
         * Renaming a value changes what is sent, even when the constant name stays the same.
         */
        public static final String GET_INFO = "INFO";
        public static final String GET_VERSION = "VERSION";
        public static final String GET_NAME = "NAME";
        public static final String GET_SN = "SN";
        public static final String SET_DENSITY = "SET_DENSITY";
        public static final String SET_DENSITY_X = "SET_DENSITY_X";
        public static final String GET_DENSITY = "DENSITY";
        public static final String SET_PAPER_TYPE = "SET_PAPER_TYPE";
        public static final String SET_PAPER_SIZE = "SET_PAPER_SIZE";
        public static final String SET_PAPER_TYPE_X = "SET_PAPER_TYPE_X";
        public static final String GET_PAPER_TYPE = "PAPER_TYPE";
        public static final String PRINT_IMG = "PRINT_IMG";
        public static final String UPDATE_MS100 = "UPDATE_OTA_PRINT_MS100";
        public static final String UPDATE_1_AT32 = "UPDATE_OTA_PRINT_1_AT32";
        public static final String UPDATE_2 = "UPDATE_OTA_PRINT_2";
        public static final String UPDATE_TSPL = "UPDATE_OTA_PRINT_TSPL";
        /**
         * Shared prefix of the other UPDATE_* values, which append a suffix to it; keep them in
         * step if it changes.
         */
        public static final String UPDATE = "UPDATE_OTA_PRINT_";
        public static final String UPDATE_PC20 = "UPDATE_OTA_PRINT_PC20";
        public static final String UPDATE_1_YC3121 = "UPDATE_OTA_PRINT_1_YC3121";
        public static final String SET_SPEED = "SET_SPEED";
        public static final String GET_SPEED = "SPEED";
        public static final String GET_MILEAGE = "MILEAGE";
        public static final String GET_BT_MAC = "BT_MAC";
        public static final String GET_BT_NAME = "BT_NAME";
        public static final String GET_BT_VERSION = "BT_VERSION";
        public static final String GET_WIFI_MAC = "WIFI_MAC";
        public static final String GET_WIFI_SSID = "WIFI_SSID";
        public static final String GET_WIFI_IP = "WIFI_IP";
        public static final String GET_STATUS = "STATUS";
        public static final String GET_LID = "LID";
        public static final String GET_PAPER_STATUS = "PAPER";
        public static final String SET_COUTINUE_FLAG = "COUTINUE_FLAG";
        public static final String ENABLE_RB = "ENABLE_RB";
        public static final String DISENABLE_RB = "DISENABLE_RB";
        public static final String DISENABLE = "DISENABLE";
        public static final String CUSTOM = "CUSTOM";
        public static final String GET_SHUT_TIME = "SHUT_TIME";
        public static final String SET_SHUT_TIME = "SET_SHUT_TIME";
        public static final String CALIBRATION = "CALIBRATION";
        public static final String LINE_DOTS = "LINE_DOTS";
        public static final String DPI = "DPI";
        public static final String SELFTEST = "SELFTEST";
        /**
         * The value uses a space, not an underscore like the other keys.
         */
        public static final String FIXED_POINT = "FIXED POINT";
        public static final String BACKOFF = "BACKOFF";
        public static final String FACTORY_RESET = "FACTORY_RESET";
        public static final String LEARN_LABEL = "LEARN_LABEL";
        /**
         * OPEN_AP and CLOSE_AP send the bare words OPEN and CLOSE.
         */
        public static final String OPEN_AP = "OPEN";
        public static final String CLOSE_AP = "CLOSE";
        public static final String GET_RFID = "RFID";
        public static final String GET_RFID_UID = "RFID_UID";
        public static final String SET_WIFI_CONFIG = "WIFI_CONFIG";
        public static final String GET_BATTERVOL = "BATTERVOL";
        public static final String PAGE_NUM = "PAGE_NUM";
        public static final String FORWARD = "FORWARD";
        public static final String HARDWARE_VERSION = "HARDWARE_VERSION";
        public static final String GET_RFID_ENCRY = "RFID_ENCRY";

    }
}
