/*
 * Reads the width and height in pixels from the system resources' display metrics, not from any
 * particular window.
 */
package com.quavoro.loklik.utils;

import android.content.res.Resources;

/**
 * The screen's size in pixels.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
