/*
 * Static holders for what the host app supplies: setters store the current activity and game id,
 * and the single User is changed in place through setUid. Every reader sees the latest value; the
 * activity stays null until setCurrentActivity runs, so SystemUtil.isAppInstall needs it set
 * first.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;

/**
 * What the host app tells the SDK: its current activity, the logged-in user and the game id.
 */
public class ContextUtils {
    /**
     * Final and never replaced, so a reference taken from getCurrentUser still sees later setUid
     * calls.
     */
    private static final User currentUser = new User();
    private static Activity currentActivity;
    private static String gameId;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String id) {
        gameId = id;
    }

    /**
     * The logged-in user; the uid is null until the host app sets it.
     */
    public static class User {
        private String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
