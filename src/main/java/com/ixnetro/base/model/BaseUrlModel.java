package com.ixnetro.base.model;

import java.util.List;

/**
 * The splash config: the invite code, the market versions, and the server addresses of the API
 * clients (passport and publish) and of the chat socket.
 */
public class BaseUrlModel {

    private int inviteCode;
    private List<AppStoreModel> version;
    private String passportUrl;
    private String publishUrl;
    private String socketUrl;

    public int getInviteCode() {
        return inviteCode;
    }

    public List<AppStoreModel> getVersion() {
        return version;
    }

    public String getPassportUrl() {
        return passportUrl;
    }

    public String getPublishUrl() {
        return publishUrl;
    }

    public String getSocketUrl() {
        return socketUrl;
    }
}
