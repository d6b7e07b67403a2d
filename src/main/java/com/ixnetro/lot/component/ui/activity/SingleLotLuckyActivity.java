/*
 * Shows one lottery's past draws. initView reads the LotteryLuckyNumModel extra and hands its name
 * and id to show, which sets the title, builds the row adapter and requests ApiClient.getHistory
 * for that id. Each row is the issue and open time from the bet_issue_time string, then, on a new
 * line, the numbers as numbers() renders them. show and numbers are protected, so a subclass can
 * supply another title and id or render the numbers differently.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.List;

/** The draws of one lottery (extra "LOT_DATA": its name and lotteryId), newest first. */
public class SingleLotLuckyActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        LotteryLuckyNumModel lottery = getIntent().getParcelableExtra("LOT_DATA");
        // The extra must be present; only its name and lotteryId are used.
        show(lottery.name, lottery.lotteryId);
    }

    /**
     * Builds the whole screen and starts the request in one call; the adapter lives only in this
     * call and its callback.
     */
    protected void show(String title, int lotteryId) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(title);
        titleBar.setOnLeftTextClickListener(v -> finish());
        BaseQuickAdapter<LotteryLuckyNumModel, BaseViewHolder> adapter = new BaseQuickAdapter<LotteryLuckyNumModel, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, LotteryLuckyNumModel item) {
                // bet_issue_time receives issue and openTime as its two format arguments;
                // numbers() supplies the second line.
                helper.setText(R.id.tv_row_text, getString(R.string.bet_issue_time, item.issue, item.openTime) + "\n" + numbers(item.luckyNumbers));
            }
        };
        RecyclerView list = findViewById(R.id.rcv_multi_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getHistory(lotteryId).compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new ApiCallback<List<LotteryLuckyNumModel>>(this) {
                    @Override
                    protected void onSuccess(long systemTime, List<LotteryLuckyNumModel> draws) {
                        adapter.setNewData(draws);
                        // The empty view is attached after the answer, so it shows only once the
                        // server has returned an empty list.
                        adapter.setEmptyView(LayoutInflater.from(SingleLotLuckyActivity.this).inflate(R.layout.layout_emptyview, list, false));
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                });
    }

    /** A draw's numbers as a row shows them. */
    protected CharSequence numbers(String luckyNumbers) {
        // Returns the raw string unchanged; overriding it changes the second line of every row.
        return luckyNumbers;
    }
}
