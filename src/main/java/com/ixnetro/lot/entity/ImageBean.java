package com.ixnetro.lot.entity;

/** An image of a chat message: its full size and its thumbnail address. */
public class ImageBean {

    private String bigUrl;
    private String smallUrl;

    public String getBigUrl() {
        return bigUrl;
    }

    public String getSmallUrl() {
        return smallUrl;
    }
}
