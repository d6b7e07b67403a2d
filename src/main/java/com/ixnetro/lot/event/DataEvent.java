package com.ixnetro.lot.event;

/** A value changed (e.g. the selected lottery): lists that depend on it reload. */
public class DataEvent<T> {
    public final T data;

    public DataEvent(T data) {
        this.data = data;
    }
}
