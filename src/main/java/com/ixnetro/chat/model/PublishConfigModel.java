/*
 * Public fields receive the two values of the publish configuration response.
 */
package com.ixnetro.chat.model;

public class PublishConfigModel {
    public String INVITE_CODE;
    public String BUY_ADDRESS;
}
