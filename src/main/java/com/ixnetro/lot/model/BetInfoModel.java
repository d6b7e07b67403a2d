/*
 * Holds one bet of the bet list as public fields, each with a plain setter. It crosses a Bundle or
 * Intent through JsonParcelable, which writes the whole object as a single JSON string and
 * rebuilds it from that string, so this class keeps no field-by-field parcel code that must be
 * kept in step.
 */
package com.ixnetro.lot.model;

import java.util.List;

/** A bet in the bet list: picks (one string per row), count, unit price in cents, money, odds, rebate. */
public class BetInfoModel extends JsonParcelable {
    /**
     * Android looks up a Parcelable's public static CREATOR by that name, and this one reads the
     * parcel's JSON string back into a BetInfoModel.
     */
    public static final Creator<BetInfoModel> CREATOR = creator(BetInfoModel.class);

    public float odds;
    public double betMoney;
    public long unitPrize;
    public float rebate;
    public int betCount;
    public List<String> data;
    public int playId;
    public String titleName;
    public String type;
    public float maxPrize;
    public float minPrize;
    public int showDivFlag;

    public void setOdds(float odds) {
        this.odds = odds;
    }

    public void setBetMoney(double betMoney) {
        this.betMoney = betMoney;
    }

    public void setUnitPrize(long unitPrize) {
        this.unitPrize = unitPrize;
    }

    public void setRebate(float rebate) {
        this.rebate = rebate;
    }

    public void setBetCount(int betCount) {
        this.betCount = betCount;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public void setPlayId(int playId) {
        this.playId = playId;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMaxPrize(float maxPrize) {
        this.maxPrize = maxPrize;
    }

    public void setMinPrize(float minPrize) {
        this.minPrize = minPrize;
    }

    public void setShowDivFlag(int showDivFlag) {
        this.showDivFlag = showDivFlag;
    }
}
