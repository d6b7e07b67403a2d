package com.ixnetro.lot.util;

import java.util.ArrayList;
import java.util.List;

/** A pick as the order sends it: rows joined by ",", the numbers of a row by "|". */
public final class BetNumberFormatter {
    private BetNumberFormatter() {
    }

    public static String formatNumbers(List<String> rows) {
        return String.join(",", rows);
    }

    /** Each pick as "sub-row:pick", joined by "|": ["龙", "", "虎|和"] gives "0:龙|2:虎|2:和". */
    public static String formatDragonTiger(List<String> rows) {
        List<String> picks = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            for (String pick : rows.get(r).split("\\|")) {
                if (!pick.isEmpty()) picks.add(r + ":" + pick);
            }
        }
        return String.join("|", picks);
    }
}
