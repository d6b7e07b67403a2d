package com.ixnetro.base;

import android.app.Application;
import android.content.Context;

import com.ixnetro.lot.util.AppManager;

/**
 * The application. It keeps its context for the static helpers that take none (ToastUtils,
 * PrefUtils), and has AppManager follow its screens.
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        registerActivityLifecycleCallbacks(AppManager.getInstance());
    }

    public static Context getContext() {
        return context;
    }
}
