/*
 * Wraps Firebase Dynamic Links for the SDK as a singleton helper. initialize stores the link
 * settings, buildLink and buildShortDynamicLink turn a payload into a short link, and the
 * requestPayload paths read a payload back out of an incoming link. Results reach the caller only
 * through the Delegate, mostly from Task completion listeners. Incoming links from the activity
 * intent must contain baseUrl and carry a lowercase code and a sender_id; these send BI events and
 * store the sender and code locally. shareToMessenger first asks ShareToMessenger for a link, then
 * passes that link and its last path segment back to ShareToMessenger with MESSENGER_PACKAGE_NAME.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CGDynamiclinkHelper extends BaseFirebaseHelper {
    private static final String LOG_TAG = CGDynamiclinkHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "5.8.0", 0);


    /**
     * Set at the end of initialize. Until then, requestPayload(boolean) returns without reading
     * any intent.
     */
    private boolean isModuleInitialized = false;


    private static final CGDynamiclinkHelper instance;

    private static CGLogUtil mLogUtil;

    static {
        instance = new CGDynamiclinkHelper();
        mLogUtil = new CGLogUtil("firebase", LOG_TAG);
    }

    //缓存解析出的payload，设置delegate时若已有payload则立即回调
    private static String payloadCache = "";

    // The last incoming link whose BI events were sent.
    private String reportedLink;


    private CGDynamiclinkHelper() {
    }


    /**
     * domain and baseUrl stay null unless initialize finds "domain" and "baselink".
     * buildShortDynamicLink refuses to post while either is empty, and incoming intent links are
     * accepted only when they contain baseUrl.
     */
    private String domain;
    private String baseUrl;
    private String bundleId = "";
    private String appStoreId = "";
    private String deeplink = "";

    /**
     * Created once with the helper and used by both buildShortDynamicLink and shareToMessenger to
     * post the link.
     */
    private ShareToMessenger shareToMessenger = new ShareToMessenger();

    /**
     * The link-building and payload callbacks come from asynchronous Task listeners, so they
     * arrive after the calling method has returned.
     */
    public interface Delegate {
        void onBuildShortLinkSuccess(String endUrl);

        void onBuildShortLinkFail(CGError cgError);

        void onRequestPayloadSuccess(String output);

        void onRequestPayloadFail(CGError cgError);

        void onShareToMessengerFail(CGError cgError);

        void onShareToMessengerUnknow();
    }


    /**
     * The target app package passed to ShareToMessenger when sharing.
     */
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    /**
     * The query key used both when building links in getPayloadUrl and when reading them back in
     * decodeLink.
     */
    public static final String PAYLOAD = "payload";
    private Delegate delegate;

    /**
     * Setting a delegate replays any cached payload at once, so a payload parsed before the
     * delegate existed is still delivered. Passing null stops all callbacks.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        if (delegate != null && !TextUtils.isEmpty(payloadCache)) {
            delegate.onRequestPayloadSuccess(payloadCache);
        }
    }

    public static CGDynamiclinkHelper getInstance() {
        return instance;
    }

    /**
     * Each key is optional. An absent key leaves its field as it was, so a second call overwrites
     * only the keys it supplies, and the helper counts as initialized even if none is present.
     */
    @Override
    public void initialize(JSONObject params) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(
                "Module:%s,Version:%s",
                LOG_TAG,
                SUB_MODULE_VERSION)
        ).build());


        if (params.has("domain")) {
            domain = params.getString("domain");
        }

        if (params.has("baselink")) {
            baseUrl = params.getString("baselink");
        }

        if (params.has("ios_bundle_id")) {
            bundleId = params.getString("ios_bundle_id");
        }

        if (params.has("app_store_id")) {
            appStoreId = params.getString("app_store_id");
        }

        if (params.has("deeplink")) {
            deeplink = params.getString("deeplink");
        }
        isModuleInitialized = true;
    }


    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void buildLink(String payload) {
        // The payload is used as the whole long link. On success with a null result or a null
        // short link, or with no delegate set, neither delegate method is called.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(payload))
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            //接口返回的非空结果
                            if (delegate != null && task.getResult() != null && task.getResult().getShortLink() != null) {
                                delegate.onBuildShortLinkSuccess(task.getResult().getShortLink().toString());
                            }
                        } else if (delegate != null) {
                            delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
                        }

                    }
                });
    }

    /**
     * @param payload 要携带的payload，结果通过Delegate返回给调用方。
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void buildShortDynamicLink(String payload) {
        // Both values must be non-empty before anything is posted. Otherwise the failure is
        // reported through the delegate, if one is set.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(domain)) {
            if (delegate != null) {
                delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
            }
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logLevel(CGLog.LogLevel.e)
                    .logs("baseUrl or domain is null ")
                    .build());
            return;
        }

        // The built link is only logged. postDeeplinkAndShare receives the raw payload and the
        // settings fields separately.
        String link = getPayloadUrl(payload);
        mLogUtil.logToTerminal(mLogUtil.
                setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("final build params: " + String.format("domain: %s, link: %s, bundleId: %s, appstoreid: %s", domain, link, bundleId, appStoreId))
                .build());
        if (shareToMessenger == null) {
            return;
        }

        // Success and failure are reported as build-short-link results here, not through the share
        // callbacks that shareToMessenger uses.
        shareToMessenger.postDeeplinkAndShare(payload, domain, appStoreId, baseUrl, deeplink, bundleId, new ShareToMessenger.ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String dynamicLink) {
                if (delegate != null) {
                    delegate.onBuildShortLinkSuccess(dynamicLink);
                }
            }

            @Override
            public void onShareToMessageFail(CGError cgError) {
                if (delegate != null) {
                    delegate.onBuildShortLinkFail(cgError);
                }
            }
        });
    }


    /**
     * Appends the payload as an encoded query. With baseUrl "B" and payload "a b", the result is
     * "B/?payload=a+b", because URLEncoder turns a space into "+". An empty or null payload
     * returns baseUrl alone.
     */
    private String getPayloadUrl(String payload) {
        StringBuilder linkBuilder = new StringBuilder(baseUrl);
        if (!TextUtils.isEmpty(payload)) {
            linkBuilder.append("/?");
            linkBuilder.append(PAYLOAD);
            linkBuilder.append("=");
            try {
                linkBuilder.append(URLEncoder.encode(payload, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return linkBuilder.toString();
    }


    /**
     * 处理分享到messenger的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 991 is handled. The result code and the returned intent are not
        // examined, so the delegate always gets onShareToMessengerUnknow rather than success or
        // failure.
        Log.e(LOG_TAG, "requestCode" + requestCode + "resultCode" + resultCode);
        if (requestCode == 991) {
            if (delegate == null) {
                return;
            } else {
                delegate.onShareToMessengerUnknow();
            }
        }
    }


    @Override
    public void onResume() {
        // Each resume parses the current activity's intent again. A matching link therefore
        // reaches the delegate again on every resume, but its BI events are sent only once.
        requestPayload(false);
    }


    /**
     * @param isActive true 时由 requestPayload() 调用，直接返回缓存的payload；
     *                 false 时由 onResume 调用，从当前activity的intent中解析动态链接。
     */
    private void requestPayload(final boolean isActive) {
        // Logged for both the active and the passive mode before any check.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("start_requestPayload").logs(" start requestPayload isActive " + isActive).build());

        // Before initialize, an active call still answers with an empty payload, while the passive
        // resume call returns silently.
        if (!isModuleInitialized) {
            if (delegate != null && isActive) {
                delegate.onRequestPayloadSuccess("");
            }
            return;
        }

        // With no current activity or no intent, nothing happens in either mode and the delegate
        // is not called.
        final Activity activity = ContextUtils.getCurrentActivity();
        if (activity != null && activity.getIntent() != null) {
            // The active mode never parses a link. It returns whatever the passive mode last
            // cached, which is "" if nothing has been parsed yet.
            if (isActive) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("requestPayload_success").logs("requestPayload already existing = " + payloadCache).build());
                if (delegate != null) {
                    delegate.onRequestPayloadSuccess(payloadCache);
                }
            } else {
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(activity.getIntent())
                        .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                            @Override
                            public void onComplete(Task<PendingDynamicLinkData> task) {
                                // A failed task or a null result ends here with no log and no
                                // callback.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    String link = task.getResult().getLink() != null ? task.getResult().getLink().toString() : "";
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d).methodName("requestPayload_link").logs("requestPayload link = " + link).build());
                                    //先判断一下url是否属于自己的baseUrl
                                    if (link != null && baseUrl != null && link.contains(baseUrl)) {
                                        Uri uri = Uri.parse(link);
                                        String senderId = uri.getQueryParameter("sender_id");
                                        String token = uri.getQueryParameter("code");

                                        // For example, code=abc with sender_id=42 passes, while
                                        // code=Abc, code=ab1 or a missing sender_id stops here
                                        // without events or payload.
                                        if (!isCode(token) || TextUtils.isEmpty(senderId)) {
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d).methodName("requestPayload_fail").logs("requestPayload: code or senderId dismatch. link:" + link).build());
                                            return;
                                        }
                                        // Sent before payload extraction, so the event is reported
                                        // even when the link carries no payload. A link already
                                        // reported is not reported again.
                                        if (!link.equals(reportedLink)) {
                                            reportedLink = link;
                                            sendEventFromShortlink(senderId, token);
                                        }


                                        // A link without "payload=" keeps payload empty. The
                                        // events above are still sent, but the delegate is not
                                        // called.
                                        String payload = "";
                                        if (link.contains("payload=")) {
                                            payload = decodeLink(link);
                                        }

                                        // An empty payload leaves the previous cache in place and
                                        // does not notify the delegate.
                                        if (!TextUtils.isEmpty(payload)) {
                                            payloadCache = payload;
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d).methodName("requestPayload_success").logs("requestPayload: firebase analysis payload is " + payloadCache).build());
                                            if (delegate != null) {
                                                delegate.onRequestPayloadSuccess(payloadCache);
                                            }
                                        }
                                    } else {

                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d).methodName("requestPayload_fail").logs("requestPayload: URL does not belong to us. link is bad").build());

                                    }
                                }
                            }
                        });
            }
        }
    }


    /**
     * Accepts only non-empty strings made up entirely of lowercase ASCII letters. For example,
     * "abc" returns true, while "Abc", "ab1" and "" return false.
     */
    public boolean isCode(String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        return Pattern.compile("[a-z]*").matcher(token).matches();
    }

    //关联的关键接口，用于处理shortlink动态链接打开的事件
    private void sendEventFromShortlink(String senderId, String token) {
        // Checked again here so that the method does nothing on its own for empty values, although
        // the only caller has already rejected them.
        if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(token)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("sender_id", senderId);
        params.put("token", token);
        // The install event is always sent first. The sender and code are then saved under fixed
        // keys for later use.
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.installed_from_shortlink, params);
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID", senderId);
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN", token);

        // When a user id is already present, the same params map gains receiver_id and new_user,
        // so the login event carries sender_id and token as well. The saved values are then wiped.
        if (!TextUtils.isEmpty(ContextUtils.getCurrentUser().getUid())) {
            //已经绑定好cgid。此时已经是回访用户。需要再上传一次事件
            params.put("receiver_id", ContextUtils.getCurrentUser().getUid());
            params.put("new_user", "0");
            CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.login_from_shortlink, params);
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
        }
    }

    /**
     * 返回已缓存的payload
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void requestPayload() {
        // Active mode: returns the cached payload without reading the intent.
        requestPayload(true);
    }

    /**
     * Resolves the given url directly. There is no initialization check, no baseUrl match and no
     * code or sender_id check.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void requestPayload(String url) {
        final Activity activity = ContextUtils.getCurrentActivity();
        // Uri.parse does not accept a null url, so the caller must pass a string.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(Uri.parse(url))
                .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(Task<PendingDynamicLinkData> task) {
                        String link = "";
                        if (task.isSuccessful() && task.getResult() != null) {
                            link = task.getResult().getLink() != null ? task.getResult().getLink().toString() : "";
                            // When the link has a payload query, the decoded payload replaces the
                            // link. Otherwise the whole link text is returned. For example,
                            // "B/?payload=x" yields "x", while "B/page" is returned as it is.
                            if (link.contains("payload=")) {
                                link = decodeLink(link);
                            }
                            if (delegate != null) {
                                delegate.onRequestPayloadSuccess(link);
                            } else {
                                // With no delegate, the result is saved under the package name
                                // followed by "_link_payload" instead of being delivered.
                                LocalStorageUtils.save(activity, DeviceUtils.getPackageName(activity) + "_link_payload", link);
                            }
                            return;
                        }
                        // Without a delegate, a failure is dropped and nothing is saved.
                        if (delegate != null) {
                            CGError error = CGError.DynamicLinkRequestPayloadFail;
                            if (task.getException() != null) {
                                error.setExtra(task.getException().getMessage());
                            } else {
                                // link is still "" at this point, because the success branch has
                                // already returned.
                                error.setExtra(task.getResult() != null ? task.getResult().toString() : link);
                            }
                            delegate.onRequestPayloadFail(error);
                        }
                    }
                });
    }


    /**
     * Yields "" when the link has no payload value.
     */
    private String decodeLink(String link) {
        return decodeUrl(getDataFromUrl(link, PAYLOAD));
    }


    private String getDataFromUrl(String url, String key) {
        Uri uri = Uri.parse(url);
        // Uri.getQueryParameter returns null for a missing key; both null and empty become "".
        String data = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(data)) {
            data = "";
        }
        return data;
    }

    /**
     * 通过正则把payload中非法的%替换为%25后再进行URL解码
     */
    private String decodeUrl(String url) {
        // Each "%" not followed by two hex digits is escaped first, so that URLDecoder does not
        // throw. For example, "50%off" becomes "50%25off" and decodes to "50%off", while "%41"
        // stays valid and decodes to "A". A "+" decodes to a space. Any exception gives "".
        try {
            try {
                String reg = "%(?![0-9a-fA-F]{2})"; // 匹配非法的%
                url = url.replaceAll(reg, "%25");// 将非法的%替换为转义字符%25
                return URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        } catch (Throwable ignored) {

        }
        return "";
    }


    /**
     * Unlike buildShortDynamicLink, this does not check domain or baseUrl before posting.
     */
    public void shareToMessenger(String payload){
        if (shareToMessenger == null) {
            return;
        }

        shareToMessenger.postDeeplinkAndShare(payload, domain, appStoreId, baseUrl, deeplink, bundleId, new ShareToMessenger.ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String dynamicLink) {
                // The token is the last path segment of the returned link. For example, "X/abc"
                // gives "abc". split drops trailing empty strings, so "X/abc/" also gives "abc".
                final String[] segments = dynamicLink.split("/");
                final String token = segments[segments.length - 1];

                //先上报一个BI事件
                HashMap<String, Object> params = new HashMap<>();
                params.put("token", token); //token是指shortlink的最后一段
                params.put("sender_id", ContextUtils.getCurrentUser().getUid());//此处为客户点击分享按钮的标记

                //埋点
                CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.redeem_shortLink, params);
                //分享到messenger
                shareToMessenger.shareToMessenger(dynamicLink, MESSENGER_PACKAGE_NAME, token, delegate);
            }

            @Override
            public void onShareToMessageFail(CGError cgError) {
                if (delegate != null) {
                    delegate.onShareToMessengerFail(cgError);
                }
            }
        });
    }


    /**
     * Opens url through ACTION_VIEW. The intent carries no FLAG_ACTIVITY_NEW_TASK, so context
     * should be an Activity. If no app can handle the url, startActivity throws
     * ActivityNotFoundException.
     */
    private static void startViewUri(Context context,
                                     String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
