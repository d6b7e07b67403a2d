package com.ixnetro.lot.util;

import android.content.Context;

import com.ixnetro.lot.model.LotteryModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The lotteries on sale (the buy hall keeps them), found by a chat room's flag, and the countdown text. */
public final class ChatFlagUtil {
    public static List<LotteryModel> lotteries = new ArrayList<>();

    private ChatFlagUtil() {
    }

    /** A room's flag is the class of its lottery: the first lottery of that class, or null. */
    public static LotteryModel parseFlag(String flag) {
        for (LotteryModel lottery : lotteries) {
            if (lottery.lotteryClassName != null && lottery.lotteryClassName.equals(flag)) return lottery;
        }
        return null;
    }

    /** "mm:ss", or "HH:mm:ss" from an hour on; 75 gives "01:15". */
    public static CharSequence formatShowTime(Context context, int seconds) {
        int s = Math.max(seconds, 0);
        return s >= 3600 ? String.format(Locale.CHINA, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }
}
