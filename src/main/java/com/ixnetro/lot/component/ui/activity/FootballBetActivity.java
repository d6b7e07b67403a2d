/*
 * Shows the football matches of the lottery passed in "data" and places the user's picks as a
 * single order. The play ways of the lottery are fetched, and only the first play way of the first
 * type is listed, through a BetAdapter. The adapter's change listener keeps the bet count and
 * prize in fields and refreshes the count label. The bet button checks the login and a non-zero
 * count, then opens a BetConfirmDialog, and both of its confirm callbacks lead to submit. `play`
 * and `adapter` stay null until the fetch succeeds; until then `betCount` is 0, so a logged-in
 * user's tap stops at the zero-count toast.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.BetAdapter;
import com.ixnetro.lot.component.ui.dialog.BetConfirmDialog;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.model.PlayWayTypeModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.BetNumberFormatter;
import com.ixnetro.lot.util.DialogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.ObservableTransformer;

/**
 * Betting on a football lottery (extras "data" the lottery, "key_lottery_id"): the matches of the
 * issue on sale, each with 主胜, 平 and 客胜 at their odds; every pick is a bet, placed at once.
 */
public class FootballBetActivity extends BaseActivity implements BaseView {
    /**
     * Read from the "data" extra; its name titles the screen and its currentIssue goes into every
     * order.
     */
    private LotteryModel lottery;
    private PlayWayModel play;
    private BetAdapter adapter;
    /**
     * Both are written only by the adapter's listener; `prize` is shown in the dialog as the odds.
     */
    private int betCount;
    private double prize;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_football_bet;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        lottery = getIntent().getParcelableExtra("data");
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(lottery.name);
        titleBar.setOnLeftTextClickListener(v -> finish());
        TextView count = findViewById(R.id.tv_football_count);
        count.setText(getString(R.string.bet_confirm_count, 0));
        findViewById(R.id.btn_football_bet).setOnClickListener(v -> confirm());
        // The "key_lottery_id" extra wins; without it the id comes from the lottery itself.
        ApiClient.getInstance().getPlayWays(getIntent().getIntExtra("key_lottery_id", lottery.lotteryId)).compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle()).subscribe(new ApiCallback<List<PlayWayTypeModel>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<PlayWayTypeModel> types) {
                play = types.get(0).playWays.get(0);
                adapter = new BetAdapter(FootballBetActivity.this, play);
                // The money and hasPrizeData values the adapter reports are not used here.
                adapter.setOnBetChangedListener((betCount, money, hasPrizeData, prize) -> {
                    FootballBetActivity.this.betCount = betCount;
                    FootballBetActivity.this.prize = prize;
                    count.setText(getString(R.string.bet_confirm_count, betCount));
                });
                ((ListView) findViewById(R.id.lv_football)).setAdapter(adapter);
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    private void confirm() {
        // A guest goes to the login screen and nothing is placed; the count check comes only after
        // login.
        if (!UserProvider.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity2.class));
        } else if (betCount == 0) {
            ToastUtils.show(getString(R.string.bet_not_0));
        } else {
            // Both paths drop the dialog's odds, and the quick path also drops its share flag;
            // only the unit fee and rebate reach the order.
            BetConfirmDialog.BetConfirmCallback place = new BetConfirmDialog.BetConfirmCallback() {
                @Override
                public void onBetConfirm(float odds, long unitPrice, float rebate) {
                    submit(unitPrice, rebate);
                }

                @Override
                public void onQuickBetConfirm(boolean share, float odds, long unitFee, float rebate) {
                    submit(unitFee, rebate);
                }
            };
            // The dialog is built with the kept prize as odds, a rebate rate and unit prize of 0,
            // and sharing hidden.
            DialogManager.getInstance().show(new BetConfirmDialog.BetConfirmBuilder(this, (float) prize, 0, false)
                    .setBalance((float) UserProvider.getInstance().getBalance()).setRebateRate(0).setOdds((float) prize)
                    .setBetCount(betCount).setUnitPrize(0).setCallback(place).setShowShare(false).build());
        }
    }

    private void submit(long unitFee, float rebate) {
        // One order holds the play id, issue, rebate, unit fee and the formatted numbers of every
        // selected pick.
        Map<String, Object> order = new HashMap<>();
        order.put("playId", play.subPlayWayModel.playId);
        order.put("issue", lottery.currentIssue);
        order.put("rebate", rebate);
        order.put("unitFee", unitFee);
        order.put("numbers", BetNumberFormatter.formatNumbers(adapter.getSelectedNumbers()));
        List<Map<String, Object>> orders = new ArrayList<>();
        orders.add(order);
        ApiClient.getInstance().submitBet(this, 1, orders, new ApiCallback<Object>(this) {
            @Override
            protected void onSuccess(long systemTime, Object data) {
                ToastUtils.show(getString(R.string.bet_done));
                // On success the selection, the count field and the label are all reset, so the
                // next confirm needs new picks.
                adapter.clearSelection();
                betCount = 0;
                ((TextView) findViewById(R.id.tv_football_count)).setText(getString(R.string.bet_confirm_count, 0));
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    @Override
    public <T> ObservableTransformer<T, T> getLifecycleProvider() {
        // Gives BaseView users the same lifecycle binding that the requests here use.
        return bindToLifecycle();
    }
}
