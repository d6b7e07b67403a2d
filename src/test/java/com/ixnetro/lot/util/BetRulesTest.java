/*
 * Plain JUnit tests, with no Android runner. BetCountCalculator.calculate gets boards built in
 * code; each row is a "numbers;minSel" string and each selection a comma list of picked indexes.
 * Each expected count comes from the play's rule. Examples: choosing n of the first row's picks,
 * multiplying rows, distinct tuples for direct positions, or banker plus drags. The last tests
 * cover random-pick types by method name, RandomUtils' distinct picks, the order number format and
 * the countdown format.
 */
package com.ixnetro.lot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnetro.lot.model.PlayWayLayoutModel;
import com.ixnetro.lot.model.PlayWayModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The count of bets of each play method, the random-pick types, the order's number format. */
public class BetRulesTest {
    /**
     * Ten single digits, the board of the digit plays.
     */
    private static final String DIGITS = "0|1|2|3|4|5|6|7|8|9";
    /**
     * Eleven two-digit numbers, the board of the pick-five plays.
     */
    private static final String ELEVEN = "01|02|03|04|05|06|07|08|09|10|11";

    /** rows: "numbers;minSel" each. */
    private static PlayWayModel play(String method, int playMinSel, String... rows) {
        // playMinSel goes on subPlayWayModel; each row's own minSel goes on its layout.
        PlayWayModel play = new PlayWayModel();
        play.lotteryMethodName = method;
        play.subPlayWayModel = new PlayWayModel.SubPlayWayModel();
        play.subPlayWayModel.minSel = playMinSel;
        play.layout = new ArrayList<>();
        for (String row : rows) {
            PlayWayLayoutModel layout = new PlayWayLayoutModel();
            layout.numbers = row.split(";")[0];
            // The row string is split on ';', so the numbers part must not contain one.
            layout.minSel = Integer.parseInt(row.split(";")[1]);
            play.layout.add(layout);
        }
        return play;
    }

    /** picks: the picked indexes of each row, e.g. "0,3" or "" for none. */
    private static int count(PlayWayModel play, String... picks) {
        List<Map<Integer, Boolean>> selections = new ArrayList<>();
        for (String row : picks) {
            Map<Integer, Boolean> selection = new HashMap<>();
            // An empty pick string gives an empty row, not a row holding "".
            for (String i : row.isEmpty() ? new String[0] : row.split(",")) selection.put(Integer.parseInt(i), true);
            // Every map also holds an unpicked key (99 mapped to false), so the calculator must
            // count only true entries, not map sizes.
            selection.put(99, false);
            selections.add(selection);
        }
        return BetCountCalculator.calculate(play, selections);
    }

    @Test
    public void combinationsChooseTheirSizeFromRowZero() {
        // The size comes from the method name: choosing 6 of 8 picks gives C(8,6) = 28.
        assertEquals(28, count(play("optionalImproper6", 6, ELEVEN + ";6"), "0,1,2,3,4,5,6,7"));
        assertEquals(1, count(play("optionalImproper11", 11, ELEVEN + ";11"), "0,1,2,3,4,5,6,7,8,9,10"));
        // 6 picks are fewer than the 7 needed, so C(6,7) = 0.
        assertEquals(0, count(play("optionalImproper7", 7, ELEVEN + ";7"), "0,1,2,3,4,5"));
        // The digit after "selected" is the size: C(5,3) = 10.
        assertEquals(10, count(play("selected3in2", 3, ELEVEN + ";3"), "0,1,2,3,4"));
        assertEquals(1, count(play("selected3in3", 3, ELEVEN + ";3"), "0,1,2"));
        assertEquals(0, count(play("selected4in4", 4, ELEVEN + ";4"), "0,1,2"));
        assertEquals(6, count(play("selected2inExtra", 2, ELEVEN + ";2"), "0,1,2,3"));
        assertEquals(3, count(play("selected2inBunch", 2, ELEVEN + ";2"), "0,1,2"));
        assertEquals(6, count(play("duplex2in2", 2, ELEVEN + ";2"), "0,1,2,3"));
        // 2duplex chooses 2: C(2,2) = 1.
        assertEquals(1, count(play("2duplex", 2, ELEVEN + ";2"), "4,5"));
        // extraNumberSelected3 chooses 3: C(4,3) = 4.
        assertEquals(4, count(play("extraNumberSelected3", 3, ELEVEN + ";3"), "0,1,2,3"));
    }

    @Test
    public void groupSumCountsTheSetsOfThreeDigitsNotAllEqual() {
        // sums 0..27 in one row: 0 is 000 alone, 1 is {001}, 13 has 15 sets, all sums 210 (120 + 90)
        PlayWayModel play = play("combinationSum", 1, "0|1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27;1");
        assertEquals(0, count(play, "0"));
        // Sum 1 has only {0,0,1}, and sum 13 has 15 sets, so 1 + 15 = 16.
        assertEquals(16, count(play, "1,13"));
        StringBuilder all = new StringBuilder("0");
        for (int s = 1; s <= 27; s++) all.append(",").append(s);
        assertEquals(210, count(play, all.toString()));
    }

