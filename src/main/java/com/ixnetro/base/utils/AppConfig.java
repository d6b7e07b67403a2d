package com.ixnetro.base.utils;

import com.ixnetro.base.BaseApplication;

import java.io.File;

/** Where the app's API is (the config's publish address, without its last "/") and its cache folder. */
public final class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getApiBase() {
        return ConfigManager.getInstance().getBaseUrl().getPublishUrl().replaceAll("/+$", "");
    }

    public File getCacheDir() {
        return BaseApplication.getContext().getCacheDir();
    }
}
