/*
 * Robolectric tests of short links built through the local ShortLinkServer and of sharing them to
 * Messenger. Each test gets its own server, stopped after it, and the logged-in user u1. Answers
 * come from background requests, so awaitCall runs the main looper before checking that exactly
 * one callback arrived.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.caltanix.sdk.TestHost;
import com.caltanix.sdk.stub.ShortLinkServer;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Short links from the SDK's server, and sharing them to Messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkTest {
    private final TestHost host = new TestHost("u1");
    private final ShortLinkServer server;

    public ShortLinkTest() throws Exception {
        // JUnit creates a new instance per test, so every test gets a fresh server.
        server = new ShortLinkServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String awaitCall() throws InterruptedException {
        // Waits up to about five seconds; no callback or a second one fails the size check, which
        // lists the calls.
        TestHost.runMainUntil(() -> !host.calls.isEmpty());
        assertEquals(host.calls.toString(), 1, host.calls.size());
        return host.calls.get(0);
    }

    @Test
    public void buildShortDynamicLinkGivesTheServersShortLink() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, server.getUrl()));
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("gift");
        // The server's short link must match TestHost.SHORT_LINK, that is, lie on DOMAIN.
        assertTrue(awaitCall().matches("onBuildShortLinkSuccess:" + TestHost.SHORT_LINK));
    }

    @Test
    public void buildShortDynamicLinkFailsWithoutDomainOrUidOrServer() throws Exception {
        // An empty domain fails the build with DynamicLinkBuildFail.
        host.start(TestHost.config("", TestHost.BASELINK, server.getUrl()));
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("gift");
        assertEquals("onBuildShortLinkFail:DynamicLinkBuildFail", awaitCall());
        CGDynamiclinkHelper.getInstance().setDelegate(null);
        // Without a delegate the same failure is dropped, and nothing may throw.
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("gift");

        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, server.getUrl()));
        // TestHost's constructor set u1; clearing it makes the build fail with UserNotLoggedIn.
        ContextUtils.getCurrentUser().setUid(null);
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("gift");
        assertEquals("onBuildShortLinkFail:UserNotLoggedIn", awaitCall());

        host.calls.clear();
        ContextUtils.getCurrentUser().setUid("u1");
        // With the server gone, the POST fails and DynamicLinkRequestHelper reports
        // DynamicLinkBuildFail.
        server.stop();
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink("gift");
        assertEquals("onBuildShortLinkFail:DynamicLinkBuildFail", awaitCall());
    }

    @Test
    public void shareToMessengerSendsTheShortLinkToMessenger() throws Exception {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = ShareToMessenger.MESSENGER_PACKAGE_NAME;
        // Registers Messenger with the shadow PackageManager, so the installed-app check passes.
        shadowOf(host.activity.getPackageManager()).installPackage(messenger);
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, server.getUrl()));
        CGDynamiclinkHelper.getInstance().shareToMessenger("gift");

        ShadowActivity activity = shadowOf(host.activity);
        // The share starts only after the short-link request answers, so the test waits for the
        // started activity.
        TestHost.runMainUntil(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // 991 is the request code whose result CGFirebaseTest sees reported as
        // onShareToMessengerUnknow.
        assertEquals(991, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals(ShareToMessenger.MESSENGER_PACKAGE_NAME, started.intent.getPackage());
        assertTrue(started.intent.getStringExtra(Intent.EXTRA_TEXT).matches(TestHost.SHORT_LINK));
        assertTrue(TestHost.logged("event:redeem_shortLink"));
        assertTrue(TestHost.logged("event:share_shortlink"));
        // A started share makes no delegate call; its outcome comes later through
        // onActivityResult.
        assertEquals(Collections.emptyList(), host.calls);
    }

    @Test
    public void shareToMessengerWithoutMessengerFails() throws Exception {
        host.start(TestHost.config(TestHost.DOMAIN, TestHost.BASELINK, server.getUrl()));
        CGDynamiclinkHelper.getInstance().shareToMessenger("gift");
        // Without the package installed, the share fails with AppNotInStalled.
        assertEquals("onShareToMessengerFail:AppNotInStalled", awaitCall());
    }
}
