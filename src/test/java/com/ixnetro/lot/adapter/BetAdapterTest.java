/*
 * Tests BetAdapter, OpenResultRenderer and LotteryTracker. The board helper builds a BetAdapter
 * from a PlayWayModel whose rows are pipe-separated numbers. Its change listener writes the bet
 * count and top prize into the one-element arrays last and prize. The tests read those arrays
 * after each tap. The draw renderers are checked by child counts and texts. The tracker's EventBus
 * posts reach onLottery and are kept in events.
 */
package com.ixnetro.lot.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetro.lot.event.LotteryEvent;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PlayWayLayoutModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.util.LotteryTracker;
import com.ixnetro.lot.util.OpenResultRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.App;
import testing.Await;

/** The number board: taps, counts and prizes, banker and drag, dragon-tiger rows; the draw's rendering and the tracker. */
@RunWith(RobolectricTestRunner.class)
public class BetAdapterTest {
    /**
     * The arrays have one element so the listener lambda can write to them, since a lambda cannot
     * reassign a captured local.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final int[] last = new int[1];
    private final double[] prize = new double[1];

    /**
     * The play takes its minimum selection and odds display from the arguments; every row gets
     * minSel 1 and the same odds string.
     */
    private BetAdapter board(String method, int playMinSel, boolean showOdds, String odds, String... rows) {
        PlayWayModel play = new PlayWayModel();
        play.lotteryMethodName = method;
        play.subPlayWayModel = new PlayWayModel.SubPlayWayModel();
        play.subPlayWayModel.minSel = playMinSel;
        play.subPlayWayModel.showOdds = showOdds;
        play.subPlayWayModel.realPrice = 7;
        play.layout = new ArrayList<>();
        for (String row : rows) {
            PlayWayLayoutModel layout = new PlayWayLayoutModel();
            layout.numbers = row;
            layout.minSel = 1;
            layout.odds = odds;
            play.layout.add(layout);
        }
        BetAdapter adapter = new BetAdapter(context, play);
        // Each change also asserts that money equals count times 2, so every tap checks the price
        // per bet along the way.
        adapter.setOnBetChangedListener((count, money, hasPrize, top) -> {
            last[0] = count;
            // When hasPrize is false the prize is stored as -1, so the asserts can tell "no prize"
            // apart from a zero prize.
            prize[0] = hasPrize ? top : -1;
            assertEquals(count * 2f, money, 0);
        });
        return adapter;
    }

    /**
     * Builds the row adapter's view for that index with a throwaway parent and clicks it, as a
     * user tap would.
     */
    private static void tap(BetAdapter adapter, int row, int index) {
        adapter.getRowAdapters().get(row).getView(index, null, new LinearLayout(RuntimeEnvironment.getApplication())).performClick();
    }

    @Test
    public void tapsCountBetsAndTheTopPrizeFollowsThePickedNumbersOdds() {
        // The odds line up with the numbers, so 189, 63, 31.5 and 18.9 belong to 3, 4, 5 and 6.
        // Tapping index 2 (number 5) gives a top prize of 31.5; adding index 1 (number 4) raises
        // it to 63, the higher of the two.
        BetAdapter sums = board("sum", 1, false, "189|63|31.5|18.9", "3|4|5|6");
        tap(sums, 0, 2);
        assertEquals(1, last[0]);
        assertEquals(31.5, prize[0], 0);
        tap(sums, 0, 1);
        assertEquals(2, last[0]);
        assertEquals(63, prize[0], 0);
        assertEquals(Arrays.asList("4|5"), sums.getSelectedNumbers());
        // A second tap on number 4 deselects it and the count falls back to 1.
        tap(sums, 0, 1);
        assertEquals(1, last[0]);
        sums.clearSelection();
        // A cleared board reports one empty string per row, not an empty list.
        assertEquals(Arrays.asList(""), sums.getSelectedNumbers());
        // Here two rows and minSel 2 mean one pick in row 0 gives 0 bets and a pick in each row
        // gives 1; with null odds the prize stays at the -1 marker.
        BetAdapter shown = board("fiveStarDuplex", 2, true, null, "0|1|2", "0|1|2");
        tap(shown, 0, 0);
        assertEquals(0, last[0]);
        tap(shown, 1, 2);
        assertEquals(1, last[0]);
        assertEquals(-1, prize[0], 0);
    }

