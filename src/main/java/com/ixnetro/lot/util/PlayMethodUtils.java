package com.ixnetro.lot.util;

/** How a play's numbers are picked at random, by its method name. */
public final class PlayMethodUtils {
    private PlayMethodUtils() {
    }

    /**
     * 1: each row its own picks, a number used once across the rows (direct positions of a draw
     * without repeats, and the combinations picked in row 0); 2: banker and drags (a "Drag"
     * method): one banker in row 0, the drags in the other rows; 0: each row on its own.
     */
    public static int getType(String lotteryMethodName) {
        if (lotteryMethodName == null) return 0;
        if (lotteryMethodName.endsWith("Drag")) return 2;
        boolean combination = BetCountCalculator.combinationSize(lotteryMethodName) > 0 && !lotteryMethodName.startsWith("extraNumber");
        return lotteryMethodName.contains("Direct") || combination ? 1 : 0;
    }
}
