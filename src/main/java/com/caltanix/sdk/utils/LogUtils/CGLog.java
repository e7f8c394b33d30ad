/*
 * Enums for the level and type fields of CGNormalReportLog.
 */
package com.caltanix.sdk.utils.LogUtils;

/**
 * The levels and types of the SDK's logs.
 */
public class CGLog {
    public enum LogLevel {
        d,
        e
    }

    public enum LogType {
        rum
    }
}
