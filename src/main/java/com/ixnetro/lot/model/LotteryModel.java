package com.ixnetro.lot.model;

/**
 * A lottery and its draw state: the last closed issue with its numbers ("a,b,c" once drawn, a word
 * without a comma while the draw is pending), the issue on sale and the seconds until it closes.
 * type: "h" high frequency, "l" low frequency, "j" sports.
 */
public class LotteryModel extends JsonParcelable {
    public static final Creator<LotteryModel> CREATOR = creator(LotteryModel.class);

    public int lotteryId;
    public String name;
    public String lotteryClassName;
    public String type;
    public String lastIssue;
    public String currentIssue;
    public String lastLuckyNumbers;
    public int showTime;
}
