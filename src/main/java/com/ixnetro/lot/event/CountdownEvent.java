package com.ixnetro.lot.event;

/** The last seconds before the issue on sale closes. */
public class CountdownEvent {
    public int seconds;
}
