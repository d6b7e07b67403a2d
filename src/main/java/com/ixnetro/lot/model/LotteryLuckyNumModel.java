package com.ixnetro.lot.model;

/** One draw of a lottery: its issue, numbers and time. */
public class LotteryLuckyNumModel extends JsonParcelable {
    public static final Creator<LotteryLuckyNumModel> CREATOR = creator(LotteryLuckyNumModel.class);

    public int lotteryId;
    public String name;
    public String lotteryClassName;
    public String issue;
    public String luckyNumbers;
    public String openTime;
}
