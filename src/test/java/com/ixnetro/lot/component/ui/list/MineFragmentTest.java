/*
 * Robolectric tests of the Mine tab (page 2 of MainActivity): the user header, the square grid,
 * and navigation to settings, recharge and withdraw. They also cover withdraw validation against
 * the balance, an account that may not move money, a logged-out user returning, and squares served
 * from the cache. Which data arrives depends on the account each test logs in with through
 * App.login before the activity starts. The mine helper does the common start-and-switch-to-tab-2
 * step. Intents are caught with shadowOf, and some are then started for real to check the next
 * screen.
 */
package com.ixnetro.lot.component.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixnetro.base.model.BaseUrlModel;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.MainActivity;
import com.ixnetro.lot.component.ui.activity.RechargeIndexActivity2;
import com.ixnetro.lot.component.ui.activity.SettingActivity;
import com.ixnetro.lot.component.ui.activity.WithdrawActivity;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.model.SquareItemModel;
import com.ixnetro.lot.okhttp.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.App;
import testing.Await;

/** The Mine tab, page 2 of the lottery home. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Before
    public void config() throws Exception {
        App.config();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts MainActivity and selects tab 2; callers log in before calling it when they need user
     * data.
     */
    private static MainActivity mine() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        activity.selectTab(2);
        return activity;
    }

    @Test
    public void headerSquaresAndLatestWithdrawOfTheUser() {
        App.login("demo", "demo123");
        MainActivity activity = mine();
        RecyclerView squares = activity.findViewById(R.id.rcv_carousel);
        // Squares, balance and latest withdraw load separately, so all three are awaited in one
        // condition; the two spaces after the currency sign are part of the shown text.
        Await.until(() -> ((BaseQuickAdapter<?, ?>) squares.getAdapter()).getData().size() == 4
                && "¥  1234.56".equals(text(activity, R.id.tv_header_balance)) && "¥  100.50".equals(text(activity, R.id.tv_latest_withdraw)));
        assertEquals("demo", text(activity, R.id.tv_header_nick));
        assertEquals("会员", text(activity, R.id.tv_header_agent));
        assertEquals("V3", text(activity, R.id.tv_level_now));
        assertEquals("V4", text(activity, R.id.tv_level_next));
        assertEquals(45, ((ProgressBar) activity.findViewById(R.id.hpb_level)).getProgress());

        activity.findViewById(R.id.imv_header_set).performClick();
        // getNextStartedActivity consumes the settings intent, so the following call returns the
        // recharge intent.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_header_recharge).performClick();
        Intent recharge = shadowOf(activity).getNextStartedActivity();
        assertEquals(RechargeIndexActivity2.class.getName(), recharge.getComponent().getClassName());
        // The recharge screen is started from the captured intent so it receives the same extras
        // the click produced.
        RechargeIndexActivity2 payWays = App.start(RechargeIndexActivity2.class, recharge).get();
        RecyclerView ways = payWays.findViewById(R.id.rcv_pay_ways);
        // Exactly one pay way is expected, shown as the row's own text.
        Await.until(() -> ways.getChildCount() == 1);
        assertEquals("银行转账", ((TextView) ways.getChildAt(0)).getText().toString());
    }

    @Test
    public void withdrawIsHeldToTheBalance() {
        App.login("agent01", "agent123");
        MainActivity activity = mine();
        activity.findViewById(R.id.ll_header_withdraw).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An amount of 100 is over this account's available balance, so submitting shows the
        // validation toast and keeps the screen open; 10 then fits.
        WithdrawActivity withdraw = App.start(WithdrawActivity.class, intent).get();
        ((EditText) withdraw.findViewById(R.id.et_withdraw_amount)).setText("100");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_bank)).setText("工商银行");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_account)).setText("6222001234567890");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_payee)).setText("王强");
        App.tap(withdraw.findViewById(R.id.btn_withdraw_submit));
        assertEquals("提现金额不能超过可用余额", Await.toast());
        ((EditText) withdraw.findViewById(R.id.et_withdraw_amount)).setText("10");
        App.tap(withdraw.findViewById(R.id.btn_withdraw_submit));
        // The screen finishing is the sign that the submit went through.
        Await.until(withdraw::isFinishing);
        // Reads the records straight from ApiClient, blocking for the first emission; index 0 is
        // the new request, with status 0 and amount 10 (delta 0).
        RecordWithdrawModel latest = ApiClient.getInstance().getWithdrawRecords().blockingFirst().data.get(0);
        assertEquals(0, latest.status);
        assertEquals(10, latest.amount, 0);
    }

    @Test
    public void abnormalAccountMayNotRechargeOrWithdraw() {
        // For this account, both header buttons show a toast from string resources instead of
        // opening a screen.
        App.login("frozen01", "frozen123");
        MainActivity activity = mine();
        activity.findViewById(R.id.ll_header_recharge).performClick();
        assertEquals(activity.getString(R.string.unnormal_recharge), Await.toast());
        activity.findViewById(R.id.ll_header_withdraw).performClick();
        assertEquals(activity.getString(R.string.unnormal_withdraw), Await.toast());
    }

    @Test
    public void loggedOutUserComingBackIsSentToTheFirstTab() {
        // No login here, so the pause and resume send the activity back to the buy-hall tab.
        ActivityController<MainActivity> controller = App.start(MainActivity.class, null);
        controller.get().selectTab(2);
        controller.pause().resume();
        assertTrue(((RadioButton) controller.get().findViewById(R.id.tab_buy_hall)).isChecked());
    }

    /** Squares that came are kept; when the server fails they come from there, in grid order. */
    @Test
    public void squaresComeFromTheCacheWhenTheServerFails() throws Exception {
        App.login("demo", "demo123");
        ActivityController<MainActivity> controller = App.start(MainActivity.class, null);
        controller.get().selectTab(2);
        RecyclerView squares = controller.get().findViewById(R.id.rcv_carousel);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) squares.getAdapter();
        Await.until(() -> adapter.getData().size() == 4 && "投注记录".equals(((SquareItemModel) adapter.getData().get(0)).name));
        // Both base URLs now point to an address the following requests fail on, and the pause and
        // resume trigger a new fetch of the squares.
        ConfigManager.getInstance().saveBaseUrl(JsonUtils.fromJson("{\"passportUrl\":\"https://api.example:9/\",\"publishUrl\":\"https://api.example:9/\"}", BaseUrlModel.class));
        controller.pause().resume();
        // A different first square shows the list now comes from the cache in grid order, while
        // the count stays at 4.
        Await.until(() -> "资金明细".equals(((SquareItemModel) adapter.getData().get(0)).name));
        assertEquals(4, adapter.getData().size());
    }
}
