/*
 * Stand-in for Firebase Dynamic Links: builds short links for long links of the form
 * "https://<domain>/?link=<deep link>".
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class DynamicLink {
    public static class Builder {
        private static final SecureRandom random = new SecureRandom();
        private final FirebaseDynamicLinks links;
        private Uri longLink;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /**
         * Fails for a long link without host or "link"; else gives "https://<domain>/<new lowercase code>".
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Validates and builds the short link locally and completes at once, while Firebase
            // asks its service over the network and completes later.
            if (longLink == null || longLink.isOpaque() || longLink.getHost() == null || longLink.getQueryParameter("link") == null) {
                return new Task<>(null, new IllegalArgumentException("Invalid long link: " + longLink));
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append((char) ('a' + random.nextInt(26)));
            }
            Uri shortLink = Uri.parse("https://" + longLink.getHost() + "/" + code);
            links.shortLinks.put(shortLink.toString(), longLink);
            return new Task<>(new ShortDynamicLink(shortLink), null);
        }
    }
}
