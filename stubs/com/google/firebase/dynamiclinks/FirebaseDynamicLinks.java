/*
 * Stand-in for Firebase Dynamic Links, which no reachable registry serves and whose service is
 * gone. A long link "https://<domain>/?link=<deep link>" resolves to its deep link, and so does a
 * short link that buildShortDynamicLink made; any other link is no dynamic link (null result).
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    /** Long links by the short links made for them. */
    final Map<String, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return getDynamicLink(intent.getData());
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Uri dynamicLink) {
        Uri longLink = dynamicLink;
        // Only short links built by this instance resolve, while Firebase asks its service for
        // any.
        if (dynamicLink != null && shortLinks.containsKey(dynamicLink.toString())) {
            longLink = shortLinks.get(dynamicLink.toString());
        }
        String deepLink = longLink == null || longLink.isOpaque() ? null : longLink.getQueryParameter("link");
        return new Task<>(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)), null);
    }
}
