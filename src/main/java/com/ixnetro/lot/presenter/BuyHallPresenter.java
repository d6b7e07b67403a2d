/*
 * Holds the buy hall's lottery list and counts it down. start loads once and then ticks every
 * second on the main thread until stop. Each tick lowers every positive showTime and reloads when
 * a countdown hits zero or a lottery's last numbers hold no comma. load keeps one request in
 * flight. On success it first announces lotteries whose numbers changed, then replaces the list.
 * Call attach before start, because tick and the load callbacks use view.
 */
package com.ixnetro.lot.presenter;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.component.ui.list.BuyHallFragment;
import com.ixnetro.lot.component.ui.list.LotteryListFragment;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.ChatFlagUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Feeds the buy hall: the lotteries from the server (kept in ChatFlagUtil.lotteries too), then
 * every second their countdowns one second less; the server is asked again when an issue closes
 * or a draw is pending. A lottery whose draw came goes to every list (updateFragments).
 */
public class BuyHallPresenter {
    private BuyHallFragment view;
    private List<LotteryModel> lotteries = new ArrayList<>();
    private Disposable ticker;
    private boolean loading;

    public void attach(BuyHallFragment view) {
        this.view = view;
    }

    public void start() {
        // A second start while ticking neither reloads nor adds a timer.
        if (ticker != null) return;
        load();
        ticker = Observable.interval(1, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(second -> tick());
    }

    public void stop() {
        if (ticker != null) ticker.dispose();
        ticker = null;
    }

    private void tick() {
        boolean due = false;
        for (LotteryModel lottery : lotteries) {
            if (lottery.showTime > 0) lottery.showTime--;
            // For example, showTime 1 drops to 0 and marks the list due, and lastLuckyNumbers with
            // no comma, such as an empty string, marks it due at any showTime.
            due |= lottery.showTime <= 0 || !lottery.lastLuckyNumbers.contains(",");
        }
        // While due, a reload is asked for every second, and the loading flag drops the calls that
        // overlap a pending request.
        if (due) load();
        view.setLotteryList(lotteries);
    }

    private void load() {
        if (loading) return;
        loading = true;
        ApiClient.getInstance().getLotteries().compose(ApiSchedulers.applySchedulers()).subscribe(new ApiCallback<List<LotteryModel>>() {
            @Override
            protected void onSuccess(long systemTime, List<LotteryModel> list) {
                loading = false;
                // loading is reset first, so after stop or detach the result is dropped but later
                // loads can still run.
                if (ticker == null || !view.isAdded()) return;
                for (LotteryModel lottery : list) {
                    for (LotteryModel old : lotteries) {
                        // A lottery that was not in the old list is never announced as drawn.
                        if (old.lotteryId == lottery.lotteryId && !old.lastLuckyNumbers.equals(lottery.lastLuckyNumbers)) {
                            view.updateFragments(LotteryListFragment.UPDATE_DRAWN, JsonUtils.toJson(lottery));
                        }
                    }
                }
                lotteries = list;
                ChatFlagUtil.lotteries = list;
                view.setLotteryList(list);
            }

            @Override
            protected void onFailure(int code, String msg) {
                loading = false;
                // A failure is shown only while ticking and attached.
                if (ticker != null && view.isAdded()) view.refresh();
            }
        });
    }
}
