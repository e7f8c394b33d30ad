/*
 * Checks through the current activity's PackageManager whether a package is installed.
 */
package com.caltanix.sdk.utils;

import android.content.pm.PackageManager;

public class SystemUtil {
    /**
     * True when the package manager of the current activity knows the package.
     */
    public static boolean isAppInstall(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; flags 0 request
            // no extra details.
            ContextUtils.getCurrentActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
