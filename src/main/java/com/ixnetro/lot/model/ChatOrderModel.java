package com.ixnetro.lot.model;

/** A bet order shared in a room: its ids, its type (4 shared order, 10 plan) and what it bets. */
public class ChatOrderModel {
    public long orderId;
    public int subId;
    public int type;
    public String lotteryName;
    public String issue;
    public double amount;
}
