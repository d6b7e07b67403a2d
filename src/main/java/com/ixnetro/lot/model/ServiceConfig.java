package com.ixnetro.lot.model;

/**
 * The server's switches (/front/get_config.do): chatRoomOpenStatus "open" opens the chat rooms.
 */
public class ServiceConfig {
    public String chatRoomOpenStatus;
}
