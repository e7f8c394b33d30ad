/*
 * Uses the SDK as a game would. It sets the activity and a logged-in user, initializes CGBi and
 * CGFirebase from one config, builds a short link through the local ShortLinkServer, then opens
 * the app through a dynamic link that carries a payload. Results are only printed; nothing is
 * asserted.
 */
package com.caltanix.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.firebase.CGFirebase;
import com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper;
import com.caltanix.sdk.stub.ShortLinkServer;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The module in use, as a game app does it. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShortLinkServer server = new ShortLinkServer(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextUtils.setCurrentActivity(activity);
        // A uid is required; ShortLinkTest shows a null uid failing the build with
        // UserNotLoggedIn.
        ContextUtils.getCurrentUser().setUid("player-1");

        // deeplink is the server's address, where the short-link request goes; the domain matches
        // the link opened below, and baselink matches the deep link's base.
        JSONObject config = new JSONObject()
                .put("app_tag", "example-app")
                .put("data_version", "1")
                .put("adapters", new JSONArray().put("Dynamiclink"))
                .put("dynamiclink", new JSONObject()
                        .put("domain", "example.page.link")
                        .put("baselink", "https://game.example.com")
                        .put("deeplink", server.getUrl()));
        // Both read this one config: CGBi takes its tag and version, CGFirebase the adapters and
        // the dynamiclink entry.
        CGBi.getInstance().initialize(config);
        CGFirebase.getInstance().initialize(config);

        // A one-element array lets the anonymous delegate set a flag that the loop below reads.
        final boolean[] answered = {false};
        CGDynamiclinkHelper.getInstance().setDelegate(new CGDynamiclinkHelper.Delegate() {
            public void onBuildShortLinkSuccess(String endUrl) {
                System.out.println("short link: " + endUrl);
                answered[0] = true;
            }

            public void onBuildShortLinkFail(CGError cgError) {
                System.out.println("short link failed: " + cgError);
                answered[0] = true;
            }

            public void onRequestPayloadSuccess(String output) {
                System.out.println("payload: " + output);
            }

            public void onRequestPayloadFail(CGError cgError) {
                System.out.println("payload failed: " + cgError);
            }

            public void onShareToMessengerFail(CGError cgError) {
                System.out.println("share failed: " + cgError);
            }

            public void onShareToMessengerUnknow() {
                System.out.println("share outcome unknown");
            }
        });

        // The request runs on its own thread, so this returns before the delegate is called.
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("level-7 reward");
        // The answer comes back on the main thread.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            // Up to 500 waits of 10 ms, idling the main looper each time so the posted callback
            // can run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The app is opened through a dynamic link that carries a payload.
        String deepLink = "https://game.example.com/?code=abc&sender_id=player-2&payload=" + Uri.encode(Uri.encode("level-7 reward"));
        // The payload is encoded twice because the helper decodes it twice: "level-7 reward"
        // becomes "level-7%2520reward", and the deep link is then encoded once more as the link
        // value.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/?link=" + Uri.encode(deepLink))));
        // onResume reads the new intent; with player-1 logged in, this counts as a login from the
        // short link.
        CGFirebase.getInstance().onResume();
        // Stops the server so it does not outlive the test.
        server.stop();
    }
}
