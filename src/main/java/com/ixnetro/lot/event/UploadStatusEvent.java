package com.ixnetro.lot.event;

/** An image upload ended: success when it was sent to the room. */
public class UploadStatusEvent {
    public final boolean success;

    public UploadStatusEvent(boolean success) {
        this.success = success;
    }
}
