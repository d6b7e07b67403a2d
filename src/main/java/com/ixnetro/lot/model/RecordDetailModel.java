package com.ixnetro.lot.model;

/** A bet order (orderId) and one of its bets (subId), with its draw once the issue is drawn (status 1). */
public class RecordDetailModel {
    public String orderId;
    public int subId;
    public int lotteryId;
    public String lotteryName;
    public String issue;
    public String playName;
    public String numbers;
    public int betCount;
    public long unitFee;
    public double money;
    public int status;
    public String luckyNumbers;
    public String createTime;
}
