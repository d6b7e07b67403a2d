/*
 * One shared ticker on the main thread drives everything. trackLottery replaces the ticker and
 * forgets the old model. Each tick counts the cached model down locally and decides whether to
 * reload, and load fetches a fresh model and posts it. Ticks go on until stop is called, and once
 * it has been called, any answer still on its way is dropped.
 */
package com.ixnetro.lot.util;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.lot.event.LotteryEvent;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.okhttp.ApiClient;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Follows one lottery: posts its state (LotteryEvent) on the main thread every second with the
 * countdown going down, and asks the server again when the issue closes, while its draw is
 * pending, and every 30 s.
 */
public final class LotteryTracker {
    private static final LotteryTracker INSTANCE = new LotteryTracker();
    private Disposable ticker;
    private String lotteryId;
    private LotteryModel current;
    private boolean loading;

    public static LotteryTracker getInstance() {
        return INSTANCE;
    }

    public void trackLottery(String lotteryId) {
        stop();
        this.lotteryId = lotteryId;
        current = null;
        // The interval starts at 0, so the first tick runs at once with current still null, and
        // that triggers the first load.
        ticker = Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(this::tick);
    }

    private void tick(long second) {
        if (current != null && current.showTime > 0) {
            current.showTime--;
            EventBus.getDefault().post(new LotteryEvent<>(current));
        }
        // A reload is due when there is no model yet, when the countdown has run out, when the
        // last numbers hold no "," (the draw is not out), or on every 30th tick (second 29, 59,
        // ...).
        if (current == null || current.showTime <= 0 || !current.lastLuckyNumbers.contains(",") || second % 30 == 29) load();
    }

    private void load() {
        // loading keeps at most one request out at a time, so ticks during a slow request start no
        // second one.
        if (loading) return;
        loading = true;
        // The id is captured so that an answer for a lottery tracked earlier is ignored once
        // trackLottery has switched to another.
        String id = lotteryId;
        ApiClient.getInstance().getLottery(id).compose(ApiSchedulers.applySchedulers()).subscribe(new ApiCallback<LotteryModel>() {
            @Override
            protected void onSuccess(long systemTime, LotteryModel lottery) {
                loading = false;
                // A null ticker means stop ran while the request was out.
                if (ticker == null || !id.equals(lotteryId)) return;
                current = lottery;
                EventBus.getDefault().post(new LotteryEvent<>(lottery));
            }

            @Override
            protected void onFailure(int code, String msg) {
                loading = false;
            }
        });
    }

    public void stop() {
        if (ticker != null) ticker.dispose();
        ticker = null;
    }
}
