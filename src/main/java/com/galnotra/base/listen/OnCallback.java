package com.galnotra.base.listen;

import java.util.List;

/**
 * Hands on a result list under a name with a code.
 */
public interface OnCallback {
    void onCallback(String msg, int code, List list);
}
