/*
 * One holder for the whole process. The addresses stay null until saveBaseUrl runs, so
 * AppConfig.getApiBase fails if it is called first.
 */
package com.ixnetro.base.utils;

import com.ixnetro.base.model.BaseUrlModel;

/**
 * Keeps the splash config's server addresses for the API clients.
 */
public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private BaseUrlModel baseUrl;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void saveBaseUrl(BaseUrlModel baseUrl) {
        // A later save replaces the earlier model.
        this.baseUrl = baseUrl;
    }

    public BaseUrlModel getBaseUrl() {
        return baseUrl;
    }
}
