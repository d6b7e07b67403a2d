package com.ixnetro.lot.model;

import java.util.List;

/**
 * A red packet as the user sees it. status: before a grab "received" (the user has his share,
 * luckyMoney), "unreceived" (he may grab), "expired" (past 24 hours; luckyMoney what he had taken)
 * or "finished" (all shares taken); after a grab "success", "expired" or "finished". type
 * "privateRedPacket" for one sent in a private chat. The detail adds the sender, greeting, sum,
 * count and the claims so far.
 */
public class RedPacketResultModel {
    public String status;
    public double luckyMoney;
    public String type;
    public String senderNickname;
    public String greeting;
    public double amount;
    public int count;
    public List<RedPackageModel> records;
}
