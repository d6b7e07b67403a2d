package com.ixnetro.lot.util;

import com.ixnetro.lot.adapter.BetRowAdapter;

import java.util.List;
import java.util.Map;

/** The top prize of a pick where each number pays its own odds: the best odds among the picked numbers. */
public final class OddsCalculator {
    private OddsCalculator() {
    }

    /** realPrice when no picked number has odds of its own. */
    public static double calculate(List<Map<Integer, Boolean>> selections, List<BetRowAdapter> rows, double realPrice) {
        double best = 0;
        for (int r = 0; r < selections.size() && r < rows.size(); r++) {
            for (Map.Entry<Integer, Boolean> pick : selections.get(r).entrySet()) {
                if (Boolean.TRUE.equals(pick.getValue())) best = Math.max(best, rows.get(r).getOdds(pick.getKey()));
            }
        }
        return best > 0 ? best : realPrice;
    }
}
