/*
 * Robolectric tests that drive the CGFirebase singleton from a config and check what reaches the
 * TestHost delegate. Each test goes through TestHost, which sets the shared activity and user and
 * clears the recorded calls. The singleton keeps its state between tests, so the tests reset
 * moduleInitialized before asserting on it.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.firebase.CGFirebase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Module start from the config, and the lifecycle reaching the helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CGFirebaseTest {
    /**
     * Built once per test: it puts a fresh activity into ContextUtils and clears the uid, so a
     * link counts as an install rather than a login.
     */
    private final TestHost host = new TestHost(null);

    @Test
    public void initializeLoadsTheNamedHelperWithItsConfig() throws Exception {
        // Cleared first so the assertion shows that this initialize set it, not an earlier test.
        CGFirebase.getInstance().moduleInitialized = false;
        host.start(TestHost.config(TestHost.DOMAIN, "https://start.example.com", ""));
        assertTrue(CGFirebase.getInstance().moduleInitialized);

        // The helper reads the baselink of this config.
        host.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                TestHost.longLink("https://start.example.com/?code=abc&sender_id=s1&payload=started"))));
        // onResume reads the activity's intent; the payload is plain text, so decoding it leaves
        // "started" unchanged.
        CGFirebase.getInstance().onResume();
        assertEquals(Collections.singletonList("onRequestPayloadSuccess:started"), host.calls);

        // A name with an uppercase I still finds its config and helper in a Turkish locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            CGFirebase.getInstance().moduleInitialized = false;
            CGFirebase.getInstance().initialize(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, "")
                    .put("adapters", new JSONArray().put("DYNAMICLINK")));
            assertTrue(CGFirebase.getInstance().moduleInitialized);
        } finally {
            // Restores the default so later tests do not run under the Turkish locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void missingHelperConfigOrUnknownHelperLeavesModuleUninitialized() throws Exception {
        JSONObject noHelperConfig = TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, "");
        noHelperConfig.remove("dynamiclink");
        JSONObject unknownHelper = TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, "")
                .put("adapters", new JSONArray().put("Nosuch"))
                .put("nosuch", new JSONObject());
        // Resetting the flag for each config keeps one case from hiding the other, and the
        // assertion message names the config that failed.
        for (JSONObject config : Arrays.asList(noHelperConfig, unknownHelper)) {
            CGFirebase.getInstance().moduleInitialized = false;
            CGFirebase.getInstance().initialize(config);
            assertFalse(config.toString(), CGFirebase.getInstance().moduleInitialized);
        }
    }

    @Test
    public void activityResultOfTheShareRequestReachesTheDelegate() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        // 990 is not the share request code, so nothing is reported; 991 is the code ShortLinkTest
        // sees on the Messenger share.
        CGFirebase.getInstance().onActivityResult(990, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), host.calls);
        CGFirebase.getInstance().onActivityResult(991, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("onShareToMessengerUnknow"), host.calls);
    }
}
