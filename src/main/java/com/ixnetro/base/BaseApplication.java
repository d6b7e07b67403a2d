package com.ixnetro.base;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the static helpers that take none (ToastUtils,
 * PrefUtils).
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
