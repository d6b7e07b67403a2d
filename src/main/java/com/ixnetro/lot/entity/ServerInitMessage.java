package com.ixnetro.lot.entity;

import java.io.Serializable;

/**
 * A chat room as the room lists answer it.
 */
public class ServerInitMessage implements Serializable {

    private String roomId;
    private int type;

    public String getRoomId() {
        return roomId;
    }

    public int getType() {
        return type;
    }
}
