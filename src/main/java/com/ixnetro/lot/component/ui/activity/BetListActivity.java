/*
 * Edits and places a list of bets. bets is the adapter's own backing list, so removing and
 * clearing act on what the adapter shows, and update then refreshes the rows and the totals; every
 * change goes through update. Submitting requires a login and at least one bet, fetches the
 * lottery again for its current issue, and posts one order map per bet in list order. Because
 * finish is overridden, every exit, including back and a successful submit that clears the list
 * first, returns the remaining list as RESULT_OK.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.BetInfoModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.BetNumberFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.ObservableTransformer;

/**
 * The bet list (extra "BetListActivity") of a lottery (extra "LotteryModel"): each bet with its
 * numbers, count and money, deleted one by one or all; placing them all on the issue on sale now.
 * Whatever list is left goes back to the bet screen (result extra "BetListActivity").
 */
public class BetListActivity extends BaseActivity implements BaseView {
    private ArrayList<BetInfoModel> bets;
    private BaseQuickAdapter<BetInfoModel, BaseViewHolder> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bet_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        LotteryModel lottery = getIntent().getParcelableExtra("LotteryModel");
        ArrayList<BetInfoModel> given = getIntent().getParcelableArrayListExtra("BetListActivity");
        // A missing extra starts an empty list, so bets is never null.
        bets = given == null ? new ArrayList<>() : given;
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(lottery.name);
        titleBar.setOnLeftTextClickListener(v -> finish());
        // The adapter holds bets itself rather than a copy, so notifyDataSetChanged shows removals
        // and clears.
        adapter = new BaseQuickAdapter<BetInfoModel, BaseViewHolder>(R.layout.item_bet_list, bets) {
            @Override
            protected void convert(BaseViewHolder helper, BetInfoModel item) {
                // The row gets the name, the number string, the count and the money formatted to
                // two places, e.g. 4.5 becomes 4.50.
                helper.setText(R.id.tv_bet_list_text, getString(R.string.bet_list_row, item.titleName, numbers(item),
                        item.betCount, String.format(Locale.CHINA, "%.2f", item.betMoney))).addOnClickListener(R.id.tv_bet_list_delete);
            }
        };
        // Only the delete view is registered as a child click, so a tap elsewhere in a row removes
        // nothing.
        adapter.setOnItemChildClickListener((a, view, position) -> {
            bets.remove(position);
            update();
        });
        RecyclerView list = findViewById(R.id.rcv_bet_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.btn_bet_list_clear).setOnClickListener(v -> {
            bets.clear();
            update();
        });
        findViewById(R.id.btn_bet_list_submit).setOnClickListener(v -> submit(lottery));
        // Fills in the total for the list passed in before any edit is made.
        update();
    }

    private void submit(LotteryModel lottery) {
        // Without a login, opens the login screen and keeps the list so the user can submit again
        // afterwards.
        if (!UserProvider.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity2.class));
            return;
        }
        if (bets.isEmpty()) {
            ToastUtils.show(getString(R.string.bet_not_0));
            return;
        }
        // the bets go on the issue on sale now, which may be a later one than when they were picked
        ApiClient.getInstance().getLottery(String.valueOf(lottery.lotteryId)).compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle()).subscribe(new ApiCallback<LotteryModel>(this) {
            @Override
            protected void onSuccess(long systemTime, LotteryModel now) {
                // The freshly fetched currentIssue becomes the issue of every order.
                place(now.currentIssue);
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    private void place(String issue) {
        List<Map<String, Object>> orders = new ArrayList<>();
        // Each map uses the server's field names; unitFee takes the bet's unitPrize, and numbers
        // uses the same formatting as the rows.
        for (BetInfoModel bet : bets) {
            Map<String, Object> order = new HashMap<>();
            order.put("playId", bet.playId);
            order.put("issue", issue);
            order.put("rebate", bet.rebate);
            order.put("unitFee", bet.unitPrize);
            order.put("numbers", numbers(bet));
            orders.add(order);
        }
        ApiClient.getInstance().submitBet(this, 0, orders, new ApiCallback<Object>(this) {
            @Override
            protected void onSuccess(long systemTime, Object data) {
                ToastUtils.show(getString(R.string.bet_done));
                // The list is cleared before finish so the bet screen receives an empty list.
                bets.clear();
                finish();
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    /** A bet's numbers as the order sends them (the bet screen's form). */
    private static String numbers(BetInfoModel bet) {
        // Types whose name contains 龙虎 use the dragon-tiger formatter; a null type uses the plain
        // one.
        String numbers = bet.type != null && bet.type.contains("龙虎") ? BetNumberFormatter.formatDragonTiger(bet.data)
                : BetNumberFormatter.formatNumbers(bet.data);
        // Pipes become commas only when the string has no comma, e.g. "1|2|3" becomes "1,2,3"; a
        // string that already has a comma keeps its pipes.
        return numbers.contains(",") ? numbers : numbers.replaceAll("\\|", ",");
    }

    private void update() {
        adapter.notifyDataSetChanged();
        // The total sums each bet's count and money, e.g. bets of 2 and 3 with 4.00 and 6.00 show
        // 5 and 10.00.
        int count = 0;
        double money = 0;
        for (BetInfoModel bet : bets) {
            count += bet.betCount;
            money += bet.betMoney;
        }
        ((TextView) findViewById(R.id.tv_bet_list_total)).setText(getString(R.string.bet_list_total, count, String.format(Locale.CHINA, "%.2f", money)));
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("BetListActivity", bets));
        super.finish();
    }

    @Override
    public <T> ObservableTransformer<T, T> getLifecycleProvider() {
        return bindToLifecycle();
    }
}
