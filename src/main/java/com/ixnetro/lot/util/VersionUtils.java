/*
 * Reads this app's own version name from the package manager and returns "" rather than null or an
 * exception.
 */
package com.ixnetro.lot.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

    private VersionUtils() {
    }

    /** The manifest's versionName, or "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package name.
            return "";
        }
    }
}
