/*
 * Tests BetActivity against StubServer: drawing, picking, bet checks, the bet list and the menus,
 * including opening it from a chat room. The open helper starts the activity and waits until the
 * play name leaves its "玩法" placeholder, then keeps the decor view in screen for text and pick.
 * The started helper drains the started intents and returns the last one's simple class name. The
 * confirm helper taps next and fills the confirm dialog's unit. After every test, resetSettings
 * puts the stub setting back, because the third test changes it.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.BetAdapter;
import com.ixnetro.lot.component.ui.dialog.LotteryHistoryDialog;
import com.ixnetro.lot.component.ui.list.ChatRoomFragment;
import com.ixnetro.lot.component.ui.list.ChatRoomFragmentTest;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.ChatFlagUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;
import testing.App;
import testing.Await;
import testing.RoomEvents;

/** The bet screen (BetFragment on BetActivity, opened from a room's bet button): the draw, picks, checks, bet list, menu. */
@RunWith(RobolectricTestRunner.class)
public class BetActivityTest {
    /**
     * Records room events, which the room test uses through enter and last.
     */
    @Rule
    public final RoomEvents events = new RoomEvents();
    /**
     * Set by open; text, pick and confirm all read it, so open must be called first.
     */
    private View screen;

    @After
    public void resetSettings() throws Exception {
        // The room test sets this to "2.0.0" before App.config, and it goes back to "1.0.0" so the
        // next test starts with the first setting.
        StubServer.set("baidu", "1.0.0");
    }

