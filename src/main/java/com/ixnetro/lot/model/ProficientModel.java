package com.ixnetro.lot.model;

/** An expert of the ranking: avatar, nickname and winnings. */
public class ProficientModel {
    public String headImg;
    public String nickname;
    public double winFee;
}
