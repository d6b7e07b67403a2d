package com.ixnetro.lot.event;

/** The count of chat rooms with unread messages (posted sticky); above 0 shows the red dot. */
public class RoomUpdateEvent {
    public final int count;
    /** The same flag under the hall's name. */
    public final int value;

    public RoomUpdateEvent(int count) {
        this.count = count;
        this.value = count;
    }
}