    private BetActivity open(Intent intent) {
        BetActivity activity = App.start(BetActivity.class, intent).get();
        screen = activity.getWindow().getDecorView();
        // The play name changes from its "玩法" placeholder only once the lottery's plays have
        // loaded, so helpers called after open find a filled board.
        Await.until(() -> !text(R.id.tv_bet_play).equals("玩法"));
        return activity;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the first `per` numbers of each of the five rows. */
    private void pick(int per) {
        // Assumes the board has five rows. With per at 1 that makes 1 bet (1^5); with per at 4 it
        // makes 4^5 = 1024, the count the over-1000 check needs.
        BetAdapter board = (BetAdapter) ((ListView) screen.findViewById(R.id.lv_layout)).getAdapter();
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i < per; i++) {
                board.getRowAdapters().get(row).getView(i, null, new LinearLayout(screen.getContext())).performClick();
            }
        }
    }

    private static String started(Activity activity) {
        Intent last = null;
        // Consumes every started intent in order so only the last one is kept; returns null if
        // nothing was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        // The regex strips everything up to the last dot, leaving only the simple class name, for
        // example "BetListActivity".
        return last == null ? null : last.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private Dialog confirm(String unit) {
        // The latest dialog is taken to be the confirm dialog, so the picks made before must pass
        // the screen's checks.
        App.tap(screen.findViewById(R.id.tv_next));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_confirm_unit)).setText(unit);
        return dialog;
    }

    /**
     * The draw state, odds and balance; picks by hand, by button and by shaking (a tip when shake
     * picking is off), cleared; the bet checks (no bet, over 1000, balance short, logged out); a bet
     * added to the list and the list's answer; the floating menu's five entries, long dragon and
     * draw history.
     */
    @Test
    public void drawPicksChecksBetListAndMenu() throws Exception {
        // A new account starts with a balance of 0.00, which makes the quick bet below fail with
        // "balance short".
        App.register("pass123");
        PrefUtils.putBoolean("key_show_long_dragon", true);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is added so the screen has a sensor to listen to for shake picking.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Lottery "1" is fetched from the stub and handed to the screen as its "data" extra.
        LotteryModel ssc = ApiClient.getInstance().getLottery("1").blockingFirst().data;
        BetActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), BetActivity.class).putExtra("data", ssc));
        assertEquals("98000.000", text(R.id.tv_limit));
        Await.until(() -> text(R.id.tv_last_issue).startsWith("第") && text(R.id.tv_buy_issue).startsWith("距第"));
        assertTrue(text(R.id.tv_countdown).matches("\\d\\d:\\d\\d"));
        LinearLayout draw = screen.findViewById(R.id.ll_open_result);
        // The draw shows either five numbers or the single pending text, depending on when the
        // stub's draw is read.
        assertTrue(draw.getChildCount() == 5 || ((TextView) draw.getChildAt(0)).getText().toString().equals("开奖中"));
        assertEquals("0.00", text(R.id.tv_acct_balance));
        App.tap(screen.findViewById(R.id.tv_next));
        // Tapping next with nothing picked is refused with bet_not_0 before any dialog opens.
        assertEquals(activity.getString(R.string.bet_not_0), Await.toast());

        pick(1);
        assertEquals("1", text(R.id.tv_bet_num));
        assertEquals("2.00", text(R.id.tv_bet_money));
        App.tap(screen.findViewById(R.id.tv_bet_clear));
        assertEquals("0", text(R.id.tv_bet_num));
        App.tap(screen.findViewById(R.id.tv_shake_sel));
        assertEquals("1", text(R.id.tv_bet_num));
        App.tap(screen.findViewById(R.id.tv_bet_clear));
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A sensor event is sent while shake picking is allowed; the count shows one random pick
        // was made.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {20, 0, 9}).build());
        assertEquals("1", text(R.id.tv_bet_num));
        App.tap(screen.findViewById(R.id.tv_bet_clear));
        // With key_allow_shake_sel off, the shake button picks nothing and shows the tip dialog
        // instead.
        PrefUtils.putBoolean("key_allow_shake_sel", false);
        App.tap(screen.findViewById(R.id.tv_shake_sel));
        assertEquals("0", text(R.id.tv_bet_num));
        assertEquals("已关闭摇一摇选号功能，请前往设置-通用设置里开启。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        pick(4);
        assertEquals("1024", text(R.id.tv_bet_num));
        App.tap(screen.findViewById(R.id.tv_next));
        // 1024 bets goes over the 1000 limit, so next is refused.
        assertEquals("一次性投注禁止超过1000注，请减少注数！", Await.toast());
        App.tap(screen.findViewById(R.id.tv_bet_clear));
        pick(1);
        Dialog dialog = confirm("2");
        App.tap(dialog.findViewById(R.id.btn_confirm_quick));
        // One bet at unit 2 against a balance of 0.00 is refused as balance short.
        assertEquals("余额不足，请先充值", Await.toast());
        // Adding to the list opens BetListActivity; started drains that intent so later calls see
        // only newer ones.
        App.tap(dialog.findViewById(R.id.btn_confirm_add));
        assertEquals("BetListActivity", started(activity));
        assertEquals("1", text(R.id.tv_remind_dot));
        App.tap(screen.findViewById(R.id.rl_buy_list));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, list.getParcelableArrayListExtra("BetListActivity").size());
        // Returning an empty list as the result hides the bet-list bar.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("BetListActivity", new ArrayList<>()));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_buy_list).getVisibility());

        // The floating layout's first child holds the menu's five entries, read by index 0 to 4.
        ViewGroup menu = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.floating_drag_layout)).getChildAt(0);
        menu.getChildAt(1).performClick();
        assertEquals("SingleLotLuckyActivity", started(activity));
        menu.getChildAt(2).performClick();
        assertEquals("RechargeIndexActivity2", started(activity));
        menu.getChildAt(3).performClick();
        assertEquals("OrderRecordsActivity", started(activity));
        menu.getChildAt(4).performClick();
        // Entry 4 shows a dialog fragment rather than an activity, so the test waits for its tag.
        Await.until(() -> activity.getSupportFragmentManager().findFragmentByTag("PlayWayInfoDialog") != null);
        menu.getChildAt(0).performClick();
        // Entry 0 opens its screen asynchronously, so the test polls started until it does.
        Await.until(() -> "MessageThirdActivity".equals(started(activity)));
        screen.findViewById(R.id.iv_long_dragon).performClick();
        assertEquals("LongDragonActivity", started(activity));
        screen.findViewById(R.id.ll_latest_lot).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LotteryHistoryDialog);
        // With the user cleared, next sends the user to LoginActivity2 instead of checking the
        // bet.
        UserProvider.getInstance().clearUser();
        App.tap(screen.findViewById(R.id.tv_next));
        assertEquals("LoginActivity2", started(activity));
    }

    /**
     * Each play of a lottery shows its odds (a group sum's in full and half; numbers' own odds
     * behind the help); its random pick goes on the bet list, and the list is placed with the
     * counts the screen showed.
     */
    @Test
    public void eachPlaysRandomPickIsPlacedAsCounted() throws Exception {
        App.login("bettor01", "bet123");
        // Odds for sums 3 to 18 in order, so a sum n is read from index n - 3.
        String[] sums = "189|63|31.5|18.9|12.6|9|7.56|7|7|7.56|9|12.6|18.9|31.5|63|189".split("\\|");
        // Each lottery id in turn goes through every play, is placed, and has its orders compared.
        for (int id : new int[] {1, 7, 4}) {
            BetActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), BetActivity.class)
                    .putExtra("data", ApiClient.getInstance().getLottery(String.valueOf(id)).blockingFirst().data));
            List<Integer> counts = new ArrayList<>();
            // The play picker is reopened on every pass; once play equals the list's count the
            // last play is done and the loop ends.
            for (int play = 0; ; play++) {
                screen.findViewById(R.id.tv_bet_play).performClick();
                ListView plays = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                if (play == plays.getCount()) break;
                plays.performItemClick(null, play, play);
                if (text(R.id.tv_bet_play).equals("前三组选和值")) assertEquals("346.000/173.000", text(R.id.tv_limit));
                App.tap(screen.findViewById(R.id.tv_shake_sel));
                // The bet count for each play is recorded in play order to compare with the placed
                // orders.
                counts.add(Integer.parseInt(text(R.id.tv_bet_num)));
                Dialog dialog = confirm("2");
                if (id == 4) {
                    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_odds_help).getVisibility());
                    assertEquals("和值", text(R.id.tv_odds_sketch));
                    String sum = ((BetAdapter) ((ListView) screen.findViewById(R.id.lv_layout)).getAdapter()).getSelectedNumbers().get(0);
                    // For example, a sum of 5 reads sums[2] = "31.5", which at scale 3 is expected
                    // as "赔率 31.500".
                    assertEquals("赔率 " + new BigDecimal(sums[Integer.parseInt(sum) - 3]).setScale(3),
                            ((TextView) dialog.findViewById(R.id.tv_confirm_odds)).getText().toString());
                }
                App.tap(dialog.findViewById(R.id.btn_confirm_add));
            }
            BetListActivity list = App.start(BetListActivity.class, shadowOf(activity).getNextStartedActivity()).get();
            App.tap(list.findViewById(R.id.btn_bet_list_submit));
            Await.until(list::isFinishing);
            List<Integer> placed = new ArrayList<>();
            // Inserting at index 0 reverses the first counts.size() orders, so the list matches
            // counts only if the stub lists the newest order first.
            for (RecordDetailModel order : ApiClient.getInstance().getOrders(id).blockingFirst().data.subList(0, counts.size())) placed.add(0, order.betCount);
            assertEquals(counts, placed);
        }
    }

    /**
     * A room's bet button opens the bet screen on the room's lottery; a quick bet shared to the
     * room is placed, shows in the room and closes the screen, handing back the room and lottery.
     * In the lottery app the room's menu opens recharge, the lottery's draws and the records, its
     * long-dragon button the room's runs; a football room bets and shows draws on football's screens.
     */
    @Test
    public void quickBetFromARoomIsSharedThereAndTheRoomsMenusOpenTheirScreens() throws Exception {
        // The stub setting must change before App.config so the app is configured with "2.0.0".
        StubServer.set("baidu", "2.0.0");
        App.config();
        App.login("bettor02", "bet123");
        PrefUtils.putBoolean("key_show_long_dragon", true);
        events.enter("r1002");
        // The room's lottery is resolved from ChatFlagUtil.lotteries, so the list is filled before
        // the room opens.
        ChatFlagUtil.lotteries = ApiClient.getInstance().getLotteries().blockingFirst().data;
        ChatRoomFragment chat = ChatRoomFragmentTest.room(ChatRoomFragmentTest.roomIntent(
                "{\"roomId\":\"r1002\",\"name\":\"重庆时时彩交流群\",\"type\":3,\"flag\":\"FrequentLottery\",\"enableChat\":true}"));
        chat.getView().findViewById(R.id.iv_tobet).performClick();
        Intent bet = shadowOf(chat.getActivity()).getNextStartedActivity();
        BetActivity activity = open(bet);
        pick(1);
        Dialog dialog = confirm("2");
        // Checking share makes the quick bet also post the order to the room.
        dialog.findViewById(R.id.cb_confirm_share).performClick();
        App.tap(dialog.findViewById(R.id.btn_confirm_quick));
        Await.until(activity::isFinishing);
        assertEquals("快捷投注成功", Await.toast());
        Intent result = shadowOf(activity).getResultIntent();
        // The result hands back room r1002 and lottery id 1 for the room to use.
        assertEquals("r1002", ((ServerInitMessage) result.getSerializableExtra("ServerInitMessage")).getRoomId());
        assertEquals(1, ((LotteryModel) result.getParcelableExtra("data")).lotteryId);
        // The share shows in the room asynchronously: the test waits for the sender's name and for
        // a shareOrder event that contains u3002.
        Await.until(() -> ChatRoomFragmentTest.shows(chat, "彩友乙") && String.valueOf(events.last("shareOrder").data).contains("u3002"));
        // Delivering the result back to the room's activity imitates returning from the bet
        // screen.
        shadowOf(chat.getActivity()).receiveResult(bet, Activity.RESULT_OK, result);
        ViewGroup circle = chat.getView().findViewById(R.id.circle_menu_layout);
        circle.getChildAt(0).performClick();
        assertEquals("RechargeIndexActivity2", started(chat.getActivity()));
        circle.getChildAt(1).performClick();
        assertEquals("SingleLotLuckyActivity", started(chat.getActivity()));
        circle.getChildAt(2).performClick();
        assertEquals("OrderRecordsActivity", started(chat.getActivity()));
        App.tap(chat.getView().findViewById(R.id.nav_chl));
        // The channel button passes the room's flag on as FLAG_TAG.
        assertEquals("FrequentLottery", shadowOf(chat.getActivity()).getNextStartedActivity().getStringExtra("FLAG_TAG"));

        // The same room id with flag Football sends betting and draws to the football screens.
        ChatRoomFragment football = ChatRoomFragmentTest.room(ChatRoomFragmentTest.roomIntent(
                "{\"roomId\":\"r1002\",\"name\":\"竞彩足球\",\"type\":3,\"flag\":\"Football\",\"enableChat\":true}"));
        football.getView().findViewById(R.id.iv_tobet).performClick();
        assertEquals("FootballBetActivity", started(football.getActivity()));
        ((ViewGroup) football.getView().findViewById(R.id.circle_menu_layout)).getChildAt(1).performClick();
        assertEquals("FootballLotteryActivity", started(football.getActivity()));
    }
}
