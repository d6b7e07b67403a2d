package com.ixnetro.lot.helper;

/** The lottery the chat room follows. */
public final class LotteryHolder {
    private static final LotteryHolder INSTANCE = new LotteryHolder();

    public int lotteryId;

    public static LotteryHolder instance() {
        return INSTANCE;
    }
}
