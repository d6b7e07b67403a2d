package com.ixnetro.lot.event;

/** A frame of the chat socket for the message lists: the same type, room and data as its RoomEvent. */
public class SocketEvent {
    public final String type;
    public final String roomId;
    public final Object data;

    public SocketEvent(String type, String roomId, Object data) {
        this.type = type;
        this.roomId = roomId;
        this.data = data;
    }
}
