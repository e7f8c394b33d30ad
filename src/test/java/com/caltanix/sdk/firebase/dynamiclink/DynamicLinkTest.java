/*
 * Robolectric tests of CGDynamiclinkHelper that need no server: incoming links read on onResume,
 * the payload cache, local short links from buildLink, and resolving them with requestPayload.
 * Each test starts the helper through TestHost and compares the recorded delegate calls and
 * captured logs. The stored sender, token and payload are read back from the SDK's
 * SharedPreferences file.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.caltanix.sdk.TestHost;
import com.caltanix.sdk.firebase.CGFirebase;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Firebase short links, incoming links, the cached payload and resolving a link.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {
    /** The payload "gift one", encoded twice, as the helper decodes it twice. */
    private static final String DEEP_LINK = TestHost.BASELINK + "/?code=abc&sender_id=s1&payload=gift%2520one";
    private static final String PAYLOAD = "gift one";

    /**
     * A null uid makes incoming links count as installs until a test sets one.
     */
    private final TestHost host = new TestHost(null);
    /**
     * One instance for the whole JVM, so state from earlier tests, such as a cached payload or
     * baseUrl, can carry over.
     */
    private final CGDynamiclinkHelper helper = CGDynamiclinkHelper.getInstance();

    private void resumeWithLink(String deepLink) {
        // Replacing the intent and then resuming is how the helper sees a newly opened link.
        host.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestHost.longLink(deepLink))));
        CGFirebase.getInstance().onResume();
    }

    private SharedPreferences storage() {
        return host.activity.getSharedPreferences(LocalStorageUtils.STORAGE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void incomingLinkGivesItsPayloadAndKeepsTheSender() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        resumeWithLink(DEEP_LINK);
        assertEquals(Collections.singletonList("onRequestPayloadSuccess:" + PAYLOAD), host.calls);
        assertTrue(TestHost.logged("event:installed_from_shortlink"));
        assertFalse(TestHost.logged("event:login_from_shortlink"));
        // While no user is logged in, the sender and the code are stored under these keys.
        assertEquals("s1", storage().getString("CONTEXT_UTILS_SENDER_ID", null));
        assertEquals("abc", storage().getString("CONTEXT_UTILS_TOKEN", null));

        // Resuming again with the same link gives the payload again but reports no second install.
        ShadowLog.clear();
        resumeWithLink(DEEP_LINK);
        assertEquals(2, host.calls.size());
        assertFalse(TestHost.logged("event:installed_from_shortlink"));

        // With a logged-in user a link counts as a login and the stored values go.
        ContextUtils.getCurrentUser().setUid("u1");
        // A new code, unlike the repeated link above, so the link is handled again, this time as a
        // login.
        resumeWithLink(DEEP_LINK.replace("code=abc", "code=abd"));
        assertTrue(TestHost.logged("event:login_from_shortlink"));
        assertFalse(storage().contains("CONTEXT_UTILS_SENDER_ID"));
        assertFalse(storage().contains("CONTEXT_UTILS_TOKEN"));
    }

    @Test
    public void foreignLinkOrBadCodeGivesNothing() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        // Each link fails one check: a base other than the baselink, a code with an uppercase
        // letter, and a missing sender_id.
        for (String deepLink : Arrays.asList(
                "https://other.example.com/?code=abc&sender_id=s1&payload=x",
                TestHost.BASELINK + "/?code=Abc&sender_id=s1&payload=x",
                TestHost.BASELINK + "/?code=abc&payload=x")) {
            resumeWithLink(deepLink);
        }
        assertEquals(Collections.emptyList(), host.calls);
        assertFalse(TestHost.logged("event:installed_from_shortlink"));

        // With no baselink ever configured, no link is ours.
        Field baseUrl = CGDynamiclinkHelper.class.getDeclaredField("baseUrl");
        // Reset by reflection because the singleton keeps the baseUrl set by earlier starts in
        // this JVM.
        baseUrl.setAccessible(true);
        baseUrl.set(helper, null);
        JSONObject config = TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, "");
        config.getJSONObject("dynamiclink").remove("baselink");
        host.start(config);
        resumeWithLink(DEEP_LINK);
        assertEquals(Collections.emptyList(), host.calls);
    }

    @Test
    public void cachedPayloadGoesToRequestPayloadAndToANewDelegate() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        resumeWithLink(DEEP_LINK);
        host.calls.clear();
        // With no argument it hands over the payload cached from the link above.
        helper.requestPayload();
        // Setting a delegate delivers the cached payload again, which gives the second entry.
        helper.setDelegate(host.delegate);
        assertEquals(Arrays.asList("onRequestPayloadSuccess:" + PAYLOAD, "onRequestPayloadSuccess:" + PAYLOAD), host.calls);
    }

    @Test
    public void buildLinkGivesAShortLinkThatResolvesToThePayload() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        // Built from the long link with an empty deeplink config and delivered before the call
        // returns, so calls.get(0) already holds the result.
        helper.buildLink(TestHost.longLink(DEEP_LINK));
        String shortLink = host.calls.get(0).replace("onBuildShortLinkSuccess:", "");
        assertTrue(host.calls.toString(), shortLink.matches(TestHost.SHORT_LINK));

        // Resolving the short link gives back the payload of the long link it was built from.
        helper.requestPayload(shortLink);
        // A link with no link parameter cannot be built and fails with DynamicLinkBuildFail.
        helper.buildLink("https://" + TestHost.DOMAIN + "/?nolink=1");
        // subList(1, 3) skips the short link recorded first.
        assertEquals(Arrays.asList("onRequestPayloadSuccess:" + PAYLOAD, "onBuildShortLinkFail:DynamicLinkBuildFail"), host.calls.subList(1, 3));

        // Without a delegate neither result is delivered, and nothing throws.
        helper.setDelegate(null);
        // There is no assertion: the test passes if neither call throws.
        helper.buildLink(TestHost.longLink(DEEP_LINK));
        helper.buildLink("https://" + TestHost.DOMAIN + "/?nolink=1");
    }

    @Test
    public void requestPayloadFailsForNoDynamicLinkAndSavesWithoutDelegate() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, ""));
        // DEEP_LINK is on the baselink host, not on DOMAIN, so it is not a dynamic link and the
        // request fails.
        helper.requestPayload(DEEP_LINK);
        assertEquals(Collections.singletonList("onRequestPayloadFail:DynamicLinkRequestPayloadFail"), host.calls);

        helper.setDelegate(null);
        helper.requestPayload(TestHost.longLink(DEEP_LINK));
        // With no delegate the payload is only stored, under the package name followed by
        // _link_payload.
        assertEquals(PAYLOAD, storage().getString(host.activity.getPackageName() + "_link_payload", null));
    }
}
