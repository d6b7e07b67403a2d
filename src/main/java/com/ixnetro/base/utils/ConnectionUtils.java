package com.ixnetro.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Whether a request may go out now: a network is connected, and the system's data saver does not
 * hold this app's traffic back.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }

    public static boolean isMobileAllowed(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !manager.isActiveNetworkMetered()
                || manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
