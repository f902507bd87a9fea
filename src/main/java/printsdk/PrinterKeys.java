package printsdk;

import android.content.Context;

import com.galnotra.base.utils.NativeUtil;
import com.galnotra.base.utils.SDKUtils;

/**
 * The printer keys that the stored SDK app key grants; null before an app key is stored.
 */
public final class PrinterKeys {

    private PrinterKeys() {
    }

    public static String[] getKeys() {
        Context context = SDKUtils.getContext();
        String appKey = context == null ? null : context.getSharedPreferences("PRINT_SDK_SP", Context.MODE_PRIVATE)
                .getString("PRINT_SDK_SP_STR", null);
        return appKey == null ? null : new NativeUtil().test4(appKey);
    }
}
