package com.ixnetro.lot.event;

/** A lottery's state (or other data) that came, posted on the main thread. */
public class LotteryEvent<T> {
    public T data;

    public LotteryEvent(T data) {
        this.data = data;
    }
}
