package com.ixnetro.lot.model;

import java.util.List;

/** A play: its texts, its method (which names the rule that counts its bets), its board and its prizes. */
public class PlayWayModel extends JsonParcelable {
    public static final Creator<PlayWayModel> CREATOR = creator(PlayWayModel.class);

    public String info;
    public String example;
    public String simpleInfo;
    public String topPlayName;
    public String lotteryMethodName;
    public String lotteryClassName;
    public List<PlayWayLayoutModel> layout;
    public SubPlayWayModel subPlayWayModel;

    /** The play as sold: name, minimum picks, prizes and odds (shown or depending on the picks). */
    public static class SubPlayWayModel {
        public String name;
        public int minSel;
        public int playId;
        public double maxPrize;
        public double minPrize;
        public boolean showOdds;
        public double realPrice;

        public boolean isShowOdds() {
            return showOdds;
        }

        public double getRealPrice() {
            return realPrice;
        }
    }
}
