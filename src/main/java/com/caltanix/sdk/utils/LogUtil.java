/*
 * Prints a built report log to Logcat.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

public class LogUtil {
    /**
     * Writes the log to android.util.Log at its level.
     */
    public static void terminal(CGNormalReportLog log) {
        // Only level e maps to ERROR; d and an unset null level both print as DEBUG.
        Log.println(log.getLogLevel() == CGLog.LogLevel.e ? Log.ERROR : Log.DEBUG, log.getTag(), log.toString());
    }
}
