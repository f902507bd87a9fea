package com.galnotra.base.utils;

/**
 * Receiver of the SDK's log lines, set on PrinterManage.log.
 */
public interface LogCall {
}
