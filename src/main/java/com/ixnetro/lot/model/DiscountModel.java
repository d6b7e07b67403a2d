package com.ixnetro.lot.model;

/**
 * A news article as the publish news list answers it.
 */
public class DiscountModel {
    public String title;
    public String redirect_url;
    public String icon;
    public String cover_url;
    public String publish_date;
    public String description;
}
