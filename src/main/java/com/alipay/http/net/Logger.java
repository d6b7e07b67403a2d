package com.alipay.http.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;

final class Logger {
    
    /**
     * Debug logging follows the app's debuggable flag.
     */
    static boolean isDebug(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
