package com.ixnetro.lot.model;

import java.io.Serializable;

/** A bet order shared into a chat room: the order, its bet and the share type. */
public class ChatOrderModel implements Serializable {
    public long orderId;
    public int subId;
    public int type;
}
