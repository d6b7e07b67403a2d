package com.ixnetro.lot.entity;

/** A chat message as the app sends it on the socket: event "dialogue", the room and the body. */
public class ClientMessageInfoBean {

    public final String event = "dialogue";
    public String roomId;
    public DataBean message;
}
