/*
 * Holds one log's fields and formats them into a single line. Every field is private and has no
 * setter, so instances are filled only through Builder. Unset fields print as null in toString.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * One log of the SDK: where it comes from, its level and type, and what it tells.
 */
public class CGNormalReportLog {
    public static final String SHARE_MODULE = "share";
    public static final String FIREBASE_MODULE = "firebase";

    private String tag;
    private String subModule;
    private String module;
    private CGLog.LogType logType;
    private CGLog.LogLevel logLevel;
    private String methodName;
    private String eTag;
    private String eventParams;
    private String currentState;
    private String logs;

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String toString() {
        // For CGBi's report the line looks like "[null/bi] d type:rum method:sdkSingleEventReport
        // eTag:null params:{...} state:null event:...", because CGBi never sets module, eTag or
        // currentState.
        return String.format("[%s/%s] %s type:%s method:%s eTag:%s params:%s state:%s %s",
                module, subModule, logLevel, logType, methodName, eTag, eventParams, currentState, logs);
    }

    public static class Builder {
        /**
         * Each setter writes straight into this one object, so build returns the same instance
         * every time and later setter calls change a log already built.
         */
        private final CGNormalReportLog log = new CGNormalReportLog();

        public Builder(String tag, String subModule) {
            // The tag becomes the Logcat tag in LogUtil; subModule shows after the slash in
            // toString's bracket.
            log.tag = tag;
            log.subModule = subModule;
        }

        public Builder module(String module) {
            log.module = module;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            log.logType = logType;
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            log.logLevel = logLevel;
            return this;
        }

        public Builder methodName(String methodName) {
            log.methodName = methodName;
            return this;
        }

        public Builder eTag(String eTag) {
            log.eTag = eTag;
            return this;
        }

        public Builder eventParams(String eventParams) {
            log.eventParams = eventParams;
            return this;
        }

        public Builder currentState(String currentState) {
            log.currentState = currentState;
            return this;
        }

        public Builder logs(String logs) {
            log.logs = logs;
            return this;
        }

        /**
         * No field is required or checked, so a log built with nothing set still prints.
         */
        public CGNormalReportLog build() {
            return log;
        }
    }
}
