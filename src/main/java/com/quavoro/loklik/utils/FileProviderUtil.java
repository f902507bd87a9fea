/*
 * Holds this app's FileProvider authority, built from its package name at class load.
 */
package com.quavoro.loklik.utils;

import com.quavoro.loklik.config.AppConfig;

public final class FileProviderUtil {
    public static final String FILE_PROVIDER = AppConfig.getApplicationContext().getPackageName() + ".file.provider";

}
