/*
 * Test fixture that plays the host app. The constructor fills ContextUtils with a new activity and
 * a uid, config builds the JSON that CGBi and CGFirebase read, and start initializes both modules
 * and sets the recording delegate. Helpers build long dynamic links, run the main looper until
 * answers from background threads arrive, and search the captured logs.
 */
package com.caltanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.firebase.CGFirebase;
import com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host app's part in the tests: its activity, user, config and a delegate that records
 * each callback as "method:argument".
 */
public class TestHost {
    public static final String DOMAIN = "cg.page.link";
    public static final String BASELINK = "https://game.example.com";
    /** What a short link on DOMAIN looks like, as a pattern. */
    public static final String SHORT_LINK = "https://" + DOMAIN.replace(".", "\\.") + "/[a-z]+";

    /**
     * setup takes the activity through create, start and resume, so it can start other activities.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by the delegate in callback order; tests compare it with expected lists.
     */
    public final List<String> calls = new ArrayList<>();
    public final CGDynamiclinkHelper.Delegate delegate = new CGDynamiclinkHelper.Delegate() {
        public void onBuildShortLinkSuccess(String endUrl) {
            calls.add("onBuildShortLinkSuccess:" + endUrl);
        }

        public void onBuildShortLinkFail(CGError cgError) {
            calls.add("onBuildShortLinkFail:" + cgError.name());
        }

        public void onRequestPayloadSuccess(String output) {
            calls.add("onRequestPayloadSuccess:" + output);
        }

        public void onRequestPayloadFail(CGError cgError) {
            calls.add("onRequestPayloadFail:" + cgError.name());
        }

        public void onShareToMessengerFail(CGError cgError) {
            calls.add("onShareToMessengerFail:" + cgError.name());
        }

        public void onShareToMessengerUnknow() {
            calls.add("onShareToMessengerUnknow");
        }
    };

    public TestHost(String uid) {
        // These are global statics, so each new TestHost replaces what an earlier one set.
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.getCurrentUser().setUid(uid);
    }

    public static JSONObject config(String domain, String baselink, String deeplink) throws Exception {
        // Gives CGBi its tag1 and v1 values, names the Dynamiclink helper in adapters, and nests
        // its domain, baselink and deeplink under dynamiclink; short-link tests pass the server
        // URL as deeplink, the others an empty string.
        return new JSONObject()
                .put("app_tag", "tag1")
                .put("data_version", "v1")
                .put("adapters", new JSONArray().put("Dynamiclink"))
                .put("dynamiclink", new JSONObject().put("domain", domain).put("baselink", baselink).put("deeplink", deeplink));
    }

    /**
     * The long dynamic link on DOMAIN that leads to the deep link.
     */
    public static String longLink(String deepLink) {
        return "https://" + DOMAIN + "/?link=" + Uri.encode(deepLink);
    }

    /**
     * Initializes the modules as an app does, sets the delegate and forgets what it heard so far.
     */
    public void start(JSONObject config) throws Exception {
        CGBi.getInstance().initialize(config);
        CGFirebase.getInstance().initialize(config);
        // Setting the delegate can deliver a payload cached by an earlier test, which is why calls
        // and logs are cleared after it.
        CGDynamiclinkHelper.getInstance().setDelegate(delegate);
        calls.clear();
        ShadowLog.clear();
    }

    /**
     * Runs the main looper until the condition holds or five seconds pass.
     */
    public static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms make about five seconds. idle runs the main-thread tasks that
        // background threads posted. A timeout returns quietly, leaving the caller's assertion to
        // fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Substring match over every captured message, whatever its tag or level.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
