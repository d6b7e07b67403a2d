package com.ixnetro.lot.util;

import com.ixnetro.lot.model.PlayWayLayoutModel;
import com.ixnetro.lot.model.PlayWayModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The number of bets (注数) a pick makes, by the play's method name; 0 for a pick that makes no bet.
 * <ul>
 * <li>dragonTiger: one bet per pick in any sub-row.</li>
 * <li>combinationSum (group sum of three digits): for each picked sum, the sets of three digits
 * 0-9, not all equal, that add up to it.</li>
 * <li>combinations of N numbers picked in row 0: C(picks, N), N from the name: optionalImproperN
 * (N not drawn), selectedNin.. (N drawn of N, or selected3in2: three picked, two drawn),
 * duplex2in2 and 2duplex (2), extraNumberSelected3 (3).</li>
 * <li>...Drag (banker and drags, N = the play's minSel): 1 to N-1 bankers in row 0, drags in the
 * other rows (bankers left out): C(drags, N - bankers).</li>
 * <li>2combinationCourage: the two-number sets of row 0 that hold at least one picked banker.</li>
 * <li>...Direct: one number from each row in its place, no number twice: the tuples so made.</li>
 * <li>any other: rows that need no pick (minSel 0) each bet alone: the picks of all rows, at least
 * the play's minSel; else each row chooses its minSel of its picks and the rows multiply.</li>
 * </ul>
 */
public final class BetCountCalculator {
    private static final Pattern COMBINATION = Pattern.compile("optionalImproper(\\d+)|selected(\\d)in|duplex2in2|2duplex|extraNumberSelected3");

    private BetCountCalculator() {
    }

    public static int calculate(PlayWayModel play, List<Map<Integer, Boolean>> selections) {
        if (play == null || play.layout == null || selections == null) return 0;
        List<String[]> rows = new ArrayList<>();
        List<Integer> minSel = new ArrayList<>();
        for (PlayWayLayoutModel row : play.layout) {
            String[] sub = "dragonTiger".equals(play.lotteryMethodName) ? row.numbers.split(",") : new String[] {row.numbers};
            for (String numbers : sub) {
                rows.add(numbers.split("\\|"));
                minSel.add(row.minSel);
            }
        }
        List<List<String>> picks = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            List<String> picked = new ArrayList<>();
            Map<Integer, Boolean> selection = r < selections.size() ? selections.get(r) : null;
            for (int i = 0; selection != null && i < rows.get(r).length; i++) {
                if (Boolean.TRUE.equals(selection.get(i))) picked.add(rows.get(r)[i]);
            }
            picks.add(picked);
        }
        return count(play.lotteryMethodName, play.subPlayWayModel == null ? 0 : play.subPlayWayModel.minSel, minSel,
                rows.isEmpty() ? 0 : rows.get(0).length, picks);
    }

    /** The rule on picked values; rowSize is the number of items in row 0. */
    static int count(String method, int playMinSel, List<Integer> minSel, int rowSize, List<List<String>> picks) {
        if (method == null) method = "";
        int total = 0;
        for (List<String> row : picks) total += row.size();
        int first = picks.isEmpty() ? 0 : picks.get(0).size();
        if (method.equals("dragonTiger")) return total;
        if (method.contains("combinationSum")) {
            int bets = 0;
            for (String sum : first == 0 ? new ArrayList<String>() : picks.get(0)) bets += groupSums(Integer.parseInt(sum.trim()));
            return bets;
        }
        if (method.endsWith("Drag")) {
            Set<String> drags = new HashSet<>();
            for (int r = 1; r < picks.size(); r++) drags.addAll(picks.get(r));
            drags.removeAll(picks.get(0));
            return first >= 1 && first < playMinSel ? (int) choose(drags.size(), playMinSel - first) : 0;
        }
        if (method.contains("2combinationCourage")) return (int) (choose(rowSize, 2) - choose(rowSize - first, 2));
        int n = combinationSize(method);
        if (n > 0) return (int) choose(first, n);
        if (method.contains("Direct")) return tuples(picks, 0, new HashSet<>());
        boolean anyRowNeeds = false;
        for (int m : minSel) anyRowNeeds |= m > 0;
        if (!anyRowNeeds) return total >= Math.max(playMinSel, 1) ? total : 0;
        long bets = 1;
        for (int r = 0; r < picks.size(); r++) bets *= choose(picks.get(r).size(), minSel.get(r));
        return (int) Math.min(bets, Integer.MAX_VALUE);
    }

    /** N of a combination method, 0 for other methods. */
    static int combinationSize(String method) {
        Matcher m = COMBINATION.matcher(method);
        if (!m.find()) return 0;
        if (m.group(1) != null) return Integer.parseInt(m.group(1));
        if (m.group(2) != null) return Integer.parseInt(m.group(2));
        return m.group().equals("extraNumberSelected3") ? 3 : 2;
    }

    static long choose(int n, int k) {
        if (k < 0 || n < k) return 0;
        long c = 1;
        for (int i = 1; i <= k; i++) c = c * (n - k + i) / i;
        return c;
    }

    /** Sets {a <= b <= c} of digits 0-9, not all equal, with a + b + c = sum. */
    static int groupSums(int sum) {
        int sets = 0;
        for (int a = 0; a <= 9; a++)
            for (int b = a; b <= 9; b++) {
                int c = sum - a - b;
                if (c >= b && c <= 9 && !(a == b && b == c)) sets++;
            }
        return sets;
    }

    private static int tuples(List<List<String>> picks, int row, Set<String> used) {
        if (row == picks.size()) return 1;
        int sum = 0;
        for (String value : picks.get(row)) {
            if (used.add(value)) {
                sum += tuples(picks, row + 1, used);
                used.remove(value);
            }
        }
        return sum;
    }
}