    @Test
    public void bankerAndDragsChooseTheRestFromTheDrags() {
        PlayWayModel play = play("selected3in3Drag", 3, ELEVEN + ";1", ELEVEN + ";2");
        // One banker leaves 2 to choose from 4 drags: C(4,2) = 6.
        assertEquals(6, count(play, "0", "1,2,3,4"));
        // Two bankers leave 1 to choose from 3 drags: C(3,1) = 3.
        assertEquals(3, count(play, "0,1", "2,3,4"));
        // Drag 0 equals the banker and is dropped, leaving C(3,2) = 3.
        assertEquals(3, count(play, "0", "0,2,3,4"));
        // Three bankers already fill the 3 and leave nothing to drag, so 0; with no banker, the
        // count is also 0.
        assertEquals(0, count(play, "0,1,2", "3,4"));
        assertEquals(0, count(play, "", "1,2,3"));
    }

    @Test
    public void courageCountsThePairsHoldingABanker() {
        // Pairs holding a banker are all pairs minus those without one: C(10,2) − C(9,2) = 45 − 36
        // = 9.
        assertEquals(9, count(play("2combinationCourage", 1, DIGITS + ";1"), "3"));
        // With two bankers: 45 − C(8,2) = 45 − 28 = 17.
        assertEquals(17, count(play("2combinationCourage", 1, DIGITS + ";1"), "3,4"));
        assertEquals(0, count(play("2combinationCourage", 1, DIGITS + ";1"), ""));
    }

    @Test
    public void dragonTigerBetsEachPick() {
        // One layout row holds three sub-rows separated by commas; every pick is one bet, so 1 + 0
        // + 2 = 3.
        PlayWayModel play = play("dragonTiger", 0, "龙|虎|和,龙|虎|和,龙|虎|和;1");
        assertEquals(3, count(play, "0", "", "1,2"));
        assertEquals(0, count(play, "", "", ""));
    }

    @Test
    public void directPositionsUseANumberOnce() {
        PlayWayModel play = play("front2Direct", 2, ELEVEN + ";1", ELEVEN + ";1");
        // Of (0,0), (0,2), (1,0) and (1,2), the pair that repeats 0 is dropped, leaving 3.
        assertEquals(3, count(play, "0,1", "0,2"));
        assertEquals(0, count(play, "0", "0"));
    }

    @Test
    public void otherPlaysMultiplyTheirRowsOrBetEachPickWhenNoRowNeedsOne() {
        PlayWayModel duplex = play("fiveStarDuplex", 5, DIGITS + ";1", DIGITS + ";1", DIGITS + ";1", DIGITS + ";1", DIGITS + ";1");
        // Rows multiply: 2 × 1 × 1 × 1 × 3 = 6, and any empty row makes the product 0.
        assertEquals(6, count(duplex, "0,1", "2", "3", "4", "5,6,7"));
        assertEquals(0, count(duplex, "0,1", "2", "", "4", "5"));
        PlayWayModel position = play("positionSingle", 1, DIGITS + ";0", DIGITS + ";0", DIGITS + ";0");
        // When every row's minSel is 0, each pick is a bet: 1 + 0 + 2 = 3.
        assertEquals(3, count(position, "1", "", "2,3"));
        assertEquals(0, count(position, "", "", ""));
        // One row choosing 3: C(5,3) = 10.
        assertEquals(10, count(play("groupSix", 3, DIGITS + ";3"), "0,1,2,3,4"));
        // One row choosing 1: C(2,1) = 2.
        assertEquals(2, count(play("sum", 1, "3|4|5;1"), "0,2"));
    }

    @Test
    public void randomPickTypesFollowTheMethodName() {
        assertEquals(1, PlayMethodUtils.getType("front2Direct"));
        assertEquals(1, PlayMethodUtils.getType("optionalImproper6"));
        assertEquals(1, PlayMethodUtils.getType("selected2inBunch"));
        assertEquals(2, PlayMethodUtils.getType("selected3in3Drag"));
        assertEquals(0, PlayMethodUtils.getType("2combinationCourage"));
        assertEquals(0, PlayMethodUtils.getType("extraNumberSelected3"));
        assertEquals(0, PlayMethodUtils.getType("fiveStarDuplex"));
    }

    @Test
    public void randomPicksAreDistinctAndSkipExcluded() {
        List<Integer> picks = RandomUtils.randomIntsExcluding(5, 9, Arrays.asList(0, 2));
        assertEquals(3, picks.size());
        assertFalse(picks.contains(0) || picks.contains(2));
        // Ten picks from the ten values 0..9 must all differ, so the result holds each value once.
        assertEquals(10, RandomUtils.randomInts(0, 9, 10).stream().distinct().count());
        assertTrue(RandomUtils.randomInts(0, 1, 1).get(0) <= 1);
    }

    @Test
    public void ordersJoinRowsByCommaAndTagDragonTigerPicks() {
        // An empty middle row stays as an empty field between two commas.
        assertEquals("1|2,,3", BetNumberFormatter.formatNumbers(Arrays.asList("1|2", "", "3")));
        // Each dragon-tiger pick is tagged with its row index, so the empty row 1 leaves no entry.
        assertEquals("0:龙|2:虎|2:和", BetNumberFormatter.formatDragonTiger(Arrays.asList("龙", "", "虎|和")));
        // 75 s prints as minutes and seconds; 3605 s, over an hour, gets an hours field.
        assertEquals("01:15", ChatFlagUtil.formatShowTime(null, 75).toString());
        assertEquals("01:00:05", ChatFlagUtil.formatShowTime(null, 3605).toString());
    }
}
