package com.ixnetro.lot.event;

/**
 * The chat connection's state: -1 disconnected, 0 initialising, 1 connecting, 2 connected,
 * 3 disconnected and reconnecting.
 */
public class NetworkStateEvent {
    public final int state;

    public NetworkStateEvent(int state) {
        this.state = state;
    }
}
