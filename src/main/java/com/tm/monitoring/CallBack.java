package com.tm.monitoring;

/**
 * Notified about the messages of a TMMessage; null when the part wants no notice.
 */
public interface CallBack {
}
