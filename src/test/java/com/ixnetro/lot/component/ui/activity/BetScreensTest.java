/*
 * Robolectric tests that drive the bet list, order records, football betting and draw-result
 * screens against the API that ApiClient reaches. Each test logs in through App and starts screens
 * with the intent extras they read. It waits with Await for asynchronous loads and toasts, then
 * checks the server's side through ApiClient. Bets are built with the bet helper. Lists are forced
 * into a fixed 480x800 layout by the list helper so that getChildAt returns real rows.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.BetInfoModel;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.okhttp.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.App;
import testing.Await;

/** The bet list, the records and an order's detail, football betting, and the draw screens. */
@RunWith(RobolectricTestRunner.class)
public class BetScreensTest {

    @Before
    public void config() throws Exception {
        // Runs before every test so each one starts from the configuration App sets up.
        App.config();
    }

    /**
     * Blocks on the first emission of the lottery request and returns its data, so a test has a
     * complete LotteryModel before it opens any screen.
     */
    private static LotteryModel lottery(String id) {
        return ApiClient.getInstance().getLottery(id).blockingFirst().data;
    }

    /**
     * Money is in units of one hundredth, so count 2 at unitPrize 200 gives 2 * 200 / 100.0 =
     * 4.00. The title doubles as the type, and each string in rows becomes one element of the
     * bet's data list, with empty strings kept as empty positions.
     */
    private static BetInfoModel bet(int playId, String title, int count, long unitPrize, String... rows) {
        BetInfoModel bet = new BetInfoModel();
        bet.setPlayId(playId);
        bet.setTitleName(title);
        bet.setType(title);
        bet.setBetCount(count);
        bet.setUnitPrize(unitPrize);
        bet.setBetMoney(count * unitPrize / 100.0);
        bet.setData(Arrays.asList(rows));
        return bet;
    }

    /**
     * Passes the lottery under "LotteryModel" and the bets as a parcelable list under
     * "BetListActivity", the keys the bet list screen reads; an empty bets array gives an empty
     * list.
     */
    private static BetListActivity betList(LotteryModel lottery, BetInfoModel... bets) {
        return App.start(BetListActivity.class, new Intent(RuntimeEnvironment.getApplication(), BetListActivity.class)
                .putExtra("LotteryModel", lottery).putParcelableArrayListExtra("BetListActivity", new ArrayList<>(Arrays.asList(bets)))).get();
    }

