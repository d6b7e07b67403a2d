package com.ixnetro.lot.model;

/**
 * The server's switches (/front/get_config.do): chatRoomOpenStatus "open" opens the chat rooms;
 * serviceUrl is the online customer service's page ({name}: the user's nickname).
 */
public class ServiceConfig {
    public String chatRoomOpenStatus;
    public String serviceUrl;
}
