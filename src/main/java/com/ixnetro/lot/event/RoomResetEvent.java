package com.ixnetro.lot.event;

/** The chat connected anew: the room's messages shown so far are dropped while it is entered again. */
public class RoomResetEvent {
    public final String roomId;

    public RoomResetEvent(String roomId) {
        this.roomId = roomId;
    }
}
