package com.ixnetro.lot.event;

/**
 * A frame of the chat socket: its event type ("init" when the socket is ready), the room it is
 * about (null for none) and its data.
 */
public class RoomEvent {
    public final String type;
    public final String roomId;
    public final Object data;

    public RoomEvent(String type, String roomId, Object data) {
        this.type = type;
        this.roomId = roomId;
        this.data = data;
    }
}
