package com.ixnetro.lot.entity;

/** A member's results of the day, shown in the room: the lottery, the winning bets and the sum won. */
public class TodayScoreRecord {
    public String lotteryName;
    public int winCount;
    public double winMoney;
}
