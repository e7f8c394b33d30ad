/*
 * Keeps the app tag and data version read from the config, and writes each SDK event as one debug
 * log line through LogUtil. The single instance is initialized from the host config before events
 * are reported; a report made earlier prints null for both values. The values are static, so every
 * caller sees the most recent initialize.
 */
package com.caltanix.sdk.bi;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reports SDK events. There is no BI server here, so each event is written as one log line with
 * its params, the app tag and the data version from the host app's config.
 */
public class CGBi extends BaseModule {
    private static final String LOG_TAG = CGBi.class.getSimpleName();
    private static final CGBi instance = new CGBi();

    private static String appTag;
    private static String dataVersion;

    public enum BiSingleEventName {
        redeem_shortLink,
        share_shortlink,
        installed_from_shortlink,
        login_from_shortlink
    }

    private CGBi() {
    }

    public static CGBi getInstance() {
        return instance;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        // getString throws JSONException when a key is missing, so initialize then ends before
        // moduleInitialized is set.
        appTag = params.getString("app_tag");
        dataVersion = params.getString("data_version");
        moduleInitialized = true;
    }

    public void sdkSingleEventReport(BiSingleEventName eventName, Map<String, Object> params) {
        // The line reads, for example, "event:redeem_shortLink, app_tag:tag1, data_version:v1";
        // TestHost.logged searches for "event:<name>" in it, so the tests depend on this format.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "bi")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sdkSingleEventReport")
                .eventParams(new JSONObject(params).toString())
                .logs(String.format("event:%s, app_tag:%s, data_version:%s", eventName, appTag, dataVersion))
                .build());
    }
}
