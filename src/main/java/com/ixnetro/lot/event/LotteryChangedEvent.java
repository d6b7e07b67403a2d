/*
 * Carries the newly chosen LotteryModel, set once by the constructor and read through getLottery.
 */
package com.ixnetro.lot.event;

import com.ixnetro.lot.model.LotteryModel;

/** Another lottery was chosen. */
public class LotteryChangedEvent {
    private final LotteryModel lottery;

    public LotteryChangedEvent(LotteryModel lottery) {
        this.lottery = lottery;
    }

    public LotteryModel getLottery() {
        return lottery;
    }
}
