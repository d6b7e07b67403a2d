package com.ixnetro.base.model;

/**
 * One market's version in the splash config, e.g. {"market": "baidu", "version": "1.0.0"}.
 */
public class AppStoreModel {
    public String market;
    public String version;
}
