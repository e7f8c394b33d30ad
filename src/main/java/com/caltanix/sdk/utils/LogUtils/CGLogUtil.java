/*
 * Holds one module's name and tag, hands out CGNormalReportLog builders preset with them, and
 * prints finished logs through LogUtil.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Makes log builders preset with one module's name and tag.
 */
public class CGLogUtil {
    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * A builder for a report log.
     */
    public CGNormalReportLog.Builder setBuilder() {
        // Same as the terminal builder, with the type preset to rum.
        return setTerminalBuilder().logType(CGLog.LogType.rum);
    }

    /**
     * A builder for a log that only goes to the terminal.
     */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        // The module given to the constructor fills the log's subModule slot; the log's own module
        // field stays null unless module() is called.
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void logToTerminal(CGNormalReportLog log) {
        LogUtil.terminal(log);
    }
}
