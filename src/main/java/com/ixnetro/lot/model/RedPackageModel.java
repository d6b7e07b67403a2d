package com.ixnetro.lot.model;

/** One claim of a red packet: who took how much of whose packet, and when (ms). */
public class RedPackageModel {
    public String receiverNickname;
    public String senderNickname;
    public double amount;
    public long time;
}
