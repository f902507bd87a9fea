/*
 * Loads the PrinterNative library and routes byte buffers to native and encoder helpers by a
 * numeric type code. The class is a static facade: a, analysisData and b pass straight to
 * PrintNative, code picks an encoder, dataprocesser forwards to DFunction with its listener, and
 * init stores a string in app preferences.
 */
package com.galnotra.libnative;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotra.base.utils.SDKUtils;

public class NativeManage {

    static {
        System.loadLibrary("PrinterNative");
    }


    public static final int CODE_TYPE_Compress_LIHU= 11;
    public static final int CODE_TYPE_Compress_ESC = 12;
    public static final int CODE_TYPE_Compress_CPCL = 13;
    public static final int CODE_TYPE_Compress_TSPL = 14;
    public static final int CODE_TYPE_DFunction_CODE = 21;
    public static final int CODE_TYPE_DFunction_DP = 22;
    public static final int CODE_TYPE_Code941_CODE = 31;
    public static final int  CODE_TYPE_F2Function_FD = 41;


    public static byte[] a(byte[] data) {
        return PrintNative.a(data);
    }

    public static byte[] analysisData(byte[] data) {
        return PrintNative.analysisData(data);
    }

    public static byte[] b(byte[] data) {
        return PrintNative.b(data);
    }


    // 按类型选择编码方式，未知类型原样返回
    public static byte[] code(int type, byte[] data) {
        switch (type) {
            case CODE_TYPE_Compress_LIHU:
                return Compress.codeLihu(data);
            case CODE_TYPE_Compress_ESC:
                return Compress.codeESC(data);
            case CODE_TYPE_Compress_CPCL:
                return Compress.codeCPCL(data);
            case CODE_TYPE_Compress_TSPL:
                return Compress.codeTSPL(data);
            case CODE_TYPE_Code941_CODE:
                return Code941.code(data);
            case CODE_TYPE_F2Function_FD:
                return F2Function.F2Data(data);
        }
        return data;
    }

    public static void dataprocesser(byte[] data, int type, int size, DFunction.OnProcessedDataListener listener) {
        DFunction.dataprocesser(data, type, size, listener);
    }


    /**
     * Stores tron under PRINT_SDK_SP_STR in the private PRINT_SDK_SP preferences; apply writes to
     * disk asynchronously, so the call returns before the value is persisted.
     */
    public static void init(String tron) {
        SharedPreferences preferences = SDKUtils.getContext().getSharedPreferences("PRINT_SDK_SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PRINT_SDK_SP_STR", tron);
        edit.apply();
    }

}
