package com.ixnetro.lot.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Random picks for the bet board. */
public final class RandomUtils {
    private RandomUtils() {
    }

    /** count distinct values from min to maxInclusive (all of them when the range is shorter). */
    public static List<Integer> randomInts(int min, int maxInclusive, int count) {
        List<Integer> all = new ArrayList<>();
        for (int i = min; i <= maxInclusive; i++) all.add(i);
        return pick(all, count);
    }

    /** count distinct values in [0, bound) that are not in exclude (fewer when too few remain). */
    public static List<Integer> randomIntsExcluding(int bound, int count, List<Integer> exclude) {
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < bound; i++) if (!exclude.contains(i)) left.add(i);
        return pick(left, count);
    }

    private static List<Integer> pick(List<Integer> from, int count) {
        Collections.shuffle(from);
        return new ArrayList<>(from.subList(0, Math.max(0, Math.min(count, from.size()))));
    }
}
