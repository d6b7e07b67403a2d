package com.ixnetro.lot.model;

/**
 * The session id that passport/distribute_sessionid.do hands out before a login or register.
 */
public class SessionModel {
    public String sessionId;
}
