/*
 * Requests a short link from a server and hands a URL to the Messenger app through a send intent.
 * postDeeplinkAndShare gathers the current user's id and app, game and store identifiers into a
 * string map. It posts the map through DynamicLinkRequestHelper and returns the parsed short link
 * or an error through ShareToMessageCallback. shareToMessenger works on its own: it checks that a
 * package is installed, reports a BI event, and starts an ACTION_SEND activity from the current
 * activity. The class holds no instance state, and both methods read the current user and activity
 * from ContextUtils.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless, so one instance can serve several shares, but each call reads the current user and
 * activity at the moment it runs.
 */
public class ShareToMessenger {
    private static final String TAG = "ShareToMessenger";
    /**
     * Used only as the intent's target package, not as the package checked for installation.
     */
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

    /**
     * 构建深度链接，发送分享消息
     * @param payload   传递数据
     * @param host      深度链接Host
     * @param appStoreId    苹果appID
     * @param deepLink      深度链接URL
     * @param postUrl       请求URL
     * @param iOSBundle     ios包名
     */
    public void postDeeplinkAndShare(String payload, String host, String appStoreId, String deepLink, String postUrl, String iOSBundle, ShareToMessageCallback callback){
        // A null uid is treated as not logged in; the callback gets UserNotLoggedIn and no request
        // or log is made.
        String senderId = ContextUtils.getCurrentUser().getUid();
        if (senderId == null){
            if (callback != null){
                callback.onShareToMessageFail(CGError.UserNotLoggedIn);
            }
            return;
        }

        // Values other than payload are put even when null or empty, since HashMap accepts null
        // values.
        Map<String, String> params = new HashMap<>();
        params.put("os", "android");
        params.put("data_version", CGBi.getDataVersion());
        // Both null and "" leave the payload key out of the request entirely.
        if (!TextUtils.isEmpty(payload)) {
            params.put("payload", payload);
        }
        params.put("host", host);
        // The package name comes from the current activity, so a foreground activity must be set
        // before this call.
        params.put("package_name", ContextUtils.getCurrentActivity().getPackageName());
        params.put("ios_bundle_id", iOSBundle);
        params.put("app_store_id", appStoreId);
        params.put("sender_id", senderId);
        params.put("deep_link", deepLink);
        params.put("app_id", CGBi.getAppTag());
        params.put("game_id", ContextUtils.getGameId());
        // The result comes back only through this listener: onSuccess parses the short link and
        // onError passes the helper's error through unchanged.
        DynamicLinkRequestHelper.request(postUrl, params, new DynamicLinkRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // getString throws when "shortlink" is absent, which leads to
                    // DynamicLinkBuildFail. A present but empty value fails the same way.
                    String shortLink = data.getString("shortlink");
                    if (!TextUtils.isEmpty(shortLink)) {
                        // Logs the link at debug level before handing it to the callback.
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SHARE_MODULE).
                                module(CGNormalReportLog.FIREBASE_MODULE).
                                logType(CGLog.LogType.rum).
                                logLevel(CGLog.LogLevel.d).
                                methodName("postDeeplinkAndShare").
                                eTag("postDeeplinkAndShare").
                                eventParams("postDeeplinkAndShare").
                                currentState("success").
                                logs("shortlink:" + shortLink).
                                build());
                        if (callback != null){
                            callback.onShareToMessageSuccess(shortLink);
                        }

                    } else if (callback != null) {
                        callback.onShareToMessageFail(CGError.DynamicLinkBuildFail);
                    }
                } catch (Exception e) {
                    // Any exception thrown while parsing ends up here and is reported to the
                    // caller as DynamicLinkBuildFail, not as the exception itself.
                    e.printStackTrace();
                    if (callback != null){
                        callback.onShareToMessageFail(CGError.DynamicLinkBuildFail);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SHARE_MODULE).
                            module(CGNormalReportLog.FIREBASE_MODULE).
                            logType(CGLog.LogType.rum).
                            logLevel(CGLog.LogLevel.e).
                            methodName("postDeeplinkAndShare").
                            eTag("postDeeplinkAndShare").
                            eventParams("postDeeplinkAndShare").
                            currentState("fail").
                            logs("FailedToParse = " + e.toString()).
                            build());
                }
            }

            @Override
            public void onError(CGError error) {
                // The error is forwarded first and logged afterwards, so a callback that throws
                // would skip the log.
                if (callback != null){
                    callback.onShareToMessageFail(error);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SHARE_MODULE).
                        module(CGNormalReportLog.FIREBASE_MODULE).
                        logType(CGLog.LogType.rum).
                        logLevel(CGLog.LogLevel.e).
                        methodName("postDeeplinkAndShare").
                        eTag("postDeeplinkAndShare").
                        eventParams("postDeeplinkAndShare").
                        currentState("onError").
                        logs("onError = " + error.toString()).
                        build());
            }
        });
    }

    /**
     * 通过Messenger分享消息
     * @param url       要发送的URL
     * @param packName  包名
     * @param token     token
     * @param callback  回调
     */
    public void shareToMessenger(String url, String packName, String token, CGDynamiclinkHelper.Delegate callback) {
        // The check uses the packName argument, while the intent below always targets
        // MESSENGER_PACKAGE_NAME.
        if (!SystemUtil.isAppInstall(packName)) {
            if (callback != null) {
                callback.onShareToMessengerFail(CGError.AppNotInStalled);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SHARE_MODULE).
                    module(CGNormalReportLog.FIREBASE_MODULE).
                    logType(CGLog.LogType.rum).
                    logLevel(CGLog.LogLevel.d).
                    methodName("shareToMessenger").
                    eTag("shareToMessenger").
                    eventParams("shareToMessenger").
                    currentState("fail").
                    logs("FailedTo isContainPackName is false,dont have messenger").
                    build());
            // Returns before the BI report, so failed install checks are never counted as shares.
            return;
        }

        Activity currentActivity = ContextUtils.getCurrentActivity();
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("sender_id", ContextUtils.getCurrentUser().getUid());
        // Reported before the intent is started, so the event records an attempt to share and not
        // a confirmed delivery.
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.share_shortlink, params);

        // Written before startActivityForResult runs, so a failure to start the activity would
        // still leave this success entry.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SHARE_MODULE).
                module(CGNormalReportLog.FIREBASE_MODULE).
                logType(CGLog.LogType.rum).
                logLevel(CGLog.LogLevel.e).
                methodName("shareToMessenger").
                eTag("shareToMessenger").
                eventParams("shareToMessenger").
                currentState("success").
                logs("shareToMessenger success").
                build());

        // A plain-text ACTION_SEND carrying the URL as EXTRA_TEXT is the form share targets accept
        // for simple text.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,url);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Setting the package limits intent resolution to activities in that package.
        intent.setPackage(MESSENGER_PACKAGE_NAME);
        // 991 is the request code a result for this share would carry back to the current
        // activity.
        currentActivity.startActivityForResult(intent, 991);
    }



    /**
     * Package-private callback for postDeeplinkAndShare. At most one method is called per request.
     */
    interface ShareToMessageCallback{
        /**
         * Receives the non-empty short link returned by the server.
         */
        void onShareToMessageSuccess(String url);
        /**
         * Receives UserNotLoggedIn, DynamicLinkBuildFail, or the error passed on from the request
         * helper.
         */
        void onShareToMessageFail(CGError errcode);
    }
}
