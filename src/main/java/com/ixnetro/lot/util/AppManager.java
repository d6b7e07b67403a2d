package com.ixnetro.lot.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixnetro.base.BaseApplication;
import com.ixnetro.lot.component.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, in the order they were created (BaseApplication registers it for
 * every activity). The login and register screens note themselves with onAuthPageOpened and are
 * closed together by onLoginSuccess.
 */
public final class AppManager implements Application.ActivityLifecycleCallbacks {

    private static final AppManager INSTANCE = new AppManager();

    private final List<Activity> activities = new ArrayList<>();
    private final List<Activity> authPages = new ArrayList<>();

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /** Closes every screen but the top one. */
    public void clearStack() {
        for (int i = 0; i < activities.size() - 1; i++) {
            activities.get(i).finish();
        }
    }

    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /** Starts the lottery home afresh, in a new task. */
    public void restartApp() {
        Context context = BaseApplication.getContext();
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void onAuthPageOpened() {
        if (!activities.isEmpty()) {
            authPages.add(activities.get(activities.size() - 1));
        }
    }

    public void onLoginSuccess() {
        for (Activity page : authPages) {
            page.finish();
        }
        authPages.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        authPages.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