    /**
     * Reads the text of the TextView with the given id under view; it throws a ClassCastException
     * if that id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter has rows, then measures and lays out at exactly 480x800, because a
     * RecyclerView creates no child views before a layout pass.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rcv_multi_list);
        Await.until(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void betListPlacesItsBetsWhichTheRecordsShowAndFollow() {
        App.login("bettor01", "bet123");
        LotteryModel ssc = lottery("1");
        // The three bets are 2 + 2 + 1 = 5 bets costing 4.00 + 4.00 + 2.00 = 10.00, which the
        // total line must show.
        BetListActivity bets = betList(ssc, bet(102, "定位胆", 2, 200, "1", "", "", "", "2"), bet(104, "龙虎", 2, 200, "龙", "虎"),
                bet(101, "五星", 1, 200, "1", "2", "3", "4", "5"));
        assertEquals("共5注 10.00元", text(bets.getWindow().getDecorView(), R.id.tv_bet_list_total));
        RecyclerView rows = bets.findViewById(R.id.rcv_bet_list);
        // Same forced layout as the list helper, done by hand because this list is filled from the
        // intent and needs no wait.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Deletes the third row, the single five-star bet, so the total drops to 4 bets and 10.00
        // - 2.00 = 8.00.
        rows.getChildAt(2).findViewById(R.id.tv_bet_list_delete).performClick();
        assertEquals("共4注 8.00元", text(bets.getWindow().getDecorView(), R.id.tv_bet_list_total));
        App.tap(bets.findViewById(R.id.btn_bet_list_submit));
        Await.until(bets::isFinishing);
        // After a successful submit the screen finishes and hands back an empty bet list.
        assertEquals(0, shadowOf(bets).getResultIntent().getParcelableArrayListExtra("BetListActivity").size());

        OrderRecordsActivity records = App.start(OrderRecordsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderRecordsActivity.class).putExtra("LotteryModelData", ssc)).get();
        RecyclerView orders = list(records);
        // The test expects the dragon-tiger order first, with each pick shown with its position
        // index.
        assertTrue(text(orders.getChildAt(0), R.id.tv_row_text).contains("0:龙,1:虎"));
        // The empty positions of the positional bet stay as empty fields between the commas,
        // followed by its count and amount on the next line.
        assertTrue(text(orders.getChildAt(1), R.id.tv_row_text).contains("1,,,,2\n2注 4.00元"));
        orders.getChildAt(1).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        // The detail dialog fills in after a request, so the test waits for the play name instead
        // of reading it at once.
        Await.until(() -> text(detail.getWindow().getDecorView(), R.id.tv_order_detail).contains("定位胆"));
        App.tap(detail.findViewById(R.id.btn_order_follow));
        Await.until(() -> "跟单成功".equals(Await.toast()));
        List<RecordDetailModel> mine = ApiClient.getInstance().getOrders(1).blockingFirst().data;
        // Following the order places a new one with the same numbers, which the test expects at
        // the head of lottery 1's orders.
        assertEquals("1,,,,2", mine.get(0).numbers);
    }

    @Test
    public void betListRefusesALoggedOutUserAnEmptyListAndAShortBalance() {
        // With no user stored, submitting must send the user to the login screen before any list
        // check happens.
        UserProvider.getInstance().clearUser();
        LotteryModel ssc = lottery("1");
        BetListActivity empty = betList(ssc);
        App.tap(empty.findViewById(R.id.btn_bet_list_submit));
        assertEquals(LoginActivity2.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        App.login("agent01", "agent123");
        App.tap(empty.findViewById(R.id.btn_bet_list_submit));
        // Once logged in, the empty list is refused with a toast and no request.
        assertEquals("请至少选择一注", Await.toast());
        // One bet at unitPrize 1000000 costs 1000000 / 100.0 = 10000.00, more than the test
        // expects the account's balance to hold.
        BetListActivity dear = betList(ssc, bet(101, "五星", 1, 1000000, "1", "2", "3", "4", "5"));
        App.tap(dear.findViewById(R.id.btn_bet_list_submit));
        Await.until(() -> "余额不足，请先充值".equals(Await.toast()));
    }

    @Test
    public void footballBetPlacesEachPickedResult() {
        App.login("bettor02", "bet123");
        LotteryModel football = lottery("8");
        FootballBetActivity bet = App.start(FootballBetActivity.class, new Intent(RuntimeEnvironment.getApplication(), FootballBetActivity.class)
                .putExtra("data", football).putExtra("key_lottery_id", football.lotteryId)).get();
        ListView matches = bet.findViewById(R.id.lv_football);
        // The match list adapter is set only after the matches load.
        Await.until(() -> matches.getAdapter() != null);
        App.tap(bet.findViewById(R.id.btn_football_bet));
        // Betting before any pick is refused with the same toast as an empty bet list.
        assertEquals("请至少选择一注", Await.toast());
        // Child 1 of each match row is taken to be the grid of results; clicking one of its cells
        // picks that result. The cells are built fresh through getView, so the clicks reach the
        // adapter's listeners rather than on-screen views.
        GridView first = (GridView) ((android.view.ViewGroup) matches.getAdapter().getView(0, null, matches)).getChildAt(1);
        first.getAdapter().getView(0, null, first).performClick();
        GridView second = (GridView) ((android.view.ViewGroup) matches.getAdapter().getView(1, null, matches)).getChildAt(1);
        second.getAdapter().getView(1, null, second).performClick();
        // Two picked results count as 2 bets, and the confirm dialog shows their total of 4.00.
        assertEquals("共2注", text(bet.getWindow().getDecorView(), R.id.tv_football_count));
        App.tap(bet.findViewById(R.id.btn_football_bet));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("合计 4.00 元", text(confirm.getWindow().getDecorView(), R.id.tv_confirm_total));
        App.tap(confirm.findViewById(R.id.btn_confirm_quick));
        Await.until(() -> "投注成功".equals(Await.toast()));
        RecordDetailModel placed = ApiClient.getInstance().getOrders(8).blockingFirst().data.get(0);
        // The placed order lists the picked results in match order, one per bet.
        assertEquals("主胜,平", placed.numbers);
        assertEquals(2, placed.betCount);
    }

    @Test
    public void drawScreensShowALotterysDrawsMatchResultsAndLongDragons() {
        LotteryLuckyNumModel sixMark = new LotteryLuckyNumModel();
        sixMark.name = "香港六合彩";
        sixMark.lotteryId = 7;
        Activity draws = App.start(SingleLotLuckyActivity.class, new Intent(RuntimeEnvironment.getApplication(), SingleLotLuckyActivity.class)
                .putExtra("LOT_DATA", sixMark)).get();
        // The second line of the newest draw row holds the drawn numbers; lottery 7 is expected to
        // draw seven.
        assertEquals(7, text(list(draws).getChildAt(0), R.id.tv_row_text).split("\n")[1].split(",").length);
        Activity results = App.start(FootballLotteryActivity.class, new Intent(RuntimeEnvironment.getApplication(), FootballLotteryActivity.class)
                .putExtra("key_lottery_id", 8)).get();
        // A match result row's second line must look like "home d:d away".
        assertTrue(text(list(results).getChildAt(0), R.id.tv_row_text).split("\n")[1].matches(".+ \\d:\\d .+"));
        Activity dragons = App.start(LongDragonActivity.class, new Intent(RuntimeEnvironment.getApplication(), LongDragonActivity.class)
                .putExtra("FLAG_TAG", "")).get();
        String longest = text(list(dragons).getChildAt(0), R.id.tv_row_text);
        // The first row is the longest streak: a position, a big/small/odd/even side and how many
        // draws it has run.
        assertTrue(longest, longest.matches(".+ 第\\d+球 [大小单双] 连开\\d+期"));
    }
}