    @Test
    public void aNumberIsBankerOrDragAndTheEarliestBankerGivesWay() {
        // Row 0 holds bankers and row 1 drags, with minSel 3. Banker 01 with drags 02, 03, 04
        // gives 3 bets. Making 02 a banker removes it from the drags, leaving 2 bets. A third
        // banker, 03, pushes out the earliest banker, 01. Tapping 02 as a drag moves it back out
        // of the bankers, leaving 1 bet.
        BetAdapter drag = board("selected3in3Drag", 3, true, null, "01|02|03|04|05", "01|02|03|04|05");
        tap(drag, 0, 0);
        tap(drag, 1, 1);
        tap(drag, 1, 2);
        tap(drag, 1, 3);
        assertEquals(3, last[0]);
        tap(drag, 0, 1);
        assertEquals(Arrays.asList("01|02", "03|04"), drag.getSelectedNumbers());
        assertEquals(2, last[0]);
        tap(drag, 0, 2);
        assertEquals(Arrays.asList("02|03", "04"), drag.getSelectedNumbers());
        tap(drag, 1, 1);
        assertEquals(Arrays.asList("03", "02|04"), drag.getSelectedNumbers());
        assertEquals(1, last[0]);
    }

    @Test
    public void dragonTigerHasARowPerPairAndTakesSelectionsMadeElsewhere() {
        // One layout string with three comma-separated groups becomes three rows.
        BetAdapter pairs = board("dragonTiger", 0, true, null, "龙|虎|和,龙|虎|和,龙|虎|和");
        assertEquals(3, pairs.getCount());
        Map<Integer, Boolean> tiger = new HashMap<>();
        tiger.put(1, true);
        List<Map<Integer, Boolean>> selections = Arrays.asList(new HashMap<>(), tiger, new HashMap<>());
        // Each map gives a row's selected indexes; index 1 in row 1 selects 虎 there.
        pairs.setRowSelections(selections);
        assertEquals(Arrays.asList("", "虎", ""), pairs.getSelectedNumbers());
        // Picking 龙 in row 0 adds a second bet, one for each row with a pick.
        tap(pairs, 0, 0);
        assertEquals(2, last[0]);
    }

    @Test
    public void drawsRenderInTheirFamilysStyle() {
        LinearLayout row = new LinearLayout(context);
        // Seven numbers render as eight children, because a "+" at index 6 comes before the last
        // number.
        OpenResultRenderer.getInstance().renderSixMark(context, row, "01,02,03,04,05,06,49");
        assertEquals(8, row.getChildCount());
        assertEquals("+", ((TextView) row.getChildAt(6)).getText().toString());
        LotteryModel eggs = new LotteryModel();
        eggs.lastLuckyNumbers = "3,5,9";
        OpenResultRenderer.getInstance().renderPcEggs(context, row, eggs);
        // The last child shows the sum of the drawn numbers: 3 + 5 + 9 = 17.
        assertEquals("17", ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        OpenResultRenderer.getInstance().renderQuickThree(context, row, eggs);
        assertEquals("和值 17 大", ((TextView) row.getChildAt(3)).getText().toString());
        OpenResultRenderer.getInstance().renderPending(context, row, "开奖中");
        // The same row is reused for each render, and after the pending render it holds a single
        // child.
        assertEquals(1, row.getChildCount());
    }

    /**
     * Filled by onLottery on the EventBus thread and read by the tracker test while it polls.
     */
    private final List<LotteryModel> events = new ArrayList<>();

    @Subscribe
    public void onLottery(LotteryEvent<LotteryModel> event) {
        events.add(JsonCopy.of(event.data));
    }

    @Test
    public void trackerPostsTheLotteryEverySecondCountingDown() throws Exception {
        // This class has no @Before, so the only test that needs the app set up calls App.config
        // itself.
        App.config();
        // Registering lets onLottery receive the tracker's posts; the unregister in finally keeps
        // a failed assert from leaving this instance on the default bus.
        EventBus.getDefault().register(this);
        try {
            LotteryTracker.getInstance().trackLottery("6");
            Await.until(() -> !events.isEmpty());
            assertEquals("福彩3D", events.get(0).name);
            assertTrue(events.get(0).lastLuckyNumbers.contains(","));
            // One simulated second on the main looper must bring a post whose showTime is one less
            // than the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(events.get(0).showTime - 1, events.get(events.size() - 1).showTime);
            LotteryTracker.getInstance().stop();
            int posted = events.size();
            // After stop, two more simulated seconds must not add any events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(events.size() > posted);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** The tracker posts one model that it counts down: each event is kept as it was. */
    private static final class JsonCopy {
        static LotteryModel of(LotteryModel model) {
            return com.ixnetro.base.utils.JsonUtils.fromJson(com.ixnetro.base.utils.JsonUtils.toJson(model), LotteryModel.class);
        }
    }
}
